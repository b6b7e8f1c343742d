/*
 * Checks that an application start clears what the previous run left. The test writes search
 * filters, the first-run filter flag, marker and notification flags and two strings, then runs the
 * application's onCreate again and reads each value back. It also checks that the session token
 * survives.
 */
package com.belvitro.hailrecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramerex.support.utilities.SupportColors;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A process start resets what the last run left behind. */
@RunWith(RobolectricTestRunner.class)
public class HailReconStartTest
{
	@Test
	public void processStartResetsTheLastRunsFlagsAndFilters()
	{
		// Each value is set to the opposite of what a fresh start should leave, so a key the start
		// leaves untouched fails its check.
		HailRecon.setBoolean("search_filter_updated", true);
		HailRecon.setJSONArray("search_filter_team_ids", new JSONArray().put(7));
		HailRecon.setJSONArray("search_filter_status_ids", new JSONArray().put(3));
		HailRecon.setJSONArray("search_filter_tag_ids", new JSONArray().put(5));
		HailRecon.setBoolean("filter_first_run", false);
		for (String flag : new String[] { "marker.reload.pics", "marker.droppedFromMenu", "fromNotification", "reconpic.newmarker" })
			HailRecon.setBoolean(flag, true);
		HailRecon.setString("reconpic.newmarker.id", "42");
		HailRecon.setString("reconpic.currentAddress", "1630 Poyntz Ave");
		HailRecon.setString("session_token", "kept");

		RuntimeEnvironment.getApplication().onCreate();

		// For the flags, each getter's default is the value the check rejects, so a flag must be
		// stored with its reset value, not just removed. The two strings pass whether cleared or
		// removed, since their default is null.
		assertFalse(HailRecon.getBoolean("search_filter_updated", true));
		for (String key : new String[] { "search_filter_team_ids", "search_filter_status_ids", "search_filter_tag_ids" })
			assertEquals(key, 0, HailRecon.getJSONArray(key).length());
		assertTrue(HailRecon.getBoolean("filter_first_run", false));
		for (String flag : new String[] { "marker.reload.pics", "marker.droppedFromMenu", "fromNotification", "reconpic.newmarker" })
			assertFalse(flag, HailRecon.getBoolean(flag, true));
		assertNull(HailRecon.getString("reconpic.newmarker.id", null));
		assertNull(HailRecon.getString("reconpic.currentAddress", null));
		assertEquals("kept", HailRecon.getString("session_token", ""));

		// Beyond the stored values, the last checks cover the colour table and Picasso's debug
		// indicators as they are after the start.
		assertEquals(0xFFFD7E30, SupportColors.get("orange"));
		assertTrue(Picasso.get().areIndicatorsEnabled());
	}
}

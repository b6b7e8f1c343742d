/*
 * Checks, under Robolectric with a bare Android Application, how SupportJSON reads text. Its parse
 * calls are expected to give null for text that is not the JSON kind asked for. Its typed getters
 * are expected to give the caller's default for missing, JSON-null or unreadable values, and to
 * convert numbers and strings between types.
 */
package com.dramerex.support.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportJSONTest
{
	@Test
	public void unparsableTextGivesNull()
	{
		// "401" is what SupportNetwork.post returns for an HTTP 401 (see SupportNetworkTest), so
		// parse is expected to give null rather than an object. "{}" is an object, not an array,
		// so parseArray gives null too.
		assertNull(SupportJSON.parse("401"));
		assertNull(SupportJSON.parse(null));
		assertNull(SupportJSON.parseArray("{}"));
		assertEquals(1, SupportJSON.parse("{\"a\":1}").length());
	}

	@Test
	public void gettersGiveTheDefaultForMissingNullOrUnreadableValues() throws Exception
	{
		// The fixture holds one value of each kind under test: JSON null, a number, numeric and
		// boolean strings, an unreadable string, and an array mixing a number with two objects.
		JSONObject o = new JSONObject("{\"Name\":null,\"User_id\":42,\"Count\":\"17\",\"Flag\":\"true\",\"Lat\":\"x\",\"List\":[1,{\"a\":1},{\"b\":2}]}");

		assertEquals("none", SupportJSON.getString(o, "Name", "none"));
		assertEquals("none", SupportJSON.getString(o, "Missing", "none"));
		assertEquals("none", SupportJSON.getString(null, "Name", "none"));
		assertEquals("42", SupportJSON.getString(o, "User_id", null));

		assertEquals(17, SupportJSON.getInt(o, "Count", 0));
		assertEquals(17L, SupportJSON.getLong(o, "Count", 0));
		// With a null default, a missing key is expected to give back that null, not a zero.
		assertNull(SupportJSON.getLong(o, "Missing", null));
		assertEquals(Long.valueOf(42), SupportJSON.getLong(o, "User_id", (Long) null));
		// "x" cannot be read as a number, so the default 2.5 comes back exactly; the delta is 0.
		assertEquals(2.5, SupportJSON.getDouble(o, "Lat", 2.5), 0d);

		assertTrue(SupportJSON.getBoolean(o, "Flag", false));
		assertFalse(SupportJSON.getBoolean(o, "Missing", false));

		// getValue is expected to return the stored Integer as it is, not a string or a Long.
		assertEquals(Integer.valueOf(42), SupportJSON.getValue(o, "User_id", ""));
		assertEquals("", SupportJSON.getValue(o, "Name", ""));
		assertNull(SupportJSON.getValue(o, "Name"));

		// "Count" holds a string, so asking for an array there gives the default.
		assertNull(SupportJSON.getJSONArray(o, "Count", null));
		JSONArray list = SupportJSON.getJSONArray(o, "List", null);
		// The list has three elements; only the two objects are expected back, and the number 1 is
		// dropped.
		assertEquals(2, SupportJSON.getJSONObjects(list).size());
		// A null array is expected to give an empty list, not null.
		assertEquals(0, SupportJSON.getJSONObjects(null).size());
	}
}

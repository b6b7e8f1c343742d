/*
 * Exercises the static typed preference accessors of SupportApplication: reading a value back as
 * another type, when a read's default gets stored, how missing values read with and without the
 * NO_NULL_PREFERENCES flag, and exporting and importing all preferences as JSON. The flag is a
 * static shared by every test, so it is reset around each one.
 */
package com.dramerex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SupportApplication.class)
public class SupportApplicationPreferencesTest
{
	/**
	 * Running both before and after keeps a test that sets the flag from changing the results of
	 * the next test.
	 */
	@Before
	@After
	public void resetFlags()
	{
		SupportLibrary.NO_NULL_PREFERENCES = false;
	}

	@Test
	public void valuesWrittenAsOneTypeReadBackAsAnother()
	{
		SupportApplication.setDouble("viewing_lat", 39.53794);
		// A stored double reads back as its decimal text.
		assertEquals("39.53794", SupportApplication.getString("viewing_lat"));

		SupportApplication.setDouble("viewing_zoom", 20.0);
		assertEquals(20f, SupportApplication.getFloat("viewing_zoom", 3f), 0f);

		SupportApplication.setString("viewing_lon", "-96.591797");
		assertEquals(-96.591797, SupportApplication.getDouble("viewing_lon", 0d), 0d);

		SupportApplication.setLong("pending_marker", 123456789012L);
		// The value is beyond int range, yet it survives both the double read and the long read
		// exactly.
		assertEquals(123456789012d, SupportApplication.getDouble("pending_marker", 0d), 0d);
		assertEquals(123456789012L, SupportApplication.getLong("pending_marker", 0L));

		// The colour constant is a negative int, and the round trip keeps its sign.
		SupportApplication.setInt("swath_color", 0xFF9E9E9E);
		assertEquals(0xFF9E9E9E, SupportApplication.getInt("swath_color", 0));

		SupportApplication.setFloat("clustering_zl_int", 9f);
		// A float of 9 reads as the int 9, so the default of 7 is unused.
		assertEquals(9, SupportApplication.getInt("clustering_zl_int", 7));

		SupportApplication.setBoolean("show_swaths", false);
		assertFalse(SupportApplication.getBoolean("show_swaths", true));
		// Without a default, getBoolean returns a boxed Boolean rather than a primitive.
		assertEquals(Boolean.FALSE, SupportApplication.getBoolean("show_swaths"));

		SupportApplication.setJSONArray("ids", new JSONArray().put(4).put(7));
		assertEquals("[4,7]", SupportApplication.getJSONArray("ids").toString());

		SupportApplication.setString("not_a_number", "abc");
		// Text that doesn't parse as a number gives back the supplied default for both int and
		// double reads.
		assertEquals(5, SupportApplication.getInt("not_a_number", 5));
		assertEquals(2.5, SupportApplication.getDouble("not_a_number", 2.5), 0d);
	}

	@Test
	public void aDefaultIsStoredByTheFirstReadButAnEmptyOneIsNot()
	{
		assertTrue(SupportApplication.getBoolean("show_address_markers", true));
		// The first read stored true, so a later default of false is ignored.
		assertTrue(SupportApplication.getBoolean("show_address_markers", false));

		assertEquals("[]", SupportApplication.getString("am_impact_dates", "[]"));
		// The stored default is what a read without a default returns.
		assertEquals("[]", SupportApplication.getString("am_impact_dates"));

		assertEquals("", SupportApplication.getString("file_date", ""));
		// The empty default was not stored, so a later default still applies.
		assertEquals("2017-03-16", SupportApplication.getString("file_date", "2017-03-16"));

		// A null default is not stored either.
		assertNull(SupportApplication.getString("aws_key", null));
		assertNull(SupportApplication.getString("aws_key", null));
	}

	@Test
	public void missingValuesAreEmptyNotNullOnlyUnderNoNullPreferences()
	{
		// Without the flag, every missing key reads as null whatever its type.
		assertNull(SupportApplication.getString("missing"));
		assertNull(SupportApplication.getBoolean("missing"));
		assertNull(SupportApplication.getDouble("missing"));
		assertNull(SupportApplication.getJSONArray("missing"));
		assertNull(SupportApplication.getJSONObject("missing"));

		SupportLibrary.NO_NULL_PREFERENCES = true;

		// Under the flag, each type has its own empty value: an empty string, FALSE, 0, and an
		// empty array or object.
		assertEquals("", SupportApplication.getString("missing"));
		assertEquals(Boolean.FALSE, SupportApplication.getBoolean("missing"));
		assertEquals(0d, SupportApplication.getDouble("missing"), 0d);
		assertEquals(0, SupportApplication.getJSONArray("missing").length());
		assertEquals(0, SupportApplication.getJSONObject("missing").length());

		SupportApplication.setString("hail_finder", "*snipped*");
		// Under the flag, a stored string that doesn't parse as a JSON array reads as an empty
		// array rather than failing.
		assertEquals(0, SupportApplication.getJSONArray("hail_finder").length());

		// A null value removes the key, so a null default comes back again.
		SupportApplication.setString("reconpic.newmarker.id", "42");
		SupportApplication.setString("reconpic.newmarker.id", null);
		assertNull(SupportApplication.getString("reconpic.newmarker.id", null));

		SupportApplication.setDouble("reconpics.newmarker.lat", 39.5);
		// setDouble accepts null, which removes the key, so the 0 default is returned.
		SupportApplication.setDouble("reconpics.newmarker.lat", null);
		assertEquals(0d, SupportApplication.getDouble("reconpics.newmarker.lat", 0d), 0d);
	}

	@Test
	public void preferencesAreExportedAsStringsAndImportReplacesThemAll() throws Exception
	{
		SupportApplication.setDouble("last_lat", 39.5);
		SupportApplication.setBoolean("active", true);
		SupportApplication.setString("email_address", "a@b.c");

		JSONObject exported = SupportApplication.getPreferencesAsJSON();
		// Export turns every value into a string, including doubles and booleans.
		assertEquals("39.5", exported.get("last_lat"));
		assertEquals("true", exported.get("active"));
		// Only the three keys written here exist, because Robolectric gives each test fresh
		// preferences.
		assertEquals(3, exported.length());

		SupportApplication.setString("email_address", "*snipped*");
		SupportApplication.setString("password", "*snipped*");
		// Importing replaces everything: password is absent from the export, so it is removed, and
		// email_address gets its exported value back.
		SupportApplication.setPreferencesFromJSON(exported);

		assertEquals("a@b.c", SupportApplication.getString("email_address", ""));
		assertNull(SupportApplication.getString("password", null));
		// A value imported as the text "39.5" still reads as a double.
		assertEquals(39.5, SupportApplication.getDouble("last_lat", 0d), 0d);

		SupportApplication.setPreferencesFromJSON(new JSONObject("{}"));
		// Importing an empty object clears every preference.
		assertEquals(0, SupportApplication.getPreferencesAsJSON().length());
	}
}

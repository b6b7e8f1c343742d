/*
 * Tests SupportDateTime parsing and formatting under a fixed America/Chicago default time zone, so
 * the UTC day and the local day can differ for the same instant. It covers server date strings and
 * bare milliseconds, inputs that must not replace a parsed value, stored short dates, calendar
 * arithmetic and minute timespans. The time zone is restored after each test because it is
 * JVM-wide.
 */
package com.dramerex.support.models;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportDateTimeTest
{
	/**
	 * Holds the JVM default zone so the shared time zone is put back for later tests.
	 */
	private TimeZone saved;

	@Before
	public void useCentralTime()
	{
		saved = TimeZone.getDefault();
		// Chicago runs five hours behind UTC in summer, so an instant a few hours after UTC
		// midnight falls on the previous local day.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
	}

	@After
	public void restoreTimeZone()
	{
		TimeZone.setDefault(saved);
	}

	@Test
	public void serverDatesPrintTheirUtcDayWithUtcAndTheLocalDayOtherwise()
	{
		// 1471406400000 is 2016-08-17 04:00 UTC, 2016-08-16 23:00 in Chicago.
		SupportDateTime date = new SupportDateTime().fromLong("/Date(1471406400000)/");

		assertEquals("2016-08-17", date.toShortDateStringUTC());
		assertEquals("2016-08-17 04:00:00", date.toShortDateStringUTC("yyyy-MM-dd HH:mm:ss"));
		assertEquals("8/17/2016", date.toShortDateStringUTC("M/d/yyyy"));
		assertEquals("Wednesday, August 17, 2016", date.toFullDateStringUTC());
		assertEquals("August 17, 2016", date.toDateStringUTC());
		// The local formats print the day before the UTC formats, as the time-zone shift gives.
		assertEquals("2016-08-16", date.toShortDateString());
		assertEquals("Tuesday, August 16, 2016 11:00 PM", date.toFullDateStringWithTime());

		assertEquals("2016-08-17", new SupportDateTime().fromLong("1471406400000").toShortDateStringUTC());
		// Adding the -0500 suffix leaves the printed UTC day the same as the unsuffixed form.
		assertEquals("2016-08-17", new SupportDateTime().fromLong("/Date(1471406400000-0500)/").toShortDateStringUTC());
	}

	@Test
	public void aMissingDateNeverThrowsAndOrNullShowsTheAlternative()
	{
		SupportDateTime date = new SupportDateTime().fromLong("/Date(1471406400000)/");

		// None of null, empty text or the text "null" replaces the value already parsed, and none
		// of them throws.
		assertEquals("2016-08-17", date.fromLong(null).fromLong("").fromLong("null").toShortDateStringUTC());

		// fromLongOrNull leaves no date for "null", so the alternative text is printed instead.
		assertEquals("Any date", new SupportDateTime().fromLongOrNull("null").toDateStringUTCOr("Any date"));
		assertEquals("August 17, 2016", new SupportDateTime().fromLongOrNull("/Date(1471406400000)/").toDateStringUTCOr("Any date"));
	}

	@Test
	public void storedShortDatesAndTheTitleFormRoundTrip()
	{
		assertEquals("03/16/2017", new SupportDateTime().fromString("2017-03-16").toShortDateStringWithFormat("MM/dd/yyyy"));
		// Both the yyyy-MM-dd and MM/dd/yyyy input forms parse to the same day.
		assertEquals("2017-03-16", new SupportDateTime().fromString("03/16/2017").toShortDateString());

		SupportDateTime day = new SupportDateTime().fromString("2017-03-16");
		assertEquals("2017-03-01", day.toFirstOfMonth().toShortDateString());
		assertEquals("2017-03-31", day.toLastOfMonth().toShortDateString());
		// These calls change day in place. After toLastOfMonth it holds the month's last day, so
		// going back one month clamps to February's last day, and seven days before that gives the
		// next result.
		assertEquals("2017-02-28", day.subtractMonths(1).toShortDateString());
		assertEquals("2017-02-21", day.subtractDays(7).toShortDateString());
		// Weeks start on Sunday: the first of the week is two days before a Tuesday.
		assertEquals("2017-02-19", day.toFirstOfWeek().toShortDateString());
		assertEquals("2017-01-01", day.toEarlyJanuary().toShortDateString());
		assertEquals("2017-12-31", day.toLateDecember().toShortDateString());
	}

	@Test
	public void minutesPrintAsATimespan()
	{
		assertEquals("15 minutes", new SupportDateTime().fromMinutes(15).toTimespan());
		assertEquals("1 hour", new SupportDateTime().fromMinutes(60).toTimespan());
		// Minutes split into whole hours and the remainder. A remainder of zero is left out, and a
		// count of one takes the singular.
		assertEquals("1 hour 30 minutes", new SupportDateTime().fromMinutes(90).toTimespan());
		assertEquals("2 hours", new SupportDateTime().fromMinutes(120).toTimespan());
	}
}

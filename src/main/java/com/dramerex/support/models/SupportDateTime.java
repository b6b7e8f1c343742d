package com.dramerex.support.models;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time (epoch milliseconds) set by the from* methods and printed by the to* methods.
 * The from*, subtract* and to*Of* methods change this object and return it, so calls chain.
 *
 * The server sends times as "/Date(ms)/"; short dates go back as "yyyy-MM-dd". The *UTC printers
 * print the UTC calendar day (the day the server filed a date under), the others the device's.
 */
public class SupportDateTime
{
	/**
	 * A new object stands for the moment it was made.
	 */
	private long millis = System.currentTimeMillis();

	/**
	 *	Set when fromLongOrNull got no date
	 */

	private boolean is_null;

	/**
	 *	A duration, for fromMinutes and toTimespan
	 */

	private int minutes;

	/**
	 * Optional slashes, then the milliseconds in group 1 and an optional offset in group 2. For
	 * example, "/Date(1471392000000-0500)/" yields 1471392000000.
	 */
	private static final Pattern DOTNET_DATE = Pattern.compile("/?Date\\((-?\\d+)([+-]\\d{4})?\\)/?");

	/* Setting the time.
	 */

	public SupportDateTime fromToday()
	{
		millis = System.currentTimeMillis();
		is_null = false;
		return this;
	}

	/**
	 * Reads "/Date(ms)/" (an offset suffix is ignored, the milliseconds are UTC already) or plain
	 * milliseconds. Anything else (null, "", "null") leaves the time as it was.
	 */
	public SupportDateTime fromLong(String value)
	{
		Long parsed = parseLong(value);

		if (parsed != null)
		{
			millis = parsed;
			is_null = false;
		}

		return this;
	}

	/**
	 * As fromLong, but a value that is no date marks this object null for toDateStringUTCOr.
	 */
	public SupportDateTime fromLongOrNull(String value)
	{
		Long parsed = parseLong(value);

		if (parsed != null)
			millis = parsed;

		is_null = (parsed == null);
		return this;
	}

	private static Long parseLong(String value)
	{
		if (value == null)
			return null;

		value = value.trim();

		Matcher matcher = DOTNET_DATE.matcher(value);

		try
		{
			if (matcher.matches())
				return Long.parseLong(matcher.group(1));

			// Anything that is not a plain number, such as "" or "null", throws and gives null. So
			// do digits beyond the range of long.
			return Long.parseLong(value);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads a date as "yyyy-MM-dd" or "MM/dd/yyyy", at midnight of the device's time zone. Anything
	 * else leaves the time as it was.
	 */
	public SupportDateTime fromString(String value)
	{
		if (value == null)
			return this;

		// A slash means "08/17/2016"; anything else is read as "2016-08-17".
		String pattern = value.contains("/") ? "MM/dd/yyyy" : "yyyy-MM-dd";

		try
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				// Non-lenient, so "2016-02-30" is rejected rather than rolled over to March 1.
				// Text after a complete date, as in "2016-08-17T10:00", is still accepted.
				format.setLenient(false);

			millis = format.parse(value.trim()).getTime();
			is_null = false;
		}
		catch (Exception e) { }

		return this;
	}

	/**
	 * The picker's day, at midnight of the device's time zone.
	 */
	public SupportDateTime fromDatePicker(DatePicker picker)
	{
		Calendar calendar = Calendar.getInstance();
			// Clearing first zeroes the time of day, so the result is midnight and not the current
			// clock time.
			calendar.clear();
			calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

		millis = calendar.getTimeInMillis();
		is_null = false;
		return this;
	}

	/**
	 * Today at the picker's hour and minute.
	 */
	public SupportDateTime fromTimePicker(TimePicker picker)
	{
		Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
			calendar.set(Calendar.MINUTE, picker.getMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

		millis = calendar.getTimeInMillis();
		is_null = false;
		return this;
	}

	/**
	 * A duration of that many minutes, printed by toTimespan.
	 */
	public SupportDateTime fromMinutes(int minutes)
	{
		// Touches neither millis nor is_null; the duration is kept apart from the time.
		this.minutes = minutes;
		return this;
	}

	/* Moving the time (device time zone).
	 */

	public SupportDateTime subtractDays(int days)
	{
		// Keeps the time of day and crosses month and year boundaries. These moves leave is_null
		// as it was.
		return add(Calendar.DAY_OF_MONTH, -days);
	}

	public SupportDateTime subtractMonths(int months)
	{
		// The day is clamped to the shorter month, so March 31 minus one month gives February 29
		// in 2016.
		return add(Calendar.MONTH, -months);
	}

	private SupportDateTime add(int field, int amount)
	{
		Calendar calendar = getCalendar();
			calendar.add(field, amount);

		millis = calendar.getTimeInMillis();
		return this;
	}

	/**
	 * The first day of this week (Sunday in the US).
	 */
	public SupportDateTime toFirstOfWeek()
	{
		Calendar calendar = getCalendar();
			// Stays within the same week and keeps the time of day. With Sunday first, Wednesday
			// August 17, 2016 becomes Sunday August 14.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

		millis = calendar.getTimeInMillis();
		return this;
	}

	public SupportDateTime toFirstOfMonth()
	{
		Calendar calendar = getCalendar();
			calendar.set(Calendar.DAY_OF_MONTH, 1);

		millis = calendar.getTimeInMillis();
		return this;
	}

	public SupportDateTime toLastOfMonth()
	{
		Calendar calendar = getCalendar();
			// For February 2016 this is 29.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		millis = calendar.getTimeInMillis();
		return this;
	}

	/**
	 * January 1st of the same year.
	 */
	public SupportDateTime toEarlyJanuary()
	{
		Calendar calendar = getCalendar();
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
			calendar.set(Calendar.DAY_OF_MONTH, 1);

		millis = calendar.getTimeInMillis();
		return this;
	}

	/**
	 * December 31st of the same year.
	 */
	public SupportDateTime toLateDecember()
	{
		Calendar calendar = getCalendar();
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			calendar.set(Calendar.DAY_OF_MONTH, 31);

		millis = calendar.getTimeInMillis();
		return this;
	}

	private Calendar getCalendar()
	{
		Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);

		return calendar;
	}

	/* Printing.
	 */

	private String format(String pattern, boolean utc)
	{
		// A new format each call, so calls from different threads share none. Locale.US keeps
		// month and day names in English.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);

		// 1471392000000 is midnight of August 17 in UTC. A device at UTC-5 prints August 16
		// without this.
		if (utc)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

		return format.format(new Date(millis));
	}

	/**
	 * "yyyy-MM-dd", the form stored and sent to the server.
	 */
	public String toShortDateString()
	{
		return format("yyyy-MM-dd", false);
	}

	public String toShortDateStringUTC()
	{
		return format("yyyy-MM-dd", true);
	}

	public String toShortDateStringUTC(String pattern)
	{
		return format(pattern, true);
	}

	public String toShortDateStringWithFormat(String pattern)
	{
		return format(pattern, false);
	}

	/**
	 * "August 17, 2016"
	 */
	public String toDateString()
	{
		return format("MMMM d, yyyy", false);
	}

	public String toDateStringUTC()
	{
		return format("MMMM d, yyyy", true);
	}

	public String toDateStringUTCOr(String alternative)
	{
		// Only fromLongOrNull sets is_null; the other from* methods that set a time clear it.
		return is_null ? alternative : toDateStringUTC();
	}

	/**
	 * "Wednesday, August 17, 2016"
	 */
	public String toFullDateString()
	{
		return format("EEEE, MMMM d, yyyy", false);
	}

	public String toFullDateStringUTC()
	{
		return format("EEEE, MMMM d, yyyy", true);
	}

	/**
	 * "Wednesday, August 17, 2016 4:30 PM"
	 */
	public String toFullDateStringWithTime()
	{
		return format("EEEE, MMMM d, yyyy h:mm a", false);
	}

	/**
	 * "4:30 PM"
	 */
	public String toLocalTime()
	{
		return format("h:mm a", false);
	}

	public int getMinutesSinceMidnight()
	{
		Calendar calendar = getCalendar();
		// Device time zone. For example, 4:30 PM gives 16 * 60 + 30 = 990.
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * The fromMinutes duration, as "45 minutes", "1 hour", "1 hour 30 minutes" or "2 hours".
	 */
	public String toTimespan()
	{
		// For example, 90 gives 1 and 30, printed "1 hour 30 minutes". 0 prints "0 minutes".
		int hours = minutes / 60;
		int rest = minutes % 60;

		String hours_text = hours + (hours == 1 ? " hour" : " hours");
		String minutes_text = rest + (rest == 1 ? " minute" : " minutes");

		if (hours == 0)
			return minutes_text;

		if (rest == 0)
			return hours_text;

		return hours_text + " " + minutes_text;
	}

	public Date toDate()
	{
		return new Date(millis);
	}
}

/*
 * Small string helpers: a formatted timestamp of the current time, null-to-empty conversion, and
 * picking between two strings.
 */
package com.dramerex.support.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SupportText
{
	public static String getTimestamp()
	{
		return new SimpleDateFormat("yyyy-MM-dd_hhmm").format(new Date());
	}

	public static String getStringOrEmpty(String s)
	{
		if (s != null)
		{
			return s;
		}

		else
		{
			return "";
		}
	}

	/**
	 * Returns b whenever a is null or empty, even if b is itself null or empty.
	 */
	public static String prefer(String a, String b)
	{
		if ((a != null) && (!a.isEmpty()))
		{
			return a;
		}

		else
		{
			return b;
		}
	}
}

/*
 * Stand-in for the old Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not
 * served. Nothing is sent anywhere: the lines and exceptions are kept in the device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable)
	{
		Log.e(TAG, "Non-fatal exception", throwable);
	}

	public static void log(String line)
	{
		Log.i(TAG, line);
	}
}

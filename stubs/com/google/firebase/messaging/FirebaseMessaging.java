/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging.
 * Google's push server can't be reached here, so the registration token is made on the device:
 * it is derived from the device's ANDROID_ID and the app's package name, so it stays the same for
 * one app on one device and differs between devices.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.provider.Settings;

import com.dramerex.support.SupportApplication;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseMessaging
{
	private static FirebaseMessaging instance;

	private final Context context;

	private FirebaseMessaging(Context context)
	{
		this.context = context;
	}

	public static synchronized FirebaseMessaging getInstance()
	{
		if (instance == null)
		{
			instance = new FirebaseMessaging(SupportApplication.getInstance());
		}

		return instance;
	}

	public Task<String> getToken()
	{
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (android_id == null || android_id.length() == 0)
		{
			return new Task<>(null, new Exception("This device has no ANDROID_ID to make a token from."));
		}

		String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + android_id).getBytes(StandardCharsets.UTF_8)).toString();

		return new Task<>(token, null);
	}
}

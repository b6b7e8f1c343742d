/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging.
 * Google's push server can't be reached here, so the registration token is made on the device:
 * it is derived from the app's package name and the device's ANDROID_ID, so it stays the same for
 * one app on one device and differs between devices. A device without an ANDROID_ID (Robolectric
 * has none) uses instead a random installation id, made once and kept in the app's storage, as
 * Firebase itself does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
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
		String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (device_id == null || device_id.length() == 0)
		{
			SharedPreferences installation = context.getSharedPreferences("firebase_installation", Context.MODE_PRIVATE);
			device_id = installation.getString("id", null);

			if (device_id == null)
			{
				device_id = UUID.randomUUID().toString();
				installation.edit().putString("id", device_id).commit();
			}
		}

		String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + device_id).getBytes(StandardCharsets.UTF_8)).toString();

		// The task is returned already complete, unlike Firebase's, which completes only after the
		// server answers.
		return new Task<>(token, null);
	}
}

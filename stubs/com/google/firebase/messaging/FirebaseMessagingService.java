/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService.
 * Without Google's push server no message arrives; subclasses override the two callbacks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message)
	{

	}

	public void onNewToken(String token)
	{

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

/*
 * Turns each incoming Firebase data message into a system notification and keeps the device token
 * in sync. onMessageReceived reads text, sound and target fields from the data map and picks one
 * of three bundled sounds by the sound prefix. It drops sound and vibration when "alerts_silenced"
 * is set, then builds a PendingIntent that opens ReconActivity2 with the location, date and id
 * extras. Each stage sits in its own try block, so a failure sends a "failure N" string to
 * sendToLogentries and leaves defaults for later stages. onNewToken stores the new token and
 * resends the device info.
 */
package com.belvitro.hailrecon.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dramerex.support.utilities.SupportText;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.squareup.picasso.Picasso;

import java.util.Map;

@SuppressWarnings("ALL")
public class HailReconMessagingService extends FirebaseMessagingService
{
	/**
	 * The same id names the channel created below and the builder's channel, so the two must
	 * match.
	 */
	private static String CHANNEL_ID = "hail.recon";
	
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		System.out.println(message);
		
		try
		{
			Map<String, String> map = message.getData();
			
			String alert          = map.get("alert");
			String title          = map.get("title");
			String big_text       = map.get("subtitle");
			String sound          = map.get("sound");
			
			String _not_id        = map.get("notId");
			
			String lat            = map.get("lat");
			String lng            = map.get("lng");
			String date           = map.get("date");
			String reconpic_id    = map.get("reconpic_id");
			String reconmarker_id = map.get("reconmarker_id");
			String attachment_url = map.get("attachment-url");
			
			
			HailRecon.sendToLogentries(String.format("%s %s", alert, sound));
			
			
			// Stays 0 when notId is missing or not numeric, so all such messages share id 0 and
			// replace one another; "42" gives 42.
			int not_id = 0;
			
			try
			{
				not_id = Integer.parseInt(_not_id);
			}
			catch (Exception ignored)
			{
				
			}

			
			// Standard pattern: wait 250 ms, vibrate 500 ms, pause 250 ms, vibrate 500 ms.
			long[] vibrate = { 250, 500, 250, 500 };
			
			
			Uri sound_uri = null;
			
			try
			{
				boolean is_dramatic = false;
				
				try
				{
					// A missing sound makes startsWith throw, which is caught here and leaves no
					// sound chosen.
					is_dramatic = sound.startsWith("dramatic");
				}
				catch (Exception exception)
				{
					is_dramatic = false;
				}
				
				
				if (is_dramatic)
					sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + R.raw.low);
				
				// These checks run after the "dramatic" check and override it; a null sound also
				// lands in the catch and logs "failure 1".
				try
				{
					if (sound.startsWith("can"))
						sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + R.raw.mid);
					
					if (sound.startsWith("ringing"))
						sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + R.raw.high);
				}
				catch (Exception exception)
				{
					HailRecon.sendToLogentries("failure 1");
				}
			}
			catch (Exception exception)
			{
				HailRecon.sendToLogentries("failure 1");
			}
			
			try
			{
				// This runs after the sound is chosen, so the silence setting always wins over it.
				if (HailRecon.getBoolean("alerts_silenced", false))
				{
					sound_uri = null;
					vibrate = null;
				}
			}
			catch (Exception exception)
			{
				HailRecon.sendToLogentries("failure 2");
			}
			
			Context c = this.getApplicationContext();
			
			
			PendingIntent pendingIntent = null;
			
			try
			{
				Intent i = new Intent(c, ReconActivity2.class);
				
				i.putExtra("lat", lat);
				i.putExtra("lng", lng);
				i.putExtra("date", date);
				i.putExtra("reconpic_id", reconpic_id);
				i.putExtra("reconmarker_id", reconmarker_id);
				
				// With CLEAR_TOP and SINGLE_TOP, an existing ReconActivity2 on top is reused and
				// receives the new extras instead of being stacked again.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.setAction(Intent.ACTION_MAIN);
				
				// Using not_id as the request code with FLAG_UPDATE_CURRENT gives each notId its
				// own intent, while a repeated notId has its extras replaced.
				pendingIntent = PendingIntent.getActivity(c, not_id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			catch (Exception exception)
			{
				HailRecon.sendToLogentries("failure 3");
			}
			
			
			try
			{
				NotificationManager notificationManager =
					(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Notification.Builder builder = new Notification.Builder(c)
					.setContentTitle(SupportText.prefer(title, title))       // This is Title
					.setContentText(SupportText.prefer(big_text, alert))
					.setStyle(new Notification.BigTextStyle().bigText(
						SupportText.prefer(big_text, alert)))
					.setSmallIcon(R.drawable.ic_launcher_white)
					.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
						R.drawable.ic_launcher_alt))
					.setLights(0xFFFF7700, 1000, 1000)
					.setVibrate(vibrate)
					.setContentIntent(pendingIntent)
					.setSound(sound_uri);
				
				if (attachment_url != null)
				{
					try
					{
						// Picasso's get() blocks until the image downloads. On success, the
						// picture replaces both the large icon and the text style, and on failure
						// the text layout stays.
						Bitmap bitmap = Picasso.get().load(attachment_url).get();
						
						builder.setLargeIcon(bitmap);
						builder.setStyle(new Notification.BigPictureStyle()
							.bigPicture(bitmap));
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
				
				// The channel is registered before notify so the id set on the builder refers to
				// an existing channel.
				NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					"Hail Recon",
					NotificationManager.IMPORTANCE_DEFAULT);
				
				notificationManager.createNotificationChannel(channel);
				builder.setChannelId(CHANNEL_ID);
				
				notificationManager.notify(not_id, builder.build());
			}
			catch (Exception exception)
			{
				HailRecon.sendToLogentries("failure 4");
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	@Override
	public void onNewToken(String token)
	{
		Log.d("fcm", "Refreshed token: " + token);
		
		// The token is saved before sendDeviceInfo is called.
		HailRecon.setString("gcm_device_id", token);
		HailRecon.sendDeviceInfo();
	}
}

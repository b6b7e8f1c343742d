/*
 * Turns an incoming broadcast into a system notification. It reads text, sound, id and location
 * fields from the intent extras and picks a bundled sound from the start of the sound value. It
 * drops sound and vibration when the stored "alerts_silenced" flag is true, then builds a pending
 * intent that opens ReconActivity2 with lat, lng and date, and posts the notification under the
 * parsed id. Each stage has its own try/catch that logs a numbered failure and moves on, so a
 * failed stage leaves its value at the default set before it.
 */
package com.belvitro.hailrecon.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dramerex.support.utilities.SupportText;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;

public class ReconReceiver
	extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			HailRecon.sendToLogentries("We've reached ReconReceiver onReceive()" + intent.getAction());
			// If the intent has no extras, getExtras() returns null and this throws; the outer
			// catch then ends onReceive silently with nothing posted. Missing keys fall back to
			// "".
			String alert = intent.getExtras().getString("alert", "");
			String title = intent.getExtras().getString("title", "");
			String subtitle = intent.getExtras().getString("subtitle", "");
			String sound = intent.getExtras().getString("sound", "");
			String notid = intent.getExtras().getString("notId", "");
			String lat = intent.getExtras().getString("lat", "");
			String lng = intent.getExtras().getString("lng", "");
			String date = intent.getExtras().getString("date", "");
			HailRecon.sendToLogentries(String.format("%s %s", alert, sound));

			int id = 0;

			// A missing or non-numeric notId, such as "" or "abc", leaves id at 0, so all such
			// alerts share one notification slot and one pending-intent request code.
			try { id = Integer.parseInt(notid);  }
			catch (Exception e) { }

			// The "dramatic" sound uses this default resource. Any sound value that matches no
			// prefix leaves sound_uri null, so the builder sets no custom sound.
			int sound_resource = R.raw.low;
			Uri sound_uri = null;
			// Android reads this pattern as alternating off and on times in milliseconds: wait
			// 250, buzz 500, wait 250, buzz 500.
			long[] vibration = new long[] { 250, 500, 250, 500 };

			try
			{
				if (sound.startsWith("dramatic"))
				{
					sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + sound_resource); 
				}

				if (sound.startsWith("can"))
				{
					sound_resource = R.raw.mid;
					sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + sound_resource); 
				}

				// The three prefixes cannot overlap, so at most one branch assigns sound_uri;
				// "ringing-2" selects R.raw.high.
				if (sound.startsWith("ringing"))
				{
					sound_resource = R.raw.high;
					sound_uri = Uri.parse("android.resource://com.belvitro.hailrecon/" + sound_resource); 
				}
			}
			catch (Exception e)
			{
				HailRecon.sendToLogentries("failure 1");
			}

			try
			{
				// The silenced check runs after sound selection, so it wins over any sound value
				// in the extras.
				if (HailRecon.getBoolean("alerts_silenced", false))
				{
					vibration = null;
					sound_uri = null;
				}
			}
			catch (Exception e)
			{
				HailRecon.sendToLogentries("failure 2");
			}

			PendingIntent pending_intent = null;

			try
			{
				Intent open_intent = new Intent(context, ReconActivity2.class);
				open_intent.putExtra("lat", lat);
				open_intent.putExtra("lng", lng);
				open_intent.putExtra("date", date);
				open_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				open_intent.setAction(Intent.ACTION_MAIN);

				// The request code is the notification id, so different notIds get separate
				// pending intents. A repeat of the same id replaces the extras through
				// FLAG_UPDATE_CURRENT.
				pending_intent = PendingIntent.getActivity(context, id, open_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);		
			}
			catch (Exception e)
			{
				HailRecon.sendToLogentries("failure 3");
			}

			// If the pending intent failed, it stays null and the notification opens nothing when
			// tapped.
			try
			{
				// Since Android 8 a notification is posted only on a channel: the one the push service uses.
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("hail.recon", "Hail Recon", NotificationManager.IMPORTANCE_DEFAULT));
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify
				(
					id,
					new Notification.Builder(context, "hail.recon")
						.setContentTitle(SupportText.prefer(title, "Hail Recon"))
						.setContentText(SupportText.prefer(subtitle, alert))
						.setStyle(new Notification.BigTextStyle().bigText(SupportText.prefer(subtitle, alert)))
						.setSmallIcon(R.drawable.ic_launcher_white)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_alt))
                        .setLights(0xFFFF7700, 1000, 1000)
						.setVibrate(vibration)
						.setContentIntent(pending_intent)
						.setSound(sound_uri)
						.build()
				);
			}

			catch (Exception e){
				HailRecon.sendToLogentries("failure 4");
			}
		}
		catch (Exception e)
		{
		}
	}
}

/*
 * Robolectric tests of the push messaging service, run against the test backend. The first test
 * checks two things: a denied notification permission stores no device id and registers no device,
 * and a later token passed to onNewToken is registered on the server with the platform name and
 * the user id. The second test feeds data messages through receive and checks the posted
 * notification's channel, texts, sound, vibration and picture style. It then delivers the
 * notification's content intent to the open map and checks the marker screen started and the
 * viewing position stored. receive builds the data bundle, runs onMessageReceived on its own
 * thread, and reads the notification back from the shadow NotificationManager under the message's
 * notId.
 */
package com.belvitro.hailrecon.services;

import static com.belvitro.hailrecon.fragments.AccountTest.allowPush;
import static com.belvitro.hailrecon.fragments.AccountTest.find;
import static com.belvitro.hailrecon.fragments.AccountTest.nextStarted;
import static com.belvitro.hailrecon.fragments.AccountTest.openMap;
import static com.belvitro.hailrecon.fragments.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.fragments.AccountTest;
import com.google.firebase.messaging.RemoteMessage;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push registration, a hail alert push and its tap to the map. */
@RunWith(RobolectricTestRunner.class)
public class HailReconMessagingServiceTest
{
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own TestBackend;
	 * assertions read its server through backend.server.state().
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void phone()
		{ AccountTest.setUpPhone(); }

	@Test
	public void aDeniedPermissionSendsNoDeviceAndANewTokenIsSent() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		openMap();

		// The session is active, so the map asks for the notification permission; here it is denied.
		TedPermissionActivity ask = allowPush(false);
		waitFor(() -> find(ask, "You need notification permission") != null);
		// After the refusal, the stored device id is the empty string and the server's device list
		// is still empty.
		assertEquals("", HailRecon.getString("gcm_device_id"));
		assertTrue(backend.server.state().devices().isEmpty());

		Robolectric.setupService(HailReconMessagingService.class).onNewToken("fcm-token-2");
		// waitFor polls until the server has a device instead of assuming the upload finished when
		// onNewToken returned.
		waitFor(() -> !backend.server.state().devices().isEmpty());
		assertEquals("fcm-token-2", backend.server.state().devices().get(0).deviceToken);
		assertEquals("Android", backend.server.state().devices().get(0).os);
		// The registered device carries the new token, the platform name and the signed-in
		// account's user id 101.
		assertEquals(101L, (long) backend.server.state().devices().get(0).userId);
	}

	@Test
	public void aHailAlertPushPostsItsNotificationWhoseTapOpensTheMapAtTheAlert() throws Exception
	{
		// The map is held as a controller so that newIntent can deliver the tap further down.
		ActivityController<ReconActivity2> map = openMap();
		HailReconMessagingService service = Robolectric.setupService(HailReconMessagingService.class);

		// The third argument adds an attachment-url to the data, which is why the posted
		// notification uses BigPictureStyle.
		Notification alert = receive(service, "41", "dramatic", "http://localhost:18080/icons/status-5.png");
		assertEquals("hail.recon", alert.getChannelId());
		assertEquals("Hail Recon", alert.extras.getString(Notification.EXTRA_TITLE));
		// The text shown is the data's subtitle field, not its alert field.
		assertEquals("2.50\" hail near Manhattan, KS", alert.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("android.resource://com.belvitro.hailrecon/" + R.raw.low, String.valueOf(alert.sound));
		assertNotNull(alert.vibrate);
		assertEquals(Notification.BigPictureStyle.class.getName(), alert.extras.getString(Notification.EXTRA_TEMPLATE));

		// The tap: the map is on top (singleTop), so the intent comes to onNewIntent.
		Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
		assertEquals(ReconActivity2.class.getName(), tap.getComponent().getClassName());
		map.newIntent(tap);
		Intent marker = nextStarted(ReconMarkerActivity.class);
		// The ids reach the marker screen as strings, taken from the data's reconmarker_id and
		// reconpic_id.
		assertEquals("1043", marker.getStringExtra("ReconMarker_id"));
		assertEquals("5001", marker.getStringExtra("ReconPic_id"));
		assertEquals("true", marker.getStringExtra("fromNotification"));
		// The date and the latitude are stored when the map handles the tap, so the test polls for
		// both before checking the longitude exactly.
		waitFor(() -> HailRecon.getString("file_date").equals("2026-06-14") && HailRecon.getDouble("viewing_lat") == 39.1855);
		assertEquals(-96.576, HailRecon.getDouble("viewing_lon"), 0);

		// With alerts silenced, a second push under id 42 is posted with neither sound nor
		// vibration.
		HailRecon.setBoolean("alerts_silenced", true);
		Notification silent = receive(service, "42", "can", null);
		assertNull(silent.sound);
		assertNull(silent.vibrate);
	}

	/** Delivers a data message the way FCM does, on a background thread, and returns the notification posted. */
	static Notification receive(HailReconMessagingService service, String id, String sound, String picture) throws Exception
	{
		// Every value is put as a string; RemoteMessage wraps this bundle as its data.
		Bundle data = new Bundle();
		data.putString("alert", "Hail near Manhattan, KS");
		data.putString("title", "Hail Recon");
		data.putString("subtitle", "2.50\" hail near Manhattan, KS");
		data.putString("sound", sound);
		// notId is also the id the notification is looked up by at the end, so it must parse as an
		// int, or parseInt throws.
		data.putString("notId", id);
		data.putString("lat", "39.1855");
		data.putString("lng", "-96.576");
		data.putString("date", "2026-06-14");
		data.putString("reconpic_id", "5001");
		data.putString("reconmarker_id", "1043");

		// A null picture leaves the attachment key out altogether instead of storing a null value.
		if (picture != null)
			data.putString("attachment-url", picture);

		// onMessageReceived runs off the main thread, and waitFor polls until that thread has
		// ended, so the notification has been posted before it is read.
		Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
		fcm.start();
		waitFor(() -> !fcm.isAlive());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the notification up under the same integer id that was sent as notId.
		return shadowOf(manager).getNotification(Integer.parseInt(id));
	}
}

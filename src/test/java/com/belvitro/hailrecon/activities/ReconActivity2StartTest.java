/*
 * Launches the app the way the home screen would and checks what the first start sets up. The
 * launcher intent is resolved through the package manager and the activity is built with it. run()
 * then pumps the main looper and waits on the AsyncTask pool until both stay quiet. One test
 * checks the anonymous session, the stored keys, the map state and the sign-in strip. The other
 * stops the server before launch, then starts it again and presses the dialog's Retry. Before each
 * test, a @Before hook grants location and sets a last known fix.
 */
package com.belvitro.hailrecon.activities;

import static com.belvitro.hailrecon.Screens.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.fragments.ReconMenuFragment;
import com.dramerex.support.R;
import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.BackendState;

/** The launcher opens the map and a session; a failed connection offers a retry. */
@RunWith(RobolectricTestRunner.class)
public class ReconActivity2StartTest
{
	/**
	 * The rule's server can be stopped and replaced mid-test; the field is reassigned in the retry
	 * test.
	 */
	@Rule public TestBackend backend = new TestBackend();

	/**
	 * The Robolectric application, whose shadow grants permissions and records started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone()
	{
		// The user has allowed location; the device knows where it is.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// A GPS fix is placed as the last known location, so the app reads it on start; it is
		// checked through last_lat.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.0997);
		here.setLongitude(-94.5786);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void launcherOpensTheMapAndAnAnonymousSession() throws Exception
	{
		// The date viewed on the last run: a storm day whose swaths are shown to signed-out users.
		HailRecon.setString("file_date", "2026-06-14");

		ReconActivity2 activity = launch();
		View screen = activity.getWindow().getDecorView();

		// The session is looked up on the server by the token the app stored. A null user id marks
		// it as signed out.
		BackendState.Session session = backend.server.state().session(HailRecon.getString("session_token", ""));
		assertNotNull(session);
		assertNull(session.userId);
		assertEquals(session.visitorToken, HailRecon.getString("visitor_token", ""));
		// Both the key and the secret preferences must be non-empty after start.
		assertTrue(HailRecon.getString("aws_key", "").length() > 0 && HailRecon.getString("aws_secret", "").length() > 0);
		// The default of true means the check proves a stored false for "active".
		assertTrue(!HailRecon.getBoolean("active", true) && !HailRecon.isSessionActive());

		for (String label : new String[] { "06/14/2026", "Reload", "Pick Date", "Recon", "Sign in to see Hail Data" })
			assertNotNull(label, findShown(screen, label));
		assertTrue(activity.getMapOptionsFab().isShown());
		ReconMapFragment map = activity.getReconMapFragment();
		// The map fragment must be the activity's content fragment, not just created.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.support_activity_content) == map);
		CameraPosition camera = map.getMap().getCameraPosition();
		// The camera starts at this fixed target and zoom, not at the device's fix. The fix is
		// kept separately in last_lat.
		assertEquals(39.53794, camera.target.latitude, 1e-6);
		assertEquals(3f, camera.zoom, 0f);
		assertTrue(map.getSwathMap().size() > 0);
		assertEquals("39.0997", "" + HailRecon.getDouble("last_lat", 0.0));

		// The strip leads to sign-in.
		findShown(screen, "Sign in to see Hail Data").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the strip starts the sign-in activity, which is read back from the shadow
		// application.
		assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedConnectionOffersARetryThatWorks() throws Exception
	{
		// With the server down before launch, the session request fails on the first start.
		backend.server.stop();
		ReconActivity2 activity = launch();

		// Exactly one dialog must be shown, so the failure isn't reported twice.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(findShown(dialog.getWindow().getDecorView(), "There was a problem connecting to our services"));
		// No token was stored, and the side menu fragment is still in place.
		assertEquals("", HailRecon.getString("session_token", ""));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.support_activity_menu) instanceof ReconMenuFragment);

		// The new server listens on the default port, the same address the app already targets, so
		// Retry reaches it.
		backend.server = BackendServer.start(BackendServer.DEFAULT_PORT);
		findShown(dialog.getWindow().getDecorView(), "Retry").performClick();
		run();

		// A successful retry dismisses the dialog, stores a token the server knows, and shows the
		// map's no-data state.
		assertTrue(!dialog.isShowing());
		assertNotNull(backend.server.state().session(HailRecon.getString("session_token", "")));
		assertNotNull(findShown(activity.getWindow().getDecorView(), "No Hail Data"));
	}

	/** Starts what the package manager resolves for the launcher, and lets it run. */
	private ReconActivity2 launch() throws Exception
	{
		// The launch intent must resolve to ReconActivity2, so the manifest's launcher entry is
		// checked as well.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ReconActivity2.class.getName(), launcher.getComponent().getClassName());
		ReconActivity2 activity = Robolectric.buildActivity(ReconActivity2.class, launcher).setup().get();
		// setup only runs the lifecycle, so run() is needed to let the session and map loads
		// finish.
		run();
		return activity;
	}

	/** Runs the main looper with the clock moving until the main looper and the pool have been quiet for half a second. */
	private static void run() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// quiet grows by 20 ms on each idle pass and resets on any busy pass. spent stops the loop
		// after 15 s. Example: 25 idle passes in a row reach 500 and end the loop.
		for (int quiet = 0, spent = 0; quiet < 500 && spent < 15000; spent += 20)
		{
			// The real sleep gives pool threads time to run; idleFor then moves the looper's clock
			// by the same 20 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Busy means a pool thread is running, a task is queued, or the main looper has
			// messages due.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 20;
		}
	}
}

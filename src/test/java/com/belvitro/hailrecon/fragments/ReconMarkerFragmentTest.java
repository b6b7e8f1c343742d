/*
 * Robolectric tests of ReconMarkerActivity, opened by marker id against the TestBackend rule's
 * server. They check its rows and tabs, the primary-contact order, error toasts, and each option
 * under More: impact reports, impact and wind dates, photos, contact data, deletion and driving
 * directions. The helpers find views by their visible text, click the nearest clickable ancestor,
 * and advance the main looper by fixed amounts. waitFor polls a condition against real time while
 * it runs the looper, because background fetches finish on other threads. The static field shown
 * holds the last opened screen so a timeout can print its texts.
 */
package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.Screens.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ImpactReportActivity;
import com.belvitro.hailrecon.activities.LegacyImpactReportActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.reconpics.CameraActivity;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendState;
import backend.BackendState.Contact;
import backend.BackendState.Marker;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The marker screen, its rows and its options, driven as its user reaches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReconMarkerFragmentTest
{
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void showsTheMarkerWithItsRowsTabsAndOptions() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// open waits until the Map Date row appears, which marks the rows as loaded.
		ReconMarkerActivity activity = open(1042);
		View root = root(activity);

		String screen = texts(root);
		for (String shown : new String[] { "Lead", "#1042", "1412 Laramie St", "Manhattan, KS 66502", "Marcus Webb", "Helen Marsh",
			"785-555-0142", "NO PHOTOS", "Dented gutters on the north side.", "Monitoring for 1.5\" Hail", "Wants an inspection next week.", "RESPOND" })
			assertTrue(shown + " in " + screen, screen.contains(shown));
		// texts lists views in tree order, so the contact's name coming before the status means it
		// sits higher in the window, in the title.
		assertTrue("the title", screen.indexOf("Helen Marsh") < screen.indexOf("Lead"));
		// Opening a marker stores its id and its two-line address for other screens.
		assertEquals("1042", HailRecon.getString("last_address_marker", null));
		assertEquals("1412 Laramie St\nManhattan, KS 66502", HailRecon.getString("reconpic.currentAddress", null));

		// Both notes are contact attempts: the User Notes tab hides them, Contact Att shows them.
		assertFalse(texts(root).contains("Talked with Helen"));
		// tap searches the whole window, and the tab is matched by its full text, ignoring case.
		tap(root, "Contact Att");
		assertTrue(texts(root).contains("Talked with Helen, roof is 12 years old."));

		// "More" swaps the icon bar for the option rows, and back.
		assertNull(findShown(root, "Show Wind Dates"));
		tap(root, "More");
		assertNotNull(findShown(root, "Show Wind Dates"));
		tap(root, "More");
		assertNull(findShown(root, "Show Wind Dates"));
	}

	@Test
	public void listsThePrimaryContactFirstOrItsPlaceholder() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The backend's contact list is reversed in place before the screen fetches it, so the
		// screen cannot rely on the stored order to put the primary first.
		List<Contact> contacts = backend.server.state().marker(1044).contacts;
		Collections.reverse(contacts);
		String screen = texts(root(open(1044)));
		String primary = contacts.get(1).name, other = contacts.get(0).name;
		// lastIndexOf takes the other contact's last appearance, and the primary must appear
		// before it.
		assertTrue(screen, screen.indexOf(primary) >= 0 && screen.indexOf(primary) < screen.lastIndexOf(other));

		for (Contact contact : contacts)
			contact.primary = false;
		screen = texts(root(open(1044)));
		assertTrue(screen, screen.indexOf("--- No Primary Contact Info ---") < screen.lastIndexOf(other));
	}

	@Test
	public void toastsAndClosesOnAnUnknownMarkerOrALostSession() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// An id the backend does not know; start does not wait for rows because the screen
		// finishes instead.
		ReconMarkerActivity activity = start(99999);
		waitFor(activity::isFinishing);
		// The toast is posted from the failed load, so the looper runs once more before it is
		// read.
		idle();
		assertEquals("An error occurred, please try again.", ShadowToast.getTextOfLatestToast());

		// A session token the backend does not recognise makes the load fail as an expired
		// session.
		HailRecon.setString("session_token", "signed-out");
		activity = start(1042);
		waitFor(activity::isFinishing);
		idle();
		assertEquals("Your session has expired please sign in again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensANewReportOrAnExistingOne() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "More");
		tap(root(activity), "View Hail Impact Report");
		// Create New makes a report on the backend, raising marker 1042's report count to 2,
		// before the report screen starts.
		tap(decor(dialog()), "Create New");
		Intent report = started();
		assertEquals(2, backend.server.state().marker(1042).reports.size());
		assertEquals(ImpactReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("1042", report.getStringExtra("ReconMarker_id"));
		assertFalse(report.getStringExtra("ReconMarkerReportToken_id").isEmpty());

		// The seed's report R1042A is a legacy one.
		tap(root(activity), "View Hail Impact Report");
		View menu = decor(dialog());
		// The existing report's row is found by the days ago text in its line.
		tap(menu, line(texts(menu), "days ago"));
		report = nextStarted();
		assertEquals(LegacyImpactReportActivity.class.getName(), report.getComponent().getClassName());
		// A legacy report is opened by its token, not by the marker id.
		assertEquals("R1042A", report.getStringExtra("ReportToken"));
	}

	@Test
	public void impactDatesGoBackToTheMapAtADateOrSayNoData() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "More");
		tap(root(activity), "Show Impact Dates");
		// The results drawer slides in only as frames are drawn, so animate draws them before its
		// rows can be read.
		animate(activity);
		View drawer = activity.findViewById(com.dramerex.support.R.id.support_activity_menu);
		waitFor(() -> texts(drawer).contains("AT LOCATION"));
		// The first line containing a comma followed by 20 is a date row; tapping it finishes the
		// screen and leaves the stack type and date for the map.
		tap(drawer, line(texts(drawer), ", 20"));
		assertTrue(activity.isFinishing());
		assertEquals("impact", HailRecon.getString("stack", ""));
		assertTrue(HailRecon.getString("goto_date", "").matches("\\d{4}-\\d\\d-\\d\\d"));

		Marker far = backend.server.state().marker(1045);
		// The marker is moved far from the sample data, so its impact search finds nothing.
		far.lat = 47.6;
		far.lng = -122.3;
		ReconMarkerActivity other = open(1045);
		tap(root(other), "More");
		tap(root(other), "Show Impact Dates");
		animate(other);
		waitFor(() -> findShown(root(other), "No data found") != null);
	}

	@Test
	public void windDatesShowTheLegendAndGoBackToTheMapAtADate() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "More");
		tap(root(activity), "Show Wind Dates");
		animate(activity);
		View drawer = activity.findViewById(com.dramerex.support.R.id.support_activity_menu);
		waitFor(() -> texts(drawer).contains("Severe Thunderstorm") && texts(drawer).contains(", 20"));
		tap(drawer, line(texts(drawer), ", 20"));
		assertTrue(activity.isFinishing());
		assertEquals("wind", HailRecon.getString("stack", ""));
		assertTrue(HailRecon.getString("goto_date", "").matches("\\d{4}-\\d\\d-\\d\\d"));
	}

	@Test
	public void takePhotosAsksForTheCameraOrASignIn() throws Exception
	{
		// Android creates the manifest's providers at start; Robolectric leaves that to the test.
		Robolectric.setupContentProvider(TedPermissionProvider.class, "com.belvitro.hailrecon.tedpermissionprovider");
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "More");

		// Denied: TedPermission's own screen shows the text the app gave it.
		tap(root(activity), "Take Photos");
		TedPermissionActivity permission = askedFor();
		// The result is fed straight into TedPermission's activity, since Robolectric shows no
		// system permission dialog.
		permission.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST,
			new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(texts(decor(dialog())).contains("If you reject permission,you can not use this service"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tap(root(activity), "Take Photos");
		// Once the camera is granted, TedPermission still starts its activity; building it sends
		// the grant back, and the camera screen starts.
		askedFor();
		assertEquals(CameraActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Signed out, Take Photos asks the user to sign in instead of asking for permission.
		HailRecon.setBoolean("active", false);
		tap(root(activity), "Take Photos");
		assertTrue(texts(decor(dialog())).contains("Please sign in to use Recon Pics"));
	}

	private static TedPermissionActivity askedFor()
	{
		Intent asked = nextStarted();
		assertEquals(TedPermissionActivity.class.getName(), asked.getComponent().getClassName());
		// The activity is built from the intent the app started, so it reads the permissions the
		// app asked for.
		TedPermissionActivity permission = Robolectric.buildActivity(TedPermissionActivity.class, asked).setup().get();
		idle();
		return permission;
	}

	@Test
	public void pullsContactDataOrOffersIt() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1043);
		tap(root(activity), "More");
		tap(root(activity), "Pull Contact Data On-Demand");
		// The pulled contact shows on the screen and is also stored on the backend marker.
		waitFor(() -> texts(root(activity)).contains("Resident Dawson"));
		assertEquals("Resident Dawson", backend.server.state().marker(1043).contacts.get(0).name);

		// contactDataAllowed is reached by reflection because the test changes it on the running
		// backend state.
		Field allowed = BackendState.class.getDeclaredField("contactDataAllowed");
		allowed.setAccessible(true);
		allowed.set(backend.server.state(), false);
		ReconMarkerActivity other = open(1045);
		tap(root(other), "More");
		tap(root(other), "Pull Contact Data On-Demand");
		// When the account may not pull contact data, a dialog offers it and no contacts are
		// added.
		assertTrue(texts(decor(dialog())).contains("Add contact data on-demand to your account - get names, phone #'s, and emails for most houses! Call (555) 555-0100"));
		assertTrue(backend.server.state().marker(1045).contacts.isEmpty());
	}

	@Test
	public void deletesTheMarkerAfterAConfirmationAndTheMapDropsIt() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		backend.signIn("dana@flinthills.example", "hail-2026");
		HailRecon.setString("file_date", "2026-06-14");
		// The map view is stored near marker 1044 at zoom 15, so the map screen draws it at start.
		HailRecon.setDouble("viewing_lat", 39.184);
		HailRecon.setDouble("viewing_lon", -96.579);
		HailRecon.setFloat("viewing_zoom", 15f);
		HailRecon.setBoolean("show_recent", false);
		ActivityController<ReconActivity2> map = Robolectric.buildActivity(ReconActivity2.class).setup();
		waitFor(() -> drawn(map.get(), 1044));
		// The map screen is paused while the marker screen runs, as it would sit behind it.
		map.pause();

		ReconMarkerActivity activity = open(1044);
		tap(root(activity), "More");
		tap(root(activity), "Delete marker");
		View confirm = decor(dialog());
		assertTrue(texts(confirm).contains("You are about to delete this marker. Are you sure you want to delete it?"));
		tap(confirm, "Yes");
		waitFor(activity::isFinishing);
		assertNull(backend.server.state().marker(1044));
		// The deleted id is stored so the map can drop the marker when it resumes.
		assertEquals("1044", HailRecon.getString("delete_marker", ""));

		map.resume();
		waitFor(() -> !drawn(map.get(), 1044));
		// The map controller is taken through its remaining lifecycle so it does not outlive the
		// test.
		map.pause().stop().destroy();
	}

	private static boolean drawn(ReconActivity2 map, long markerId)
	{
		// Exceptions are ignored and give false while the fragment or its markers are not ready,
		// so waitFor keeps polling.
		try
		{
			JSONArray markers = map.getReconMapFragment().getReconMarkers();
			for (int i = 0; i < markers.length(); i++)
				if (markers.getJSONObject(i).getLong("ReconMarker_id") == markerId)
					return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	@Test
	public void drivingDirectionsOpenTheMarkersPoint() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "More");
		tap(root(activity), "Driving Directions to Marker");
		Intent directions = nextStarted();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?daddr=39.184,-96.579", directions.getDataString());
	}

	// ---------------------------------------------------------------------------------------
	// Helpers, shared with ReconMarkerSubScreensTest.

	private static Activity shown;

	static ReconMarkerActivity start(long markerId)
	{
		// The id goes in as a string extra, matching what the map screen passes.
		Intent intent = new Intent().putExtra("ReconMarker_id", "" + markerId);
		return Robolectric.buildActivity(ReconMarkerActivity.class, intent).setup().get();
	}

	/** Starts the marker screen and waits for its rows. */
	static ReconMarkerActivity open(long markerId) throws InterruptedException
	{
		ReconMarkerActivity activity = start(markerId);
		shown = activity;
		waitFor(() -> findShown(root(activity), "Map Date") != null);
		return activity;
	}

	static String title(ReconMarkerActivity activity)
	{
		// The first line of the toolbar's texts is the title.
		return texts(activity.getToolbar()).split("\n")[0];
	}

	static View root(Activity activity)
	{
		return activity.getWindow().getDecorView();
	}

	static String texts(View view)
	{
		StringBuilder all = new StringBuilder();
		collect(view, all);
		return all.toString();
	}

	private static void collect(View view, StringBuilder all)
	{
		// Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped along with
		// everything below it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), all);
	}

	/** Taps the first shown row or button that shows the text (a title showing it too is passed over). */
	static void tap(View root, String text)
	{
		View row = clickable(root, text);
		assertNotNull(text + " not shown in " + texts(root), row);
		row.performClick();
		idle();
	}

	private static View clickable(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// A match must be the whole trimmed text, ignoring case, so a row only containing the text
		// is not chosen.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))
		{
			for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null)
				if (up.hasOnClickListeners())
					return up;
			// A match with no clickable ancestor, such as a title, returns null, and the search
			// goes on with the next sibling.
			return null;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = clickable(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Robolectric draws nothing by itself, and the drawer slides open only as it is drawn. */
	static void animate(Activity activity)
	{
		View decor = root(activity);
		// The bitmap needs a laid-out window, since a zero width or height cannot be drawn into.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms advance about 960 ms of looper time, each frame drawn as the slide
		// moves.
		for (int frame = 0; frame < 60; frame++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	static Intent nextStarted()
	{
		// Each call takes the intent off the queue, so a second call returns the next one or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the next activity started. */
	static Intent started() throws InterruptedException
	{
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it took off the queue.
		waitFor(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	static View decor(Dialog dialog)
	{
		return dialog.getWindow().getDecorView();
	}

	/** The first line of the texts that contains the part. */
	static String line(String texts, String part)
	{
		for (String line : texts.split("\n"))
			if (line.contains(part))
				return line.trim();
		throw new AssertionError(part + " not in " + texts);
	}

	static void idle()
	{
		// A fixed 500 ms of looper time, with no wait for background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static Dialog dialog()
	{
		// Idling first lets a dialog that was posted but not yet shown appear; the latest dialog
		// may still be an earlier one.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Times out after 30 seconds of real time and fails with the last opened screen's texts.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out on " + (shown == null ? "" : texts(root(shown))));
			Thread.sleep(10);
			// The 10 ms real-time sleep lets background threads finish, and the 10 ms of looper
			// time runs what they posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}

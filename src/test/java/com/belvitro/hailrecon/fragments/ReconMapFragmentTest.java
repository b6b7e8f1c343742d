/*
 * Robolectric tests that start ReconActivity2 against the local backend of the TestBackend rule
 * and check its map fragment. They cover loading hail data for a stored file date, the alert strip
 * and its error dialogs, reload, the date picker, marker clustering and layer visibility by zoom,
 * marker taps and long-press drops, and the button menu. Each test drives the screen with clicks
 * or touch events and then calls settle, so assertions see finished background work. Settings pass
 * through HailRecon's stored values, which tests write before start and read back afterwards.
 * shown_activity ties settle to the screen that startController last built.
 */
package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.Screens.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import backend.BackendState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The map screen: hail data, its alert strip, reload, date picking, markers and the button menu, driven from
 *  ReconActivity2 against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReconMapFragmentTest
{
	/**
	 * Credentials of the seeded user that most tests sign in as; startController signs every other
	 * email in with one fixed second password.
	 */
	static final String DANA = "dana@flinthills.example", DANA_PASSWORD = "hail-2026";

	/**
	 * A fresh backend rule for each test; tests that stop its server must start a new one on the
	 * default port before they end, or the next call has nothing to reach.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void hailDataForADateIsDrawnWithTheDateInTheTitle() throws Exception
	{
		// start stores the date as file_date before the activity is built, so the first load
		// fetches that date.
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();

		// The title shows the stored date in month/day/year form.
		assertNotNull(shown(activity, "06/14/2026"));
		// 4 swath polygons, 3 hail and 1 wind report, the 6 markers Dana sees, her region, 1 territory, 1 warning.
		assertEquals(4, map.getSwathMap().size());
		assertEquals(4, map.getSpotterReportMap().size());
		// FileType 2 marks the one wind report among the four spotter reports.
		assertTrue(map.getSpotterReportMap().values().stream().anyMatch(o -> o.optInt("FileType") == 2));
		assertEquals(6, map.getReconMarkerList().size());
		assertEquals(1, map.getRegionMap().size());
		assertEquals(1, map.getTerritoryMap().size());
		assertEquals(1, map.getAlertPerimsMap().size());
		// Neither alert-strip text is shown when data was drawn.
		assertNull(shown(activity, "No Hail Data"));
		assertNull(shown(activity, "Sign in to see Hail Data"));
	}

	@Test
	public void alertStripTellsWhyNothingIsShownAndErrorsShowTheirDialogs() throws Exception
	{
		// A date that has no sample storms, so the alert strip reads No Hail Data.
		ReconActivity2 activity = start(backend, DANA, "2026-07-09");
		assertNotNull(shown(activity, "No Hail Data"));

		// The stand-in goes away: a reload shows the retry dialog.
		backend.server.stop();
		// With the server stopped the fetch fails, and the failure shows a retry dialog rather
		// than the alert strip.
		click(shown(activity, "Reload"));
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "There was a problem getting the map data. Make sure you are connected to the Internet and try again."));
		ShadowDialog.getLatestDialog().dismiss();
		// The server is restarted on the same port so the later start calls in this test can reach
		// it.
		backend.server = BackendServer.start(BackendServer.DEFAULT_PORT);

		// Cached data that can't be drawn.
		HailRecon.setString("hail_data_ol", "{\"StormInfo\":{\"active\":true,\"StormCount\":1,\"RegionCount\":1}}");
		// A null email skips sign-in and keeps the stored session; the cached JSON has storm
		// counts but no shapes to draw, so drawing fails with its own dialog.
		start(backend, null, "2026-06-14");
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "There was a problem drawing the map data. Your session may have expired."));

		// Signed out, a date that isn't a sample has storms the strip asks to sign in for.
		HailRecon.setString("session_token", "");
		// An empty session token and active set to false make the app treat the user as signed
		// out.
		HailRecon.setBoolean("active", false);
		activity = start(backend, null, "2026-08-02");
		click(shown(activity, "Sign in to see Hail Data"));
		// Tapping the strip's text starts the sign-in screen; nextStarted checks the activity's
		// intents first and then the application's.
		assertEquals("com.belvitro.hailrecon.activities.SignInActivity", nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void reloadFromTheToolbarAndTheSideMenuFetchesTheDateAgain() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();

		// With include_wind off, Reload fetches again without the wind report, leaving 3 hail
		// reports.
		HailRecon.setBoolean("include_wind", false);
		click(shown(activity, "Reload"));
		assertEquals(3, map.getSpotterReportMap().size());

		HailRecon.setBoolean("include_wind", true);
		// The side menu's refresh is checked the same way: it closes the menu and the wind report
		// returns, giving 4.
		click(shown(activity, "Menu"));
		assertTrue(activity.isMenuOpen());
		click(shown(activity, "Refresh Current Map"));
		assertFalse(activity.isMenuOpen());
		assertEquals(4, map.getSpotterReportMap().size());
	}

	@Test
	public void pickDateLoadsTheChosenDateTodayOrNothing() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");

		click(shown(activity, "Pick Date"));
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 7 selects the eighth month, the one the title check
		// below expects.
		picker.getDatePicker().updateDate(2026, 7, 2);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The positive button only sets the date; settle lets the fetch and the drawing finish.
		settle();
		assertNotNull(shown(activity, "08/02/2026"));
		assertEquals("2026-08-02", HailRecon.getString("file_date"));
		assertEquals(2, activity.getReconMapFragment().getSwathMap().size());

		// The same date again loads nothing: the map keeps what it shows.
		activity.getReconMapFragment().getSwathMap().clear();
		click(shown(activity, "Pick Date"));
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, activity.getReconMapFragment().getSwathMap().size());

		click(shown(activity, "Pick Date"));
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("2026-08-02", HailRecon.getString("file_date"));

		click(shown(activity, "Pick Date"));
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals(java.time.LocalDate.now().toString(), HailRecon.getString("file_date"));
		assertNotNull(shown(activity, "No Hail Data"));
	}

	@Test
	public void markersClusterWhenZoomedOutAndAClusterTapZoomsInWhereLayersFollowTheZoom() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();

		// Zoom 3: one cluster, no single markers.
		assertEquals(0, placed(map));
		// The top byte of an ARGB fill colour is its alpha, so this records how opaque the swath
		// fill is at the far zoom.
		int far_alpha = map.getSwathMap().keySet().iterator().next().getFillColor() >>> 24;

		// The tap lands on the single cluster at the centre, which zooms the camera in past the
		// zoom at which single markers are placed.
		tapMapCentre(activity);

		float zoom = map.getMap().getCameraPosition().zoom;
		assertTrue(zoom > 8.4f);
		// The camera stop writes the view's zoom, centre and bounds into HailRecon's settings.
		assertEquals(zoom, HailRecon.getFloat("viewing_zoom", 0f), 0.001f);
		assertEquals(map.getMap().getCameraPosition().target.latitude, HailRecon.getDouble("viewing_lat"), 1e-6);
		assertTrue(HailRecon.getDouble("viewing_ne_lat") > HailRecon.getDouble("viewing_sw_lat"));
		assertEquals(6, placed(map));
		assertTrue(map.getSpotterReportMap().keySet().stream().allMatch(Marker::isVisible));
		// Zoomed in, the swath fill is drawn with a lower alpha than at zoom 3.
		assertTrue(map.getSwathMap().keySet().iterator().next().getFillColor() >>> 24 < far_alpha);

		// Layers follow their flags on the next camera stop.
		HailRecon.setBoolean("show_swaths", false);
		HailRecon.setBoolean("show_territories", false);
		// A move of half a zoom level only triggers a camera stop, which re-reads the layer flags
		// without reloading data.
		centre(map, map.getMap().getCameraPosition().target.latitude, map.getMap().getCameraPosition().target.longitude, zoom + 0.5f);
		// The visible helper reads the shape's visible field by reflection.
		assertFalse(visible(map.getSwathMap().keySet().iterator().next()));
		assertFalse(visible(map.getTerritoryMap().keySet().iterator().next()));

		// Back below the marker zoom the spotter reports hide again.
		centre(map, 39.19, -96.55, 6f);
		assertTrue(map.getSpotterReportMap().keySet().stream().noneMatch(Marker::isVisible));
	}

	@Test
	public void tappingAnAddressMarkerAndItsInfoWindowOpensTheMarker() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();
		// Zoom 17 at that marker's point, so a tap at the view centre hits marker 1042.
		centre(map, 39.1840, -96.5790, 17f);

		Marker marker = null;
		// The marker is found by its ReconMarker_id in the JSON kept beside each map marker.
		for (Map.Entry<Marker, JSONObject> entry : map.getReconMarkerMap().entrySet())
			if (entry.getValue().getLong("ReconMarker_id") == 1042L)
				marker = entry.getKey();
		tapMapCentre(activity);
		assertTrue(marker.isInfoWindowShown());

		// Only a signed-in user's tap opens it.
		View view = map.getView();
		HailRecon.setBoolean("active", false);
		// Drains intents that earlier steps queued, so the null check below reflects only the next
		// tap.
		while (nextStarted(activity) != null) { }
		// The point is the icon's height plus 20 pixels above the centre, which lands on the info
		// window drawn above the marker.
		tap(view, view.getWidth() / 2, view.getHeight() / 2 - marker.getIcon().getBitmap().getHeight() - 20);
		assertNull(nextStarted(activity));
		HailRecon.setBoolean("active", true);
		tap(view, view.getWidth() / 2, view.getHeight() / 2 - marker.getIcon().getBitmap().getHeight() - 20);
		Intent started = nextStarted(activity);
		assertEquals(ReconMarkerActivity.class.getName(), started.getComponent().getClassName());
		// The marker id is passed as a string extra.
		assertEquals("1042", started.getStringExtra("ReconMarker_id"));
	}

	@Test
	public void longPressDropsAMarkerThatTheStandInStores() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();
		// Zoom 6 is below the marker zoom; the assertion after the drop shows the camera has moved
		// in to at least 8.4.
		centre(map, 39.19, -96.55, 6f);

		View view = map.getView();
		long down = SystemClock.uptimeMillis();
		// The down event is followed by 1000 ms of looper time before the up, longer than a
		// long-press takes to fire.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		settle();

		// newest picks the stored marker with the highest id, the one the press just added.
		BackendState.Marker dropped = newest(backend);
		assertEquals("Pressing Map", dropped.source);
		assertEquals(39.19, dropped.lat, 0.01);
		assertEquals(-96.55, dropped.lng, 0.01);
		assertEquals(7, map.getReconMarkerList().size());
		assertTrue(map.getReconMarkerMap().values().stream().anyMatch(o -> o.optLong("ReconMarker_id") == dropped.id));
		assertTrue(map.getMap().getCameraPosition().zoom >= 8.4f);

		// Signed out, a long press drops nothing.
		HailRecon.setBoolean("active", false);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0));
		settle();
		// The count stays 7, so the signed-out press stored nothing.
		assertEquals(7, backend.server.state().markers().size());
		HailRecon.setBoolean("active", true);

		// Without the stand-in the drop fails with its message.
		backend.server.stop();
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0));
		settle();
		// The dialog text is matched whole through findShown on the latest dialog.
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "There was a problem dropping an address marker. Your session may be invalid, please sign out and sign back in and check that location services are available if you are dropping a marker at your location."));
		backend.server = BackendServer.start(BackendServer.DEFAULT_PORT);
	}

	@Test
	public void dropMarkerFromTheButtonMenuUsesTheDeviceLocation() throws Exception
	{
		// The location is set before the screen starts so the fix is already there when the menu
		// drops the marker.
		setLocation(39.1901, -96.5712);
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");

		click(activity.getMapOptionsFab());
		// The button menu is a dialog, so its rows are searched in the latest dialog's window.
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Drop Marker"));

		BackendState.Marker dropped = newest(backend);
		assertEquals("Dropped at Current Location", dropped.source);
		assertEquals(39.1901, dropped.lat, 1e-6);
		assertEquals(-96.5712, dropped.lng, 1e-6);
		// The menu path also records that the marker came from the menu.
		assertTrue(HailRecon.getBoolean("marker.droppedFromMenu", false));
		assertEquals(7, activity.getReconMapFragment().getReconMarkerList().size());
	}

	@Test
	public void buttonMenuSwitchesBetweenSatelliteAndStandardMap() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		GoogleMap map = activity.getReconMapFragment().getMap();

		click(activity.getMapOptionsFab());
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Satellite Map View"));
		// The satellite choice uses the hybrid map type, satellite imagery with labels.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		click(activity.getMapOptionsFab());
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Standard Map View"));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void aOneLineSpotterCommentAndMarkersDrawnFromAnotherThreadAreDrawn() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();

		// The first comment is one line; the second has a CRLF-separated second line, so both
		// comment shapes go through drawSpotterReports.
		map.setSpotterReports(new JSONArray("[{'Size':1.0,'Lat':39.1,'Long':-96.5,'Comments':'1.00 in'},"
			+ "{'Size':2.0,'Lat':39.2,'Long':-96.6,'Comments':'2.00 in\\r\\nOgden: roof damage'}]"));
		map.getDrawDataModule().drawSpotterReports();
		settle();
		assertEquals(2, map.getSpotterReportMap().size());

		JSONObject first = map.getReconMarkers().getJSONObject(0), second = map.getReconMarkers().getJSONObject(1);
		MarkerOptionsClusterItem[] items = new MarkerOptionsClusterItem[3];
		// Drawing runs on a separate thread; join waits for it, and settle then runs whatever it
		// posted to the main looper before the results are read.
		Thread drawing = new Thread(() ->
		{
			try
			{
				items[0] = map.getDrawDataModule().drawSingleReconMarker(first);
				items[1] = map.getDrawDataModule().drawSingleReconMarkerAlt(first);
				items[2] = map.getDrawDataModule().drawSingleReconMarkerAlt(second);
			}
			catch (Exception e) { throw new RuntimeException(e); }
		});
		drawing.start();
		drawing.join();
		settle();
		// drawSingleReconMarker keeps the same JSON object it was given, while the Alt variant's
		// marker is checked by its position.
		assertSame(first, items[0].getMarkerJSON());
		assertEquals(first.getDouble("Lat"), items[1].getMarker().getPosition().latitude, 1e-9);
		assertEquals(second.getDouble("Lat"), items[2].getMarker().getPosition().latitude, 1e-9);
	}

	// -------------------------------------------------------------------------------------------
	// The phone's part: starting the map screen, its location and taps, also used by SideMenuFragmentTest.

	/** Starts the map screen as the launcher does, signed in as email (or as the session stored), on file_date. */
	public static ReconActivity2 start(TestBackend backend, String email, String file_date) throws Exception
	{
		// get returns the built activity once it is set up and settled.
		return startController(backend, email, file_date).get();
	}

	public static org.robolectric.android.controller.ActivityController<ReconActivity2> startController(TestBackend backend, String email, String file_date) throws Exception
	{
		// Location permissions are granted first so the map screen does not stop to ask for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		if (email != null)
			backend.signIn(email, email.equals(DANA) ? DANA_PASSWORD : "canvass-2026");

		HailRecon.setString("file_date", file_date);
		// show_recent is set to false only when nothing is stored, so a value a test stored
		// beforehand is kept.
		if (HailRecon.getString("show_recent") == null || HailRecon.getString("show_recent").isEmpty())
			HailRecon.setBoolean("show_recent", false);

		// setup runs create, start, resume and the later lifecycle steps; shown_activity is set
		// before settle so settle can draw this screen's frames.
		org.robolectric.android.controller.ActivityController<ReconActivity2> controller = Robolectric.buildActivity(ReconActivity2.class).setup();
		shown_activity = controller.get();
		settle();
		return controller;
	}

	/** The device's location setting: GPS on, at lat, lng. */
	public static void setLocation(double lat, double lng)
	{
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Time and elapsed-realtime stamps make the fix complete in Android's terms.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The GPS provider is enabled before the fix is simulated, so the fix is delivered as that
		// provider's last known location.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	private static Activity shown_activity;

	/**
	 * Runs the main looper (with its delays) until the app's background work and the looper are quiet,
	 * drawing the screen's frames as a phone does (the drawer slides only as it is drawn).
	 */
	public static void settle() throws Exception
	{
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which lets settle read its
		// active count and queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

		// Stops after five quiet rounds in a row, or after 500 rounds at most; each round advances
		// the looper 10 × 60 ms = 600 ms and sleeps 20 ms of real time.
		for (int i = 0, quiet = 0; i < 500 && quiet < 5; i++)
		{
			View decor = shown_activity == null ? null : shown_activity.getWindow().getDecorView();
			// No canvas is made until the decor view has been laid out with a width, since a
			// zero-size bitmap cannot be created.
			android.graphics.Canvas canvas = decor == null || decor.getWidth() < 1 ? null : new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
			for (int frame = 0; frame < 10; frame++)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
				if (canvas != null)
					decor.draw(canvas);
			}
			Thread.sleep(20);
			// A round counts as quiet only when no pool task is running or queued and the main
			// looper is idle; any busy round resets the count to 0.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/** Taps the view (or its first clickable ancestor) and lets the app react. */
	public static void click(View view) throws Exception
	{
		// Fails with an assertion rather than a NullPointerException when the text was not found.
		assertNotNull(view);
		// Climbs to the first ancestor with a click listener, or stops at the top view if none has
		// one.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		settle();
	}

	/** A tap on the map's view at x, y. */
	public static void tap(View view, int x, int y) throws Exception
	{
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down after 50 ms of event time, far short of a long press, so the map sees a
		// tap.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Taps the centre of the map. */
	public static void tapMapCentre(ReconActivity2 activity) throws Exception
	{
		View view = activity.getReconMapFragment().getView();
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	public static void centre(ReconMapFragment map, double lat, double lng, float zoom) throws Exception
	{
		map.getMap().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(lat, lng), zoom));
		settle();
	}

	public static BackendState.Marker newest(TestBackend backend)
	{
		BackendState.Marker newest = null;
		for (BackendState.Marker marker : backend.server.state().markers())
			if (newest == null || marker.id > newest.id)
				newest = marker;
		return newest;
	}

	/** The address markers on the map now, as single markers. */
	public static long placed(ReconMapFragment map)
	{
		// Clustered markers are removed from the map, so the count covers only single markers, for
		// example 0 at zoom 3 and 6 once zoomed in.
		return map.getReconMarkerMap().keySet().stream().filter(marker -> !marker.isRemoved()).count();
	}

	public static boolean visible(Object shape) throws Exception
	{
		// getDeclaredField searches only the object's own class, so the shape's class itself must
		// declare the visible field.
		Field field = shape.getClass().getDeclaredField("visible");
		field.setAccessible(true);
		return field.getBoolean(shape);
	}

	/** The activity started next, by the screen or by HailRecon.startActivity. */
	public static Intent nextStarted(Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Intents started from the activity are checked first, then those started through the
		// application context.
		return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The shown view of the activity whose text is text (any case). */
	public static View shown(Activity activity, String text)
	{
		View view = findShown(activity.getWindow().getDecorView(), text);
		// A view that was found but sits under a hidden ancestor counts as not shown.
		return view != null && view.isShown() ? view : null;
	}
}

/*
 * Drives the main map activity under Robolectric against a test backend. Tests start it through
 * helpers shared with the map fragment test, click through the map options dialog and side menu,
 * then assert on map fragment state, stored preferences and the backend's saved records. Each area
 * gets one test, except the hail finder, which has two. Some checks read private fields by
 * reflection. The static finders at the end walk the view tree depth-first and accept only views
 * that are shown.
 */
package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.Screens.findShown;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.DANA;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.centre;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.click;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.nextStarted;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.setLocation;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.settle;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.shown;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.start;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.tapMapCentre;
import static com.belvitro.hailrecon.fragments.ReconMapFragmentTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.dramerex.support.views.SupportSlider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import backend.BackendState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Route tracking, map options and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuFragmentTest
{
	/**
	 * Tests read this rule's saved routes, markers and filters, and one test stops and restarts
	 * its server.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void trackedRouteIsSavedAndComesBackWithTheMapData() throws Exception
	{
		// The location is set before start, so this fix becomes the first tracked point; the two
		// later fixes bring the history to three.
		setLocation(39.1840, -96.5790);
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();

		click(activity.getMapOptionsFab());
		// Track Route turns tracking on, shows a toast, shows a Drop Marker action and zooms the
		// camera in to at least 18.
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Track Route"));
		assertTrue(map.isActivelyTracking());
		assertEquals("Tracking enabled", ShadowToast.getTextOfLatestToast());
		assertNotNull(shown(activity, "Drop Marker"));
		assertTrue(map.getMap().getCameraPosition().zoom >= 18f);

		// While tracking, Back does not leave the screen; it shows a warning dialog instead.
		activity.onBackPressed();
		settle();
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tracking mode is currently active. Press the home button to track in the background or stop tracking to quit Hail Recon."));
		ShadowDialog.getLatestDialog().dismiss();

		setLocation(39.1850, -96.5770);
		settle();
		setLocation(39.1860, -96.5750);
		settle();
		// The tracking history is a private field, read by reflection through trackingHistory.
		assertEquals(3, trackingHistory(map).size());

		click(shown(activity, "Stop Tracking"));
		// Stopping asks whether to save; Yes uploads the route tagged with the map's current file
		// date.
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do you want to save your most recently tracked route to your Interactive Hail Maps account?"));
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
		assertFalse(map.isActivelyTracking());

		List<BackendState.Route> routes = backend.server.state().routes();
		assertEquals(1, routes.size());
		assertEquals("2026-06-14", routes.get(0).fileDate);
		assertEquals(3, routes.get(0).points.size());
		// Each point is an array with latitude first; the last point matches the last fix within
		// 1e-4.
		assertEquals(39.1860, routes.get(0).points.get(2)[0], 1e-4);

		// Reload fetches the map data again, which brings the saved route back as one scouting
		// route.
		click(shown(activity, "Reload"));
		assertEquals(1, map.getScoutingRoutesMap().size());
	}

	@Test
	public void mapOptionsToggleLayersClusteringRotationAndMapType() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		ReconMapFragment map = activity.getReconMapFragment();
		tapMapCentre(activity);

		click(activity.getMapOptionsFab());
		click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Map Options"));
		assertTrue(activity.isMenuOpen());

		// Each switch flips its layer: swaths and territories become hidden and alerts become
		// shown. Spotter reports become visible only where FileType is 2.
		click(shown(activity, "Show hail swaths"));
		assertTrue(map.getSwathMap().keySet().stream().noneMatch(p -> visibleQuietly(p)));
		click(shown(activity, "Show territories"));
		assertFalse(visible(map.getTerritoryMap().keySet().iterator().next()));
		click(shown(activity, "Show severe alerts"));
		assertTrue(visible(map.getAlertPerimsMap().keySet().iterator().next()));
		click(shown(activity, "Show hail spotter reports"));
		for (Map.Entry<Marker, JSONObject> report : map.getSpotterReportMap().entrySet())
			assertEquals(report.getValue().getInt("FileType") == 2, report.getKey().isVisible());

		// The slider at its right end clusters up to zoom 22: the close Manhattan markers join a cluster.
		Marker single = map.getReconMarkerMap().keySet().iterator().next();
		SupportSlider slider = findSlider(activity.getWindow().getDecorView());
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; only a down
		// event at the right edge, half the height, is sent.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth(), slider.getHeight() / 2f, 0));
		settle();
		assertEquals(22, HailRecon.getInt("clustering_zl_int", 0));
		assertTrue(single.isRemoved());

		// Turning address markers off also empties the clustering module's items.
		click(shown(activity, "Show address markers"));
		assertTrue(map.getClusteringModule().getClusterItems().isEmpty());

		click(shown(activity, "Allow Map Rotation"));
		// The toggle is confirmed through the settings object's private rotate_gestures field,
		// read by reflection.
		Field rotate = map.getMap().getUiSettings().getClass().getDeclaredField("rotate_gestures");
		rotate.setAccessible(true);
		assertTrue(rotate.getBoolean(map.getMap().getUiSettings()));

		click(shown(activity, "Satellite"));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
		click(shown(activity, "Hybrid"));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMap().getMapType());
	}

	@Test
	public void dateChosenOnAMarkerLoadsWithGoBackBackAndCloseTabs() throws Exception
	{
		// The controller keeps the activity pausable, so pause then resume can stand in for
		// returning from the marker screen.
		ActivityController<ReconActivity2> controller = ReconMapFragmentTest.startController(backend, DANA, "2026-06-14");
		ReconActivity2 activity = controller.get();

		// What the marker screen's impact dates list leaves when a date is chosen there.
		String dates = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerImpactDates", new String[][] { { "Token", HailRecon.getString("session_token", "") }, { "ReconMarker_id", "1042" } });
		// Back is expected to copy this list into am_impact_dates, which is emptied here so the
		// copy can be seen.
		HailRecon.setString("am_impact_dates_2", dates);
		HailRecon.setString("am_impact_dates", "[]");
		HailRecon.setString("last_address_marker", "1042");
		HailRecon.setString("goto_date", "2026-08-02");
		HailRecon.setString("stack", "impact");
		// Pause then resume makes the activity read goto_date and stack again; goto_date is
		// cleared once it has been used.
		controller.pause().resume();
		settle();

		assertNotNull(shown(activity, "08/02/2026"));
		assertEquals("", HailRecon.getString("goto_date"));
		assertNotNull(shown(activity, "Go Back"));
		assertNotNull(shown(activity, "Close"));
		// With stack set to "impact", Back reopens the impact dates list in the menu, restores its
		// dates and clears stack.
		click(shown(activity, "Back"));
		assertEquals(new JSONArray(dates).toString(), HailRecon.getJSONArray("am_impact_dates").toString());
		assertTrue(activity.isMenuOpen());
		assertNotNull(shown(activity, "Address Marker Impact Dates"));
		assertEquals("", HailRecon.getString("stack"));
		assertNull(shown(activity, "Close"));

		activity.closeMenu();
		settle();
		// With a different stack value, only Close is offered, and it clears stack.
		HailRecon.setString("goto_date", "2026-06-14");
		HailRecon.setString("stack", "wind");
		controller.pause().resume();
		settle();
		assertNotNull(shown(activity, "06/14/2026"));
		click(shown(activity, "Close"));
		assertEquals("", HailRecon.getString("stack"));
		assertNull(shown(activity, "Back"));

		// With stack already empty, only Go Back remains; it starts the marker screen for the last
		// address marker and clears that key.
		HailRecon.setString("goto_date", "2026-08-02");
		controller.pause().resume();
		settle();
		assertNull(shown(activity, "Back"));
		click(shown(activity, "Go Back"));
		Intent marker = nextStarted(activity);
		assertEquals(ReconMarkerActivity.class.getName(), marker.getComponent().getClassName());
		assertEquals("1042", marker.getStringExtra("ReconMarker_id"));
		assertEquals("", HailRecon.getString("last_address_marker"));
	}

	@Test
	public void recentHailEventsListLoadsDatesAndRefreshes() throws Exception
	{
		// show_recent makes the first draw open the recent events list.
		HailRecon.setBoolean("show_recent", true);
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");

		// Opened by the first draw: the dates with swaths, newest first; the loaded one only closes the drawer.
		assertTrue(activity.isMenuOpen());
		assertNotNull(shown(activity, "Recent Hail Events"));
		assertNotNull(shown(activity, "7k impacted households"));
		assertNotNull(shown(activity, "3k impacted households"));
		click(shown(activity, "Sunday, June 14, 2026"));
		assertFalse(activity.isMenuOpen());
		assertEquals("2026-06-14", HailRecon.getString("file_date"));

		click(shown(activity, "Menu"));
		click(shown(activity, "Recent Hail Events"));
		click(shown(activity, "3k impacted households"));
		assertFalse(activity.isMenuOpen());
		assertNotNull(shown(activity, "08/02/2026"));

		// A cached list is shown as it is until pulled to refresh.
		HailRecon.setString("impact_dates", "[" + new JSONArray(HailRecon.getString("impact_dates")).get(2) + "]");
		// The cache now holds only its old third entry, so reopening shows just that entry until a
		// refresh.
		click(shown(activity, "Menu"));
		click(shown(activity, "Recent Hail Events"));
		assertNull(shown(activity, "7k impacted households"));
		SwipeRefreshLayout pull = findSwipe(activity.getWindow().getDecorView());
		// The refresh listener is taken from SwipeRefreshLayout's private mListener and called
		// directly, standing in for a pull gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		settle();
		assertNotNull(shown(activity, "7k impacted households"));

		// Signed out: the sample dates only.
		HailRecon.setString("session_token", "");
		// The token, active flag and cached dates are cleared, and the activity is started with no
		// user, which leads to the sample list.
		HailRecon.setBoolean("active", false);
		HailRecon.setString("impact_dates", "");
		HailRecon.setBoolean("show_recent", true);
		activity = start(backend, null, "2026-06-14");
		assertNotNull(shown(activity, "Sample Hail Dates"));
		assertNotNull(shown(activity, "18k impacted households"));
		assertNull(shown(activity, "3k impacted households"));
	}

	@Test
	public void findAddressAsksForAFieldThenDropsAMarkerAtTheAddress() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");

		click(shown(activity, "Menu"));
		click(shown(activity, "Find Address"));
		// Find with empty fields shows a prompt and creates no marker; the backend still holds
		// six.
		click(shown(activity, "Find"));
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You must enter a street address, city, and state before using Find Address."));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(6, backend.server.state().markers().size());

		List<EditText> fields = new ArrayList<>();
		findEditTexts(activity.getWindow().getDecorView(), fields);
		fields.get(0).setText("1412 Laramie St");
		fields.get(1).setText("Manhattan");
		fields.get(2).setText("KS");
		// The editor action on the fourth visible field submits the search without tapping Find.
		fields.get(3).onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();

		BackendState.Marker found = ReconMapFragmentTest.newest(backend);
		assertEquals("Find Address via Hail Recon", found.source);
		assertEquals("1412 Laramie St", found.street);
		assertFalse(activity.isMenuOpen());
		assertEquals(found.lat, activity.getReconMapFragment().getMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(found.lng, activity.getReconMapFragment().getMap().getCameraPosition().target.longitude, 1e-6);
		// The map now lists seven markers: the six already there plus the one dropped at the
		// address.
		assertEquals(7, activity.getReconMapFragment().getReconMarkerList().size());

		// The panel's back action ended with the menu: Back on the map leaves the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filterByCurrentMapKeepsOnlyTheMarkersInView() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		// The view is centred and zoomed to 15 so that only marker 1042 falls inside it.
		centre(activity.getReconMapFragment(), 39.1840, -96.5790, 15f);

		click(shown(activity, "Menu"));
		click(shown(activity, "Filter by Current Map"));

		assertFalse(activity.isMenuOpen());
		// The filter saved for user 101 now carries the view's shape.
		assertNotNull(backend.server.state().filter(101).shape);
		List<Long> ids = new ArrayList<>();
		for (JSONObject o : com.dramerex.support.utilities.SupportJSON.getJSONObjects(activity.getReconMapFragment().getReconMarkers()))
			ids.add(o.getLong("ReconMarker_id"));
		assertEquals(List.of(1042L), ids);
		// The filter's outline is drawn with the region.
		assertEquals(2, activity.getReconMapFragment().getRegionMap().size());
	}

	@Test
	public void hailFinderListsDatesInViewLoadsOneAndGoesBackToResults() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");

		click(shown(activity, "Menu"));
		click(shown(activity, "Find Hail in Map"));
		assertNotNull(shown(activity, "Hail Finder Results"));
		assertNotNull(shown(activity, "7k impacted households"));
		assertNotNull(shown(activity, "18k impacted households"));
		click(shown(activity, "3k impacted households"));
		assertFalse(activity.isMenuOpen());
		assertNotNull(shown(activity, "08/02/2026"));

		// Back to Results reopens the finder list in the menu and then hides itself.
		click(shown(activity, "Back to Results"));
		assertTrue(activity.isMenuOpen());
		assertNotNull(shown(activity, "Hail Finder Results"));
		assertNull(shown(activity, "Back to Results"));

		// Date range: each choice stores its range and finds again.
		activity.closeMenu();
		settle();
		click(shown(activity, "Menu"));
		// The range button is labelled with the current range; tapping it lists the choices.
		click(shown(activity, "Last 24 Months"));
		click(shown(activity, "Last 3 Months"));
		assertEquals("Last 3 Months", HailRecon.getString("date_range_text"));
		// from is today minus three months and thru is today, both stored as ISO date strings.
		assertEquals(LocalDate.now().minusMonths(3).toString(), HailRecon.getString("from"));
		assertEquals(LocalDate.now().toString(), HailRecon.getString("thru"));
		assertNotNull(shown(activity, "7k impacted households"));
		assertNull(shown(activity, "3k impacted households"));

		activity.closeMenu();
		settle();
		click(shown(activity, "Menu"));
		click(shown(activity, "Last 3 Months"));
		click(shown(activity, "Everything"));
		assertEquals("2011-01-01", HailRecon.getString("from"));
		assertNotNull(shown(activity, "18k impacted households"));

		// Without an answer from the server.
		backend.server.stop();
		// The menu is closed and reopened so the finder runs again, this time against the stopped
		// server.
		activity.closeMenu();
		settle();
		click(shown(activity, "Menu"));
		click(shown(activity, "Find Hail in Map"));
		assertNotNull(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Our server cannot handle this request. Either nothing was found or the request was too large for us to handle."));
		// A fresh server is started on the default port so the backend is running again when the
		// test ends.
		backend.server = BackendServer.start(BackendServer.DEFAULT_PORT);
	}

	@Test
	public void hailFinderSendsTheViewsBoundsWithDecimalPointsInAnyLocale() throws Exception
	{
		ReconActivity2 activity = start(backend, DANA, "2026-06-14");
		Locale locale = Locale.getDefault();
		// The default locale is switched for this test and restored in finally, so other tests
		// keep theirs even if an assertion fails.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try
		{
			click(shown(activity, "Menu"));
			click(shown(activity, "Find Hail in Map"));
			assertNotNull(shown(activity, "Hail Finder Results"));
			// Three results stored under hail_finder show that the server accepted the bounds sent
			// under this locale.
			assertEquals(3, HailRecon.getJSONArray("hail_finder").length());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	static boolean visibleQuietly(Polygon polygon)
	{
		// This wraps visible, which declares a checked exception, so it can be used inside a
		// stream lambda.
		try { return visible(polygon); } catch (Exception e) { throw new RuntimeException(e); }
	}

	@SuppressWarnings("unchecked")
	static List<Object> trackingHistory(ReconMapFragment map) throws Exception
	{
		// tracking_history is private to ReconMapFragment, so it is read by reflection; the
		// unchecked cast assumes it holds a List.
		Field field = ReconMapFragment.class.getDeclaredField("tracking_history");
		field.setAccessible(true);
		return (List<Object>) field.get(map);
	}

	static SupportSlider findSlider(View view)
	{
		// isShown also requires every ancestor to be visible, so a slider in a hidden panel is
		// skipped in favour of the first shown one.
		if (view instanceof SupportSlider && view.isShown())
			return (SupportSlider) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				SupportSlider found = findSlider(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static SwipeRefreshLayout findSwipe(View view)
	{
		// This returns the first shown SwipeRefreshLayout, depth-first, or null when none is
		// shown.
		if (view instanceof SwipeRefreshLayout && view.isShown())
			return (SwipeRefreshLayout) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				SwipeRefreshLayout found = findSwipe(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static void findEditTexts(View view, List<EditText> found)
	{
		// Shown fields are appended to the caller's list in depth-first layout order, so the test
		// above can fill fields by index.
		if (view instanceof EditText && view.isShown())
			found.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findEditTexts(((ViewGroup) view).getChildAt(i), found);
	}
}

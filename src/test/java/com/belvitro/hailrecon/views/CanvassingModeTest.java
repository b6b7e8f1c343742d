/*
 * Robolectric tests of the map's canvassing mode, run against the test backend. They cover
 * entering and leaving the mode through the Canvass tab and Back, quick-adding a marker at a
 * tapped point from a geocoded address, selecting an existing marker and closing its panel, saving
 * a visit's status and note, and the panel's more, follow-me and HUD controls. The Geocoder shadow
 * answers every lookup with GeocoderOfTheRun.results, and here sets the last known GPS fix, so
 * each test controls both the address and the phone's position. Setup signs in, stores the date,
 * position and zoom the map opens at, builds the activity and waits for the Canvass tab; teardown
 * destroys it. tapMap turns a LatLng into screen pixels through the map's projection, and tap
 * clicks the view in a row that holds the click listener.
 */
package com.belvitro.hailrecon.views;

import static com.belvitro.hailrecon.Screens.find;
import static com.belvitro.hailrecon.Screens.noteBusyThreads;
import static com.belvitro.hailrecon.Screens.settle;
import static com.belvitro.hailrecon.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendState;

/** Canvassing mode on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvassingModeTest.GeocoderOfTheRun.class)
public class CanvassingModeTest
{
	/**
	 * JUnit makes a new test object for each test, so each test gets its own TestBackend, whose
	 * server state the assertions read.
	 */
	@Rule public TestBackend backend = new TestBackend();

	/** Robolectric's Geocoder, given the run's results. */
	@Implements(Geocoder.class)
	public static class GeocoderOfTheRun
	{
		/**
		 * Static because Robolectric, not the test, creates the shadow instance; setup clears the
		 * list before each test so addresses don't carry over from one test to the next.
		 */
		static List<Address> results = new ArrayList<>();

		/**
		 * The coordinates and max are ignored, so every lookup in a test yields the same
		 * addresses; a copy is returned, so whatever the caller does to it leaves results
		 * unchanged.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max)
			{ return new ArrayList<>(results); }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that teardown can pause, stop and destroy the same activity that setup built.
	 */
	private ActivityController<ReconActivity2> controller;
	private ReconActivity2 activity;
	private ReconMapFragment map;

	@Before
	public void signedInMapNearTheMarkers() throws Exception
	{
		noteBusyThreads();
		// Location and notification permissions are granted before the activity is built.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		// Puts the phone's fix beside the stored viewing position below.
		here(39.1845, -96.5785);
		// Geocoding finds nothing until a test adds an address.
		GeocoderOfTheRun.results.clear();

		backend.signIn("marcus@flinthills.example", "canvass-2026");
		// The stored date, the viewing centre 39.184, -96.579 and zoom 17 open the map over marker
		// 1042, the point the marker-selecting helper taps.
		HailRecon.setString("file_date", "2026-06-14");
		HailRecon.setDouble("viewing_lat", 39.184);
		HailRecon.setDouble("viewing_lon", -96.579);
		HailRecon.setFloat("viewing_zoom", 17f);
		HailRecon.setBoolean("show_recent", false);

		controller = Robolectric.buildActivity(ReconActivity2.class).setup();
		activity = controller.get();
		settle();
		// The tab shows only after the map's work, so the test polls for it instead of asserting
		// straight after settle.
		waitFor(() -> find(screen(), "Canvass") != null);
		// The fragment is read after the wait, once the map has been built.
		map = activity.getReconMapFragment();
	}

	@After
	public void leaveTheMap() throws Exception
	{
		// Controller steps run in lifecycle order: pause, then stop, then destroy.
		controller.pause().stop().destroy();

		// The map's last loads end on the destroyed screen, before the next test starts.
		try { settle(); } catch (RuntimeException ended_on_a_destroyed_screen) { }
	}

	@Test
	public void canvassTabEntersWithTheStatusRowAndBackLeaves() throws Exception
	{
		View tab = find(screen(), "Canvass");
		assertTrue(tab.isShown());
		tap(tab);
		settle();
		// Four selectable status rows mean the panel has been built.
		waitFor(() -> controls().getStatusList().getItemsContainingTag("selectable").size() == 4);

		assertEquals(ReconMapFragment.MapMode.CANVASSING, map.getMapMode());
		// Canvassing switches the map to the hybrid type, shows the panel and hides the
		// map-options button.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMap().getMapType());
		assertTrue(controls().isShown());
		assertNotNull(find(controls(), "Choose a status or tap an existing marker"));
		// Not Home, Not Interested, Contact Made, Lead: the "Canvassing" statuses of CanvassingModeInfo.
		assertEquals(4, controls().getStatusList().getItemsContainingTag("selectable").size());
		assertFalse(activity.getMapOptionsFab().isShown());

		// Back from canvassing returns the map to the default mode without finishing the activity.
		activity.onBackPressed();
		settle();
		assertEquals(ReconMapFragment.MapMode.DEFAULT, map.getMapMode());
		assertFalse(activity.isFinishing());

		// Entered and left by the tab: Back on the plain map leaves the screen.
		tap(find(screen(), "Canvass"));
		settle();
		// A second tap on the tab leaves canvassing, so the mode is default again and the next
		// Back finishes the screen.
		tap(find(screen(), "Canvass"));
		settle();
		assertEquals(ReconMapFragment.MapMode.DEFAULT, map.getMapMode());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quickAddGeocodesTheTapAndSelectsTheNewMarker() throws Exception
	{
		enterCanvassing();
		LatLng house = new LatLng(39.1878, -96.5655);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1800 Fairchild Ave");
		address.setLocality("Manhattan");
		address.setAdminArea("KS");
		address.setPostalCode("66502");
		// The single address that every geocode in this test returns.
		GeocoderOfTheRun.results.add(address);
		// The count from before the taps shows that the first two taps add nothing.
		int markers = backend.server.state().markers().size();

		// No status chosen: nothing happens.
		tapMap(house);
		assertEquals(markers, backend.server.state().markers().size());

		// No known location: nothing happens.
		tap(status(2));
		// Clearing the last GPS fix after choosing status 2 leaves the next tap with no known
		// location.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		tapMap(house);
		assertEquals(markers, backend.server.state().markers().size());

		// With a fix near the house, the tap now creates a marker with status 2 and the geocoded
		// street and zip, placed within 1e-4 of the tapped latitude.
		here(39.1876, -96.5657);
		tapMap(house);
		BackendState.Marker added = backend.server.state().markers().stream().filter(m -> "1800 Fairchild Ave".equals(m.street)).findFirst().get();
		assertEquals(2L, added.statusId);
		assertEquals("66502", added.zip);
		assertEquals(39.1878, added.lat, 1e-4);
		// The new marker becomes both the panel's last marker and the clustering selection, and
		// the expanded panel shows an address line made from street, locality, admin area and
		// postal code.
		assertEquals(added.id, controls().getLastReconMarkerJSON().getLong("ReconMarker_id"));
		assertTrue(controls().isExpanded());
		assertNotNull(find(controls(), "1800 Fairchild Ave Manhattan, KS 66502"));
		assertEquals(added.id, map.getClusteringModule().getClusterItemClickListener().getSelection().getMarkerJSON().getLong("ReconMarker_id"));

		// The server can't be reached: the error message.
		controls().collapse();
		tap(status(2));
		// With the server stopped, the next quick add ends in a dialog rather than a toast.
		backend.server.stop();
		tapMap(new LatLng(39.1890, -96.5640));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(find(dialog.getWindow().getDecorView(), "The chosen location could not be geocoded, please try again."));
	}

	@Test
	public void tappingAHouseShowsItsPanelAndContactCardAndCloseMapTapBackCollapseIt() throws Exception
	{
		enterCanvassing();
		selectHelenMarsh();

		// The panel's name row holds an EditText filled with the marker's contact name.
		assertEquals("Helen Marsh", ((EditText) find(controls().getNameListItem(), EditText.class)).getText().toString());
		assertNotNull(find(controls(), "1412 Laramie St Manhattan, KS 66502"));
		assertTrue(controls().getNotesListItem().isShown());
		// Its status, Lead, is highlighted.
		assertNotNull(find(controls(), "Lead"));
		// Compares background objects: the highlighted status row, 5, has a different drawable
		// from an unselected row, 2.
		assertTrue(status(5).getBackground() != status(2).getBackground());
		CanvassingContactInfoView card = map.getCanvassingModule().getContactInfoView();
		assertTrue(card.isShowing());
		assertNotNull(find(card, "Helen Marsh"));

		// The accessory's close view collapses the panel.
		tap(map.getCanvassingModule().getAccessoryView().getCloseView());
		settle();
		assertFalse(controls().isExpanded());

		selectHelenMarsh();
		tapMap(new LatLng(39.1870, -96.5700));
		// Two taps on open ground leave the panel collapsed without leaving canvassing.
		tapMap(new LatLng(39.1870, -96.5700));
		assertFalse(controls().isExpanded());
		assertEquals(ReconMapFragment.MapMode.CANVASSING, map.getMapMode());

		selectHelenMarsh();
		activity.onBackPressed();
		settle();
		activity.onBackPressed();
		settle();
		assertFalse(controls().isExpanded());
		// After two Backs with a marker selected, the panel is collapsed and canvassing is still
		// on.
		assertEquals(ReconMapFragment.MapMode.CANVASSING, map.getMapMode());

		// With the HUD off, the card stays hidden.
		tap(map.getCanvassingModule().getAccessoryView().getTabView().getOpenHudImageView());
		// The read defaults to true, so this assertion can pass only if the toggle actually stored
		// false.
		assertFalse(HailRecon.getBoolean("show_canvassing_hud", true));
		selectHelenMarsh();
		assertFalse(card.isShowing());
	}

	@Test
	public void savingAVisitSendsStatusAndNoteAndRedrawsTheMarker() throws Exception
	{
		enterCanvassing();
		selectHelenMarsh();
		// Status 3 needs a note, so the first save without one is refused with a toast.
		tap(status(3));
		// The notes row's last clickable view is taken as the save icon.
		View save = saveIcon();

		tap(save);
		assertEquals("A note is required for the selected status", ShadowToast.getTextOfLatestToast());

		((EditText) find(controls().getNotesListItem(), EditText.class)).setText("Has a contractor already.");
		// With the note typed but no fix, the save is refused with a location toast.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		tap(save);
		assertEquals("Couldn't get the location information. Please try again later.", ShadowToast.getTextOfLatestToast());

		// With a fix, the save goes through: server marker 1042 gets status 3 and the note as its
		// latest, and the panel collapses.
		here(39.1841, -96.5791);
		tap(save);
		settle();
		BackendState.Marker helen = backend.server.state().marker(1042);
		assertEquals(3L, helen.statusId);
		assertEquals("Has a contractor already.", helen.notes.get(helen.notes.size() - 1).note);
		assertFalse(controls().isExpanded());
		// The reply, kept as refresh_this_marker, redraws the marker with its new status.
		JSONObject drawn = null;
		// The loop keeps the last match; if 1042 is not among the map's markers, drawn stays null
		// and the next line throws a NullPointerException.
		for (int i = 0; i < map.getReconMarkers().length(); i++)
			if (map.getReconMarkers().getJSONObject(i).getLong("ReconMarker_id") == 1042)
				drawn = map.getReconMarkers().getJSONObject(i);
		assertEquals(3, drawn.getInt("ReconMarkerStatus_id"));

		// The keyboard's Save key saves too; a save that gets no answer keeps the note and says so.
		selectHelenMarsh();
		EditText notes = (EditText) find(controls().getNotesListItem(), EditText.class);
		notes.setText("Back next week.");
		backend.server.stop();
		// onCreateInputConnection fills the EditorInfo with the action id the field declares, and
		// performing that id acts as the keyboard's Save key.
		EditorInfo keyboard = new EditorInfo();
		notes.onCreateInputConnection(keyboard).performEditorAction(keyboard.actionId);
		settle();
		// With the server stopped, the save shows this dialog, leaves the panel open and keeps the
		// typed note.
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The note could not be saved. Please try again."));
		assertTrue(controls().isExpanded());
		assertEquals("Back next week.", notes.getText().toString());
	}

	@Test
	public void moreOpensTheMarkerAndFollowMeAndHudToggle() throws Exception
	{
		enterCanvassing();
		selectHelenMarsh();
		// The more control is the name row's last clickable view; tapping it starts the marker
		// screen for 1042.
		List<View> actions = clickable(controls().getNameListItem(), new ArrayList<>());
		tap(actions.get(actions.size() - 1));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ReconMarkerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1042", started.getStringExtra("ReconMarker_id"));

		CanvassingTabView tab = map.getCanvassingModule().getAccessoryView().getTabView();
		// Follow-me starts on. Each tap toggles it and its stored follow_me_canvassing value,
		// which is read with the opposite default so the check proves the key was written.
		assertTrue(map.isFollowing());
		tap(tab.getFollowMeImageView());
		assertFalse(HailRecon.getBoolean("follow_me_canvassing", true));
		assertFalse(map.isFollowing());
		tap(tab.getFollowMeImageView());
		// Following is checked again only after settle, once the map has taken the change.
		settle();
		assertTrue(map.isFollowing());

		// Two taps turn show_canvassing_hud off and then on; each read uses the default that would
		// make its assertion fail if nothing had been stored.
		tap(tab.getOpenHudImageView());
		assertFalse(HailRecon.getBoolean("show_canvassing_hud", true));
		tap(tab.getOpenHudImageView());
		assertTrue(HailRecon.getBoolean("show_canvassing_hud", false));
	}

	// Helpers

	/** The panel is built again on each map draw. */
	private CanvassingControlView controls()
		{ return map.getCanvassingModule().getAccessoryView().getControlView(); }

	/**
	 * Same entry as the first test: tap the tab, settle, then poll for the four selectable
	 * statuses before checking the mode.
	 */
	private void enterCanvassing() throws Exception
	{
		tap(find(screen(), "Canvass"));
		settle();
		waitFor(() -> controls().getStatusList().getItemsContainingTag("selectable").size() == 4);
		assertEquals(ReconMapFragment.MapMode.CANVASSING, map.getMapMode());
	}

	/**
	 * Taps 39.184, -96.579, the viewing centre stored in setup, and checks that the panel now
	 * holds marker 1042.
	 */
	private void selectHelenMarsh() throws Exception
	{
		tapMap(new LatLng(39.184, -96.579));
		assertEquals(1042, controls().getLastReconMarkerJSON().getLong("ReconMarker_id"));
	}

	/**
	 * Matches the status row by its ReconMarkerStatus_id metadata as a string; get(0) throws if no
	 * row has that id.
	 */
	private View status(long id)
		{ return controls().getStatusList().getItemsContainingMetadata("ReconMarkerStatus_id", "" + id).get(0); }

	/**
	 * The notes row's last clickable view, which the tests use as its save icon.
	 */
	private View saveIcon()
	{
		List<View> actions = clickable(controls().getNotesListItem(), new ArrayList<>());
		return actions.get(actions.size() - 1);
	}

	/**
	 * Collects views with click listeners, depth first in child order, leaving out EditTexts so a
	 * text field never counts as a button; it fills and returns found.
	 */
	private static List<View> clickable(View view, List<View> found)
	{
		if (view.hasOnClickListeners() && !(view instanceof EditText))
			found.add(view);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clickable(((ViewGroup) view).getChildAt(i), found);

		return found;
	}

	/**
	 * Sets a last known GPS fix at the given point, stamped with the current time.
	 */
	private void here(double lat, double lng)
	{
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * The window's root, searched for texts such as the Canvass tab.
	 */
	private View screen()
		{ return activity.getWindow().getDecorView(); }

	/**
	 * Interpolates between the projections of screen points (0,0) and (1000,1000), treating the
	 * projection as linear over that square. For example, with longitude -96.59 at x=0 and -96.57
	 * at x=1000, longitude -96.58 gives x=500; y is worked out the same way from latitudes. A down
	 * and then an up 50 ms later are sent at that pixel.
	 */
	private void tapMap(LatLng at) throws Exception
	{
		Projection projection = map.getMap().getProjection();
		LatLng corner = projection.fromScreenLocation(new Point(0, 0)), far = projection.fromScreenLocation(new Point(1000, 1000));
		Point point = new Point((int) Math.round((at.longitude - corner.longitude) / (far.longitude - corner.longitude) * 1000),
			(int) Math.round((at.latitude - corner.latitude) / (far.latitude - corner.latitude) * 1000));
		long now = SystemClock.uptimeMillis();
		// Touches go to the fragment's root view, which dispatches them down to the map.
		View surface = map.getView();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// settle lets the map's response to the tap finish before the caller checks.
		settle();
	}

	private static void tap(View view)
	{
		// A row takes the tap on its content layout, inside it.
		List<View> inside = clickable(view, new ArrayList<>());

		// Takes the first clickable view inside, in child order, if there is one.
		if (!inside.isEmpty())
			view = inside.get(0);

		// Otherwise climbs to the nearest ancestor with a click listener.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();

		view.performClick();
		// Runs 300 ms of main-looper time so that posted and delayed work from the click happens
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}

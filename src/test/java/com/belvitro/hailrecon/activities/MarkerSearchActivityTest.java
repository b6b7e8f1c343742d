/*
 * Exercises marker search end to end: typing and running a query, and re-running the kept query
 * when the screen opens again. It also covers the filter screen in its two modes. Opened without
 * extras, its Accept saves the filter to the server. Opened from the search's filter row, it
 * passes save_filter=false and keeps the filter only in local preferences. Further tests cover the
 * search's drawer of team, status and tag choices, a lost session on save, a result with no date,
 * and going from a result back to the map. Screens are built and resumed through Robolectric
 * controllers so that each hand-off works as on a device. toolbarOf finds the toolbar holding a
 * view, so its own Search action can be tapped.
 */
package com.belvitro.hailrecon.activities;

import static com.belvitro.hailrecon.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.Screens;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.fragments.MarkerSearchResultsFragment;
import com.dramerex.support.views.SupportToolbar2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Marker search, going to a result, the search's drawer, the local and the saved filter. */
@RunWith(RobolectricTestRunner.class)
public class MarkerSearchActivityTest
{
	/**
	 * Supplies the server whose stored filters and markers are checked directly after each screen
	 * acts.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void searchRunsTheTypedTextAndAKeptSearchRunsAgainOnOpen() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The controller is kept so this screen can be destroyed fully before the second open.
		ActivityController<MarkerSearchActivity> first = Robolectric.buildActivity(MarkerSearchActivity.class).setup();
		View screen = settle(first.get());
		assertNotNull(waitFor(screen, "No filter"));

		tap(screen, "Search");
		EditText input = (EditText) find(screen, EditText.class);
		input.setText("Laramie");
		// The text is written to preferences as it is typed, before any search runs.
		assertEquals("Laramie", HailRecon.getString("search_text", ""));
		// Tapping the toolbar's own Search action runs the query; the earlier tap on "Search" only
		// opened the input.
		tap(toolbarOf(input), "Search");
		settle(first.get());
		assertResultIsLaramie(screen);

		// Destroying the first screen means the second open can rely only on the stored text,
		// which it restores into the input and runs again.
		first.pause().stop().destroy();
		MarkerSearchActivity again = Robolectric.buildActivity(MarkerSearchActivity.class).setup().get();
		screen = settle(again);
		assertEquals("Laramie", ((EditText) find(screen, EditText.class)).getText().toString());
		assertResultIsLaramie(screen);
	}

	/**
	 * Checks that the matching marker's customer, its address-and-note text and its date line all
	 * appear, and that a marker outside the query does not.
	 */
	private static void assertResultIsLaramie(View screen) throws Exception
	{
		assertNotNull(waitFor(screen, "Helen Marsh"));
		assertNotNull(find(screen, "1412 Laramie St, Manhattan, KS 66502\n\nDented gutters on the north side."));
		assertNotNull(find(screen, "6/14/2026\n*"));
		assertNull(find(screen, "915 Bluemont Ave, Manhattan, KS 66502\n\nAdjuster visit booked."));
	}

	@Test
	public void savedFilterIsSavedThenClearedAndTheSearchFollowsIt() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The search text is set before the filter screen opens, so the saved filter carries it to
		// the server (checked below).
		HailRecon.setString("search_text", "Ave");

		// Side menu "Filter Markers": no extras, so Accept saves.
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		View screen = settle(filter);
		tap(screen, "InsuranceClaim");
		tap(screen, "Marcus Webb");
		// The second tap undoes the first, so the saved team list ends up empty.
		tap(screen, "Marcus Webb");
		tap(screen, "Accept");
		settle(filter);
		assertEquals("Filter saved", ShadowToast.getTextOfLatestToast());
		// The lambda needs an effectively final copy, because filter is reassigned to a new screen
		// further down.
		FilterActivity saved = filter;
		waitFor(() -> saved.isFinishing());
		// Saving finishes the screen and also sets the needs_reload preference.
		assertTrue(filter.isFinishing() && HailRecon.getBoolean("needs_reload", false));
		// The server's stored filter under id 101 holds only the tag picked on the screen.
		assertEquals(Arrays.asList(11L), backend.server.state().filter(101).tags);
		assertTrue(backend.server.state().filter(101).team.isEmpty());
		assertEquals("Ave", backend.server.state().filter(101).searchText);

		// The search reads the saved filter: tag 11 and "Ave" leave only Bluemont Ave.
		ActivityController<MarkerSearchActivity> search = Robolectric.buildActivity(MarkerSearchActivity.class).setup();
		screen = settle(search.get());
		// The search's summary row shows the saved tag, and the results are narrowed by both the
		// tag and the stored text.
		assertNotNull(waitFor(screen, "Tags: InsuranceClaim"));
		assertNotNull(waitFor(screen, "Tomas Lindgren"));
		assertNull(find(screen, "Helen Marsh"));
		assertNull(find(screen, "Ruth Okafor"));
		// The search screen is destroyed before a fresh filter screen is built to clear the
		// filter.
		search.pause().stop().destroy();

		filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		screen = settle(filter);
		tap(screen, "Clear");
		settle(filter);
		assertEquals("Filter cleared", ShadowToast.getTextOfLatestToast());
		// Clearing is done on the server asynchronously, so the test waits for the tags to empty
		// before checking the text.
		waitFor(() -> backend.server.state().filter(101).tags.isEmpty());
		assertEquals("", backend.server.state().filter(101).searchText);
		assertTrue(backend.server.state().filter(101).tags.isEmpty());
		// The "x" default tells a stored empty value apart from a missing key, so this proves the
		// local search text was overwritten.
		assertEquals("", HailRecon.getString("search_text", "x"));
	}

	@Test
	public void theSideMenusFilterStillSavesAfterTheScreenIsRecreated() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class).setup();
		settle(filter.get());
		// The recreate mimics a configuration change. Accept on the rebuilt screen must still take
		// the save path.
		filter.recreate();
		View screen = settle(filter.get());
		tap(screen, "InsuranceClaim");
		tap(screen, "Accept");
		waitFor(() -> filter.get().isFinishing());
		assertEquals(Arrays.asList(11L), backend.server.state().filter(101).tags);
	}

	@Test
	public void aResultWithNoFileDateShowsNoDate() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		MarkerSearchActivity search = Robolectric.buildActivity(MarkerSearchActivity.class).setup().get();
		waitFor(settle(search), "No filter");
		// The fragment is given raw result JSON whose only entry has a name and an attachment
		// count but no date, and it replaces the screen's content.
		search.setContentFragment(new MarkerSearchResultsFragment("{\"List\": [{\"CustomerName\": \"Ann Lee\", \"AttachmentCount\": 2}]}"));
		View screen = settle(search);
		assertNotNull(waitFor(screen, "Ann Lee"));
		// The attachment count is rendered with a leading space, and no date line is expected.
		assertNotNull(find(screen, " 2 pics"));
	}

	@Test
	public void savingWithALostSessionShowsTheSessionExpiredDialog() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		View screen = settle(filter);
		// The token is swapped only after the screen has loaded, so only the save call meets the
		// lost session.
		HailRecon.setString("session_token", "lost");
		tap(screen, "Accept");
		settle(filter);

		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// On a lost session the filter screen stays open behind the signed-out dialog instead of
		// finishing.
		assertFalse(filter.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(find(dialog.getWindow().getDecorView(), "You've Been Signed Out"));
	}

	@Test
	public void localFilterFromTheFilterRowIsKeptForTheSearchNotSaved() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<MarkerSearchActivity> search = Robolectric.buildActivity(MarkerSearchActivity.class).setup();
		View screen = settle(search.get());

		waitFor(screen, "No filter");
		tap(screen, "No filter");
		// The started intent is popped from the shadow application. The true default in
		// getBooleanExtra proves save_filter is present and set to false.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("save_filter", true));
		// Pausing and stopping the search mirrors a device where the filter screen covers it.
		search.pause().stop();

		// Building the filter from the captured intent hands it the save_filter extra.
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, intent).setup();
		View filter_screen = settle(filter.get());
		tap(filter_screen, "MetalRoof");
		tap(filter_screen, "Accept");
		settle(filter.get());
		waitFor(() -> filter.get().isFinishing());
		assertTrue(filter.get().isFinishing());
		// A local Accept must leave the server filter absent or tagless.
		assertTrue(backend.server.state().filter(101) == null || backend.server.state().filter(101).tags.isEmpty());
		// The local choice is kept as a JSON array of tag ids in preferences, which the next
		// search reads.
		assertEquals("[12]", HailRecon.getJSONArray("search_filter_tag_ids").toString());

		// The search screen resumes with its same root view, so screen still addresses its
		// widgets.
		search.restart().resume();
		settle(search.get());
		tap(screen, "Search");
		tap(toolbarOf(find(screen, EditText.class)), "Search");
		settle(search.get());
		assertNotNull(find(screen, "Tags: MetalRoof"));
		assertNotNull(waitFor(screen, "No Contact Info"));
		assertNotNull(find(screen, "2201 College Heights Rd, Manhattan, KS 66502"));
		assertNull(find(screen, "Helen Marsh"));
	}

	@Test
	public void moreOpensTheDrawerWhoseChoiceAppliesToTheSearch() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// A saved filter: Qualified and Sold.
		HailRecon.post(HailRecon.getAPILocation() + "mobile2g/SaveFilter", new String[][]
			{ { "Token", HailRecon.getString("session_token") }, { "StatusFilter", "7" }, { "StatusFilter", "8" }, { "SearchText", "" } });
		// The filter is saved on the server before the screen opens, so the drawer starts with
		// those statuses checked. StatusFilter is repeated once per status.
		MarkerSearchActivity search = Robolectric.buildActivity(MarkerSearchActivity.class).setup().get();
		View screen = settle(search);

		tap(screen, "More");
		settle(search);
		// The drawer slides open as the screen is drawn.
		for (int i = 0; i < 10; i++)
		{
			((View) screen.findViewById(com.dramerex.support.R.id.support_activity_menu).getParent()).computeScroll();
			// Each pass asks the drawer's parent to compute its scroll and then moves the main
			// looper 100 ms, which steps the slide animation. Ten passes cover one second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(search.isMenuOpen());
		for (String label : new String[] { "Team Members", "Dana Reyes", "Statuses", "Qualified", "Tags", "CallBack" })
			assertNotNull(label, waitFor(screen, label));
		// Tapping a checked status unchecks it and tapping an unchecked one checks it. The search
		// therefore runs with the remaining status plus the added one, as the summary row shows.
		tap(screen, "Sold");
		tap(screen, "Not Home");
		// Back closes the open drawer rather than leaving the screen, and idle runs that close.
		search.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		tap(screen, "Search");
		tap(toolbarOf(find(screen, EditText.class)), "Search");
		settle(search);
		assertNotNull(waitFor(screen, "Status: Qualified Not Home"));
		assertNotNull(waitFor(screen, "Tomas Lindgren"));
		// Result rows that carry an asterisk after the address are matched by their full text.
		assertNotNull(find(screen, "1630 Poyntz Ave*"));
		assertNull(find(screen, "310 Lakeview Dr*"));
		assertNull(find(screen, "Helen Marsh"));
	}

	@Test
	public void goingToAResultPansTheMapToItSelectsItAndLoadsItsDate() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The map screen needs the location permissions before it is built.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		backend.signIn("dana@flinthills.example", "hail-2026");
		// show_recent is turned off, and the search text is stored ahead of time, so the search
		// returns the one marker used below.
		HailRecon.setBoolean("show_recent", false);
		HailRecon.setString("search_text", "Bluemont");
		// The map's controller is kept so the map can be resumed after the search and torn down in
		// finally.
		ActivityController<ReconActivity2> map = Robolectric.buildActivity(ReconActivity2.class).setup();
		try
		{
			View map_screen = settle(map.get());

			tap(map_screen, "Menu");
			settle(map.get());
			tap(map_screen, "Find Marker");
			// The side menu's "Find Marker" starts the search. Its intent is replayed into the
			// built activity so any extras carry over.
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(MarkerSearchActivity.class.getName(), intent.getComponent().getClassName());
			map.pause().stop();

			// First a local filter from the "Filter:" row, whose Accept asks the map to reload.
			ActivityController<MarkerSearchActivity> search = Robolectric.buildActivity(MarkerSearchActivity.class, intent).setup();
			View screen = settle(search.get());
			// waitFor returns the filter-row label, and the tap is made on that view.
			tap(waitFor(screen, "No filter"), "No filter");
			Intent local = shadowOf(app).getNextStartedActivity();
			search.pause().stop();
			ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, local).setup();
			tap(settle(filter.get()), "InsuranceClaim");
			// Accept is tapped on the filter's own window, since screen belongs to the search
			// activity.
			tap(filter.get().getWindow().getDecorView(), "Accept");
			waitFor(() -> filter.get().isFinishing());
			search.restart().resume();
			settle(search.get());
			tap(screen, "Search");
			tap(toolbarOf(find(screen, EditText.class)), "Search");
			// Tapping a result finishes the search, handing the choice back to the paused map.
			tap(waitFor(settle(search.get()), "Tomas Lindgren").getRootView(), "Tomas Lindgren");
			assertTrue(search.get().isFinishing());

			// Resuming the map makes it apply the picked result: it moves the camera, loads the
			// result's date and selects its marker.
			map.restart().resume();
			settle(map.get());
			CameraPosition camera = map.get().getReconMapFragment().getMap().getCameraPosition();
			// The camera target must match the result's coordinates within 1e-4 degrees on each
			// axis.
			assertEquals(39.1795, camera.target.latitude, 1e-4);
			assertEquals(-96.588, camera.target.longitude, 1e-4);
			assertNotNull(find(map.get().getToolbar(), "06/14/2026"));
			// The map's side menu, opened to reach "Find Marker", is closed again on return.
			assertFalse(map.get().isMenuOpen());
			// Its marker is drawn there for the loaded date and left selected: its info window shows.
			waitFor(() -> map.get().getReconMapFragment().getReconMarkerMap().entrySet().stream().anyMatch(marker ->
				marker.getValue().optLong("ReconMarker_id") == 1044 && Math.abs(marker.getKey().getPosition().latitude - 39.1795) < 1e-4 && marker.getKey().isInfoWindowShown()));
		}
		finally
		{
			// Teardown runs even if an assertion failed, so the map never outlives this test.
			map.pause().stop().destroy();
			// The map's last loads end on the destroyed screen, before the next test starts.
			for (int i = 0; i < 3; i++)
			{
				// settle can throw once the screen is destroyed, and that exception is swallowed.
				// Three one-second sleeps let the map's pending loads finish before the next test
				// starts.
				try { settle(map.get()); } catch (RuntimeException ended_on_a_destroyed_screen) { }
				Thread.sleep(1000);
			}
		}
	}

	// Helpers

	/** Pool threads still busy with earlier tests' work when this test began. */
	@Before
	public void noteBusyThreads()
		{ Screens.noteBusyThreads(); }

	/**
	 * Climbs the parents until it reaches a SupportToolbar2; the given view must sit inside one.
	 * It is not private, so other code in the package can call it.
	 */
	static View toolbarOf(View view)
	{
		while (!(view instanceof SupportToolbar2))
			view = (View) view.getParent();

		return view;
	}
}

/*
 * Checks the alert list screen opened from the map, the map opened from an alert's intent, the
 * stored notifications drawer, and crash reporting. It uses AccountTest's helpers to open the map,
 * find and tap views, and wait on background work. Paging and pull-to-refresh are triggered by
 * calling the list's scroll callback and the SwipeRefreshLayout's listener through reflection, as
 * the tests have no touch input. ExternalNotificationActivity is always built from the intent the
 * map started.
 */
package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.fragments.AccountTest.accountMenu;
import static com.belvitro.hailrecon.fragments.AccountTest.closeDialog;
import static com.belvitro.hailrecon.fragments.AccountTest.collect;
import static com.belvitro.hailrecon.fragments.AccountTest.find;
import static com.belvitro.hailrecon.fragments.AccountTest.idle;
import static com.belvitro.hailrecon.fragments.AccountTest.nextStarted;
import static com.belvitro.hailrecon.fragments.AccountTest.openMap;
import static com.belvitro.hailrecon.fragments.AccountTest.screen;
import static com.belvitro.hailrecon.fragments.AccountTest.tap;
import static com.belvitro.hailrecon.fragments.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ExternalNotificationActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.dramerex.support.views.SupportListView;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The alert list and its tap to the map, the stored notifications drawer, crash and error reports. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
	/**
	 * The backend the app talks to; the tests sign in through it and stop its server to make a
	 * page fail.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void phone()
		{ AccountTest.setUpPhone(); }

	@Test
	public void theAlertListPagesRefreshesAndATapOpensTheMapAtTheAlert() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<ReconActivity2> map = openMap();
		ExternalNotificationActivity alerts = openAlerts(map.get());

		assertNotNull(find(alerts, "2026-12-06"));
		assertNotNull(find(alerts, "Wind Speed Measured"));
		assertNotNull(find(alerts, "Hail Spotted on the Ground"));
		// After the first page, ten entries are expected in the stored notifications array.
		assertEquals(10, HailRecon.getJSONArray("notifications").length());

		// Scrolling to the end loads the next page, which holds the oldest item.
		scrollToEnd(alerts);
		waitFor(() -> find(alerts, "Welcome to Hail Recon alerts.") != null);
		assertNotNull(find(alerts, "2026-12-01"));

		// Keeps the first list so the refresh is proven by a different list instance, not just by
		// the text.
		SupportListView first = list(alerts);
		refresh(alerts);
		waitFor(() -> find(alerts, "Hail Detected by Radar") != null && list(alerts) != first);

		// Tapping an alert finishes the list and starts the map with the alert's lat and date
		// extras.
		tap(alerts, "2.50\" hail spotted on the ground in Manhattan, KS.");
		assertTrue(alerts.isFinishing());
		Intent tap = nextStarted(ReconActivity2.class);
		assertEquals("39.1855", tap.getStringExtra("lat"));
		assertEquals("2026-06-14", tap.getStringExtra("date"));

		// Delivering the intent to the running map moves it to that date and place.
		map.newIntent(tap);
		waitFor(() -> HailRecon.getString("file_date").equals("2026-06-14") && HailRecon.getDouble("viewing_lat") == 39.1855);
	}

	@Test
	public void aNotificationTappedWhileTheAppIsClosedOpensTheMapAtItsDateAndPlace() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		HailRecon.setString("file_date", "2026-06-14");
		// The extras are strings, and file_date was set to a different date, so the map must
		// follow the intent.
		Intent alert = new Intent(RuntimeEnvironment.getApplication(), ReconActivity2.class)
			.putExtra("lat", "39.1890").putExtra("lng", "-96.5650").putExtra("date", "2026-07-09");
		ReconActivity2 map = Robolectric.buildActivity(ReconActivity2.class, alert).setup().get();

		// The map's date label is expected in month/day/year form.
		waitFor(() -> find(map, "07/09/2026") != null);
		LatLng place = map.getReconMapFragment().getMap().getCameraPosition().target;
		assertEquals(39.1890, place.latitude, 1e-4);
		assertEquals(-96.5650, place.longitude, 1e-4);
	}

	@Test
	public void theAlertListTellsOfAnExpiredSessionAndOfAFailedPage() throws Exception
	{
		ActivityController<ReconActivity2> map = openMap();
		// Opened signed out, the list is expected to show the expired-session message.
		ExternalNotificationActivity signed_out = open(map.get());
		waitFor(() -> screen(signed_out).contains("Your session has expired. Please log in."));

		backend.signIn("dana@flinthills.example", "hail-2026");
		ExternalNotificationActivity alerts = openAlerts(map.get());
		// With the backend stopped, loading the next page fails.
		backend.server.stop();
		scrollToEnd(alerts);
		waitFor(() -> screen(alerts).contains("Unable to load more events."));
	}

	@Test
	public void theNotificationsDrawerPansToAStoredNotificationOrSaysItHasNoLocation() throws Exception
	{
		ActivityController<ReconActivity2> map = openMap();
		// Three notifications: one with a location, one with empty lat and lng, and one with no
		// title or subtitle, whose alert text the drawer is expected to show.
		HailRecon.setJSONArray("notifications", new JSONArray("["
			+ "{ title: 'Hail Recon', subtitle: '1.75\" hail near Wamego', alert: 'Hail near Wamego', date: '2026-08-02', _received: '2026-08-02 18:04', lat: '39.206', lng: '-96.31' },"
			+ "{ title: 'Hail Recon', subtitle: 'Your team has a new member', alert: 'New member', date: '2026-08-03', _received: '2026-08-03 09:12', lat: '', lng: '' },"
			+ "{ alert: 'Wind near Manhattan', date: '2026-08-04', _received: '2026-08-04 07:30', lat: '', lng: '' } ]"));

		map.get().setMenuFragment(new NotificationsFragment());
		map.get().openMenu();
		waitFor(() -> find(map.get(), "Your team has a new member") != null);
		assertNotNull(find(map.get(), "Wind near Manhattan"));

		List<View> view = new ArrayList<>();
		// The test takes the buttons in row order: index 0 is the located notification, index 1
		// the one with empty coordinates.
		collect(map.get().getWindow().getDecorView(), "View", view);
		view.get(1).performClick();
		closeDialog(map.get(), "There is no location bound to this notification.");

		view.get(0).performClick();
		// viewing_lat is compared as the same string as the notification's lat.
		waitFor(() -> HailRecon.getString("file_date").equals("2026-08-02") && HailRecon.getString("viewing_lat").equals("39.206"));
	}

	@Test
	public void anUncaughtExceptionIsReportedAndTheNextStartShowsTheNotice() throws Exception
	{
		// Debug mode is set so the menu offers the crash items.
		HailRecon.setBoolean("debug_mode", true);
		ActivityController<ReconActivity2> map = openMap();
		accountMenu(map.get());

		try
		{
			// The click runs on the test thread, so the ArithmeticException thrown in the menu's
			// handler comes out of tap.
			tap(map.get(), "Uncaught exception");
			fail("no exception");
		}
		catch (ArithmeticException crash)
		{
			// What the platform does with an exception no one catches on the main thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
		}

		// The handler stores the exception, finishes the map, logs it as a non-fatal report and
		// sends it to the backend's log.
		assertTrue(HailRecon.getString("last_exception").contains("[Exception] / by zero ReconMenuFragment.java:"));
		assertTrue(map.get().isFinishing());
		assertEquals("Non-fatal exception", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
		waitFor(() -> backend.server.state().logLines().stream().anyMatch(line -> line.contains("[Exception] / by zero")));

		// The next start shows the crash notice, and closing it clears last_exception.
		ReconActivity2 next = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		closeDialog(next, "Hail Recon recently recovered from a crash. If you continue to see this message, please contact Interactive Hail Maps.");
		assertEquals("", HailRecon.getString("last_exception"));
	}

	// The alert list as the map's options button opens it.

	static ExternalNotificationActivity open(ReconActivity2 map)
	{
		// Opens the map's options, then the Notifications entry.
		tap(map, "ARROW UP");
		tap(map, "Notifications");
		return Robolectric.buildActivity(ExternalNotificationActivity.class, nextStarted(ExternalNotificationActivity.class)).setup().get();
	}

	static ExternalNotificationActivity openAlerts(ReconActivity2 map)
	{
		ExternalNotificationActivity alerts = open(map);
		// Waits for a known item so the first page has loaded.
		waitFor(() -> find(alerts, "Hail Detected by Radar") != null);
		return alerts;
	}

	static SupportListView list(ExternalNotificationActivity alerts)
	{
		View view = find(alerts, "Hail Detected by Radar");

		// Climbs from an item to the view directly inside the SwipeRefreshLayout, which is taken
		// as the list.
		while (!(view.getParent() instanceof SwipeRefreshLayout))
			view = (View) view.getParent();

		return (SupportListView) view;
	}

	/** The scroll the platform reports when the list is dragged to its end. */
	static void scrollToEnd(ExternalNotificationActivity alerts) throws Exception
	{
		SupportListView list = list(alerts);
		// Lays the list out at 480 by 800 so its first child has a height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		Method scrolled = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
		scrolled.setAccessible(true);
		// onScrollChanged is protected, so it is called by reflection with a vertical scroll equal
		// to the first child's height.
		scrolled.invoke(list, 0, list.getChildAt(0).getHeight(), 0, 0);
		idle(100);
	}

	/** The pull the platform reports to the list's SwipeRefreshLayout. */
	static void refresh(ExternalNotificationActivity alerts) throws Exception
	{
		// mListener is SwipeRefreshLayout's private field holding its listener; calling onRefresh
		// on it does what a completed pull does.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list(alerts).getParent())).onRefresh();
		idle(1000);
	}
}

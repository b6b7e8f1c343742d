/*
 * Drives the map screen's account flows end to end under Robolectric against the TestBackend rule:
 * sign in, register, sign out, pausing and silencing alerts, the debug menu, reset and exception
 * reports. Each test checks both the preferences the app stores through HailRecon and the state
 * the backend records. Views are found by their text, hint or content description, then tapped or
 * typed into. Because the app works in the background, waitFor and tap poll for up to 20 seconds,
 * idling the main looper between checks. The static field shown holds the last activity searched,
 * so a timeout message can list its texts and the preferences.
 */
package com.belvitro.hailrecon.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.RegisterActivity;
import com.belvitro.hailrecon.activities.SignInActivity;
import com.belvitro.hailrecon.views.ExceptionView;
import com.belvitro.hailrecon.views.ExceptionViewBackup;
import com.gun0912.tedpermission.TedPermissionActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** The account menu, sign in and register. The helpers are shared with the alert and messaging tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	/**
	 * The backend the app talks to; tests read what it recorded through backend.server.state().
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void phone()
		{ setUpPhone(); }

	/**
	 * Static and public so other test classes can grant the same location permissions before
	 * opening the map.
	 */
	public static void setUpPhone()
		{ shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); }

	@Test
	public void signInFromTheMenuClosesTheScreenReloadsTheMapSignedInAndRegistersForPush() throws Exception
	{
		// openMap returns only after the first load, so the signed-out state can be checked here.
		ActivityController<ReconActivity2> map = openMap();
		assertFalse(HailRecon.getBoolean("active", false));

		accountMenu(map.get());
		tap(map.get(), "Sign into Hail Recon");
		// Robolectric does not launch started activities itself, so the screen is built from the
		// intent the menu started.
		SignInActivity sign_in = Robolectric.buildActivity(SignInActivity.class, nextStarted(SignInActivity.class)).setup().get();
		type(sign_in, "Enter e-mail address", "dana@flinthills.example");
		type(sign_in, "Enter password", "hail-2026");
		tap(sign_in, "Sign In");

		// The screen finishes once the sign-in reply arrives. The backend then binds the stored
		// session token to user 101, and the stored password is emptied.
		waitFor(sign_in::isFinishing);
		assertEquals(101L, (long) backend.server.state().session(HailRecon.getString("session_token")).userId);
		assertEquals("", HailRecon.getString("password"));

		// Push registration on a clean sign-in: the permission (granted here), the token stored and sent.
		allowPush(true);
		// Registration follows the permission answer in the background, so the device list is
		// polled rather than read once.
		waitFor(() -> !backend.server.state().devices().isEmpty());
		assertEquals(HailRecon.getString("gcm_device_id"), backend.server.state().devices().get(0).deviceToken);
		assertEquals(101L, (long) backend.server.state().devices().get(0).userId);

		// The map is paused and resumed and is then expected to have reloaded signed in: active
		// set and needs_reload cleared.
		map.pause().resume();
		waitFor(() -> HailRecon.getBoolean("active", false) && !HailRecon.getBoolean("needs_reload", true));
		accountMenu(map.get());
		waitFor(() -> find(map.get(), "Sign out of Hail Recon") != null);
	}

	@Test
	public void signInRepliesGiveTheirMessagesAndForgotPasswordSendsTheReset() throws Exception
	{
		// Sets this account's status in the backend so its later sign-in gets the
		// pending-invitation reply.
		backend.server.state().user("priya@flinthills.example").status = "pendinginvitation";
		openMap();
		// Built without an intent, unlike the menu route in the first test.
		SignInActivity sign_in = Robolectric.buildActivity(SignInActivity.class).setup().get();

		tap(sign_in, "Forgot Password");
		// With the e-mail field empty, Forgot Password only prompts; the backend's first recorded
		// e-mail is therefore the one sent next.
		closeDialog(sign_in, "Please type your e-mail address before tapping Forgot Password.");

		type(sign_in, "Enter e-mail address", "marcus@flinthills.example");
		tap(sign_in, "Forgot Password");
		closeDialog(sign_in, "Please check your e-mail inbox for further instructions on how to reset your password.");
		assertEquals("ForgotPassword to marcus@flinthills.example: Reset your Hail Recon password", backend.server.state().emails().get(0).toString());

		// Done on the password field signs in too.
		type(sign_in, "Enter password", "wrong");
		field(sign_in, "Enter password").onEditorAction(EditorInfo.IME_ACTION_DONE);
		closeDialog(sign_in, "The Email address and Password entered does not match a valid account.");

		type(sign_in, "Enter e-mail address", "glen@flinthills.example");
		type(sign_in, "Enter password", "retired-2025");
		tap(sign_in, "Sign In");
		// An inactive subscription keeps the screen open, and the session is left with no user.
		closeDialog(sign_in, "Your subscription is inactive and needs to be renewed. Please contact Stormline @ (555) 010-0199.");
		assertFalse(sign_in.isFinishing());
		assertNull(backend.server.state().session(HailRecon.getString("session_token")).userId);

		type(sign_in, "Enter e-mail address", "priya@flinthills.example");
		type(sign_in, "Enter password", "roofs-2026");
		tap(sign_in, "Sign In");
		closeDialog(sign_in, "You have a pending invitation to an account - check your email for an invitation from Stormline and follow its instructions.");
		// A pending invitation closes the screen after its dialog.
		assertTrue(sign_in.isFinishing());

		// A second status on the same account, tried on a fresh screen.
		backend.server.state().user("priya@flinthills.example").status = "nomapaccess";
		sign_in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// The e-mail is not typed again, so the new screen must already hold the address used
		// before.
		type(sign_in, "Enter password", "roofs-2026");
		tap(sign_in, "Sign In");
		closeDialog(sign_in, "You've successfully signed in, but you haven't been assigned any maps. Check with your account administrator for map access.");
		assertTrue(sign_in.isFinishing());
		// Without map access the sign-in still succeeds and flags the map for a reload.
		assertTrue(HailRecon.getBoolean("needs_reload", false));
	}

	@Test
	public void registerSendsTheEmail() throws Exception
	{
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup().get();
		// The label must equal the field's hint exactly, so it is kept as the screen shows it.
		type(register, "Enter enter your e-mail address", "new.rep@flinthills.example");
		tap(register, "Register");
		closeDialog(register, "Congratulations! Please check your e-mail inbox to continue the registration process.");
		assertEquals("Register to new.rep@flinthills.example: Welcome to Hail Recon", backend.server.state().emails().get(0).toString());
	}

	@Test
	public void signOutTakesTheNewTokenAndReloadsTheMapSignedOut() throws Exception
	{
		// Signs in through the backend rule before the map opens, so the menu offers sign-out.
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<ReconActivity2> map = openMap();
		String signed_in = HailRecon.getString("session_token");

		accountMenu(map.get());
		tap(map.get(), "Sign out of Hail Recon");

		// Sign-out replaces the session token with a new one and clears active.
		waitFor(() -> !HailRecon.getString("session_token").equals(signed_in) && !HailRecon.getBoolean("active", true));
		// Lets two seconds of wall-clock time pass while waitFor keeps idling the main looper, so
		// the reload can run before the menu state is checked.
		long reloaded = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > reloaded);
		assertFalse(map.get().isMenuOpen());
		// The old token's session is gone from the backend, and the new token's session has no
		// user.
		assertNull(backend.server.state().session(signed_in));
		assertNull(backend.server.state().session(HailRecon.getString("session_token")).userId);
		accountMenu(map.get());
		waitFor(() -> find(map.get(), "Sign into Hail Recon") != null);
	}

	@Test
	public void pauseAndSilenceAlertsStoreTheServersReplies() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<ReconActivity2> map = openMap();
		// Grants the notification permission and answers the request, so push registration can
		// store a device id.
		allowPush(true);
		waitFor(() -> HailRecon.getString("gcm_device_id").length() > 0 && HailRecon.getBoolean("was_active", false));
		String token = HailRecon.getString("session_token");

		accountMenu(map.get());
		tap(map.get(), "Pause Alerts");
		// After the pause reply the stored device_status is expected to be 2, and the backend
		// marks the session paused.
		waitFor(() -> HailRecon.getInt("device_status", 0) == 2);
		assertTrue(backend.server.state().session(token).paused);

		tap(map.get(), "Silence Alerts");
		// The backend flag is checked first, then the stored preference that follows the reply.
		waitFor(() -> backend.server.state().session(token).silenced);
		waitFor(() -> HailRecon.getBoolean("alerts_silenced", false));
	}

	@Test
	public void tenTapsOnAboutEnableDebugModeWithItsOptions() throws Exception
	{
		ActivityController<ReconActivity2> map = openMap();
		accountMenu(map.get());

		// Ten taps on the version row are what turns debug mode on.
		for (int i = 0; i < 10; i++)
			tap(map.get(), "Hail Recon v1.0");

		assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(HailRecon.getBoolean("debug_mode", false));

		// The test push goes to ReconReceiver, which posts it on the channel with a tap to the map.
		tap(map.get(), "Send test push notification");
		NotificationManager notifications = (NotificationManager) map.get().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("hail.recon", posted.getChannelId());
		assertEquals("Sample alert message with a long length. Hopefully this message gets shortened and displays correctly.", posted.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent behind the notification's tap opens the map with the alert's lat and
		// date extras.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(ReconActivity2.class.getName(), tap.getComponent().getClassName());
		assertEquals("27.7018984", tap.getStringExtra("lat"));
		assertEquals("2017-03-16", tap.getStringExtra("date"));

		tap(map.get(), "Caught exception");
		assertNotNull(find(map.get(), "An unexpected error occurred"));
		// A caught exception shows the error dialog and is also reported to the backend. The
		// report begins with the message and the throwing method.
		waitFor(() -> backend.server.state().sessionExceptions().stream().anyMatch(report -> report.startsWith("/ by zero\r\n  run() in ReconMenuFragment.java")));
		// Closes the newest dialog so later searches reach the menu again.
		ShadowDialog.getLatestDialog().dismiss();

		tap(map.get(), "View network requests");
		// The network log is expected to list the POST that carried the exception report.
		assertNotNull(find(map.get(), "POST to http://localhost:18080/mobile2g/SessionException"));
		ShadowDialog.getLatestDialog().dismiss();

		tap(map.get(), "Disable debug mode");
		assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast());
		// The debugging section must disappear from the menu, polled because the change is not
		// immediate.
		waitFor(() -> find(map.get(), "Debugging Options") == null);
	}

	@Test
	public void resetClearsThePreferencesAndRestartsOnTheMap() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ActivityController<ReconActivity2> map = openMap();

		accountMenu(map.get());
		tap(map.get(), "Reset Hail Recon");

		// Reset removes the stored e-mail and session token, finishes the map and schedules an
		// alarm that restarts it.
		assertFalse(HailRecon.getPreferencesAsJSON().has("email_address"));
		assertFalse(HailRecon.getPreferencesAsJSON().has("session_token"));
		assertTrue(map.get().isFinishing());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ReconActivity2.class.getName(), restart.getComponent().getClassName());

		// Starting from the alarm's intent gives a fresh load and a new session with no user.
		Robolectric.buildActivity(ReconActivity2.class, restart).setup();
		waitFor(() -> HailRecon.getString("file_date").length() > 0);
		assertNull(backend.server.state().session(HailRecon.getString("session_token")).userId);
	}

	@Test
	public void anExceptionReportSnipsThePasswordInItsDumpOnly() throws Exception
	{
		// The listener records every key written to the preferences file, so the test can prove
		// that reporting never rewrites the password.
		HailRecon.setString("password", "hail-2026");
		List<String> changed = new ArrayList<>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> changed.add(key);
		Context app = RuntimeEnvironment.getApplication();
		// Registers on the file named package plus _preferences, the file the test expects
		// HailRecon to keep its values in.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);

		// ExceptionView sends on construction, while ExceptionViewBackup sends only on send(); the
		// backend must receive both reports.
		new ExceptionView(app, new Exception("one"));
		new ExceptionViewBackup(app, new Exception("two")).send();
		waitFor(() -> backend.server.state().sessionExceptions().size() == 2);
		// Extra idle time lets any late preference write land before the checks.
		idle(500);
		for (String report : backend.server.state().sessionExceptions())
			assertTrue(report.contains("\"password\": \"*snipped*\""));
		assertFalse(changed.contains("password"));
		assertEquals("hail-2026", HailRecon.getString("password"));
	}

	// Helpers: the map as the launcher opens it, taps, typing, dialogs and waiting on the app's background work.

	public static ActivityController<ReconActivity2> openMap()
	{
		// setup() takes the activity through create, start and resume.
		ActivityController<ReconActivity2> map = Robolectric.buildActivity(ReconActivity2.class).setup();
		// The first load opens the drawer once with the recent hail events.
		waitFor(() -> HailRecon.getString("file_date").length() > 0 && !HailRecon.getBoolean("show_recent", true));
		// One more second lets work posted during the first load run before the test goes on.
		idle(1000);
		return map;
	}

	/** The toolbar's "Recon" action; a tap closes the drawer instead when the map opened it with recent events. */
	public static void accountMenu(ReconActivity2 map)
	{
		// The first tap only closes the drawer, so a second tap is needed to open the menu.
		if (map.isMenuOpen())
			tap(map, "Recon");

		tap(map, "Recon");
		waitFor(() -> find(map, "Account Options") != null);
	}

	/** Answers the notification permission request that push registration starts. */
	public static TedPermissionActivity allowPush(boolean granted)
	{
		if (granted)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

		// Built from the intent that push registration started.
		TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class, nextStarted(TedPermissionActivity.class)).setup().get();

		if (!granted)
			ask.onRequestPermissionsResult(10, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { -1 });

		idle(500);
		return ask;
	}

	public static Intent nextStarted(Class<? extends Activity> type)
	{
		Intent intent;

		// Drains the started-activity queue, so intents for other activities are consumed and
		// dropped, and a later call cannot find them.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
				return intent;

		// fail throws, so the return after it exists only for the method's type.
		fail("not started: " + type.getName());
		return null;
	}

	public static void idle(long ms)
	{
		// Runs every task due within ms on the paused main looper's clock and advances that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static void waitFor(BooleanSupplier condition)
	{
		// Each round advances the looper by 50 ms, checks the condition, then sleeps 20 ms of real
		// time so background threads can progress.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
		{
			idle(50);

			if (condition.getAsBoolean())
				return;

			try { Thread.sleep(20); }
			catch (InterruptedException e) { }
		}

		// screen() adds the last searched activity's texts and the preferences to the failure
		// message.
		fail("timed out" + screen());
	}

	/**
	 * Set by find, tap and screen(Activity); read by screen() when building failure messages.
	 */
	static Activity shown;

	public static String screen(Activity activity)
	{
		shown = activity;
		return screen();
	}

	static String screen()
	{
		StringBuilder texts = new StringBuilder();

		if (shown != null)
			for (View root : roots(shown))
				texts(root, texts);

		// The preferences are appended even when no activity has been searched yet.
		return texts.append(" prefs ").append(HailRecon.getPreferencesAsJSON()).toString();
	}

	static void texts(View view, StringBuilder texts)
	{
		// Text views that aren't shown are still listed, marked hidden.
		if (view instanceof TextView)
			texts.append(view.isShown() ? " | " : " (hidden) ").append(((TextView) view).getText());

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The roots of the activity's window and of the dialogs showing, newest dialog first. */
	public static List<View> roots(Activity activity)
	{
		List<View> roots = new ArrayList<>();

		// Inserting at index 0 reverses getShownDialogs' order, and the activity window goes last,
		// so find and tap prefer dialog views over the screen beneath.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				roots.add(0, dialog.getWindow().getDecorView());

		roots.add(activity.getWindow().getDecorView());
		return roots;
	}

	public static View find(Activity activity, String text)
	{
		shown = activity;
		// A short idle lets pending UI work run before the search.
		idle(10);
		List<View> found = new ArrayList<>();

		for (View root : roots(activity))
			collect(root, text, found);

		// The first match in window order, and depth-first within each window.
		return found.isEmpty() ? null : found.get(0);
	}

	public static void collect(View view, String text, List<View> found)
	{
		// Matches an exact content description, a case-insensitive text or an exact hint. For
		// example, "Close" matches a button reading CLOSE. A null description or hint becomes
		// "null" and matches nothing here.
		if (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && (((TextView) view).getText().toString().equalsIgnoreCase(text) || text.equals(String.valueOf(((TextView) view).getHint()))))
			found.add(view);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, found);
	}

	/** Taps the first view showing the text that something answers (the view or a parent). */
	public static void tap(Activity activity, String text)
	{
		// Retries for up to 20 seconds until a matching view can take the click.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
		{
			List<View> found = new ArrayList<>();

			for (View root : roots(activity))
				collect(root, text, found);

			// First pass: a matching view with its own click listener.
			for (View view : found)
				if (view.hasOnClickListeners())
				{
					view.performClick();
					// The idle lets work posted by the click run before the caller goes on.
					idle(300);
					return;
				}

			// Second pass: climbs from each match through its parents to the first one with a
			// listener, such as a clickable row around a label.
			for (View view : found)
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
					if (v.hasOnClickListeners())
					{
						v.performClick();
						idle(300);
						return;
					}

			idle(50);
			try { Thread.sleep(20); }
			catch (InterruptedException e) { }
		}

		// Sets shown so the failure lists this activity's texts.
		shown = activity;
		fail("nothing to tap: " + text + screen());
	}

	static TextView field(Activity activity, String label)
	{
		waitFor(() -> find(activity, label) != null);
		View view = find(activity, label);

		// The match must be a TextView; a content-description match on another view fails the
		// cast.
		return (TextView) view;
	}

	public static void type(Activity activity, String label, String text)
	{
		// setText replaces the field's whole content.
		field(activity, label).setText(text);
	}

	/** Waits for a dialog with the message, then closes it. */
	public static void closeDialog(Activity activity, String message)
	{
		waitFor(() -> find(activity, message) != null);
		// Dialog windows are searched first, so the dialog's Close button is found before any view
		// on the screen below that reads the same.
		tap(activity, "Close");
	}
}

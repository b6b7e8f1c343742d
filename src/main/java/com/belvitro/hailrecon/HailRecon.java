/*
 * Sets up app-wide services at launch and offers static helpers the rest of the app calls.
 * onCreate sets support-library flags, a theme color, a Picasso singleton and a font, then resets
 * per-launch preference flags for search filters, markers and notifications. Exceptions flow
 * through log, which formats one line with device and user details and sends it to Crashlytics and
 * a remote log endpoint. Every get and post records whether the last response was "401" in the
 * shared signedIn flag. Push registration fetches a Firebase token, stores it as a preference and
 * posts it with device details.
 */
package com.belvitro.hailrecon;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dramerex.support.SupportApplication;
import com.dramerex.support.SupportLibrary;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDevice;
import com.dramerex.support.utilities.SupportInput;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportNetwork;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportToolbar2;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.belvitro.hailrecon.activities.SignInActivity;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HailRecon extends SupportApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		/**
		 * Set Library Settings
		 */
		SupportLibrary.USE_DIVIDERS = true;
		SupportLibrary.NO_NULL_PREFERENCES = true;
		SupportLibrary.USE_APACHE_HTTP_CLIENT = true;

		/**
		 * Set Theme Colors
		 */
		SupportColors.set("orange", 0xFFFD7E30);

		/**
		 * Use Picasso
		 */
		Picasso.Builder builder = new Picasso.Builder(this);
		// The second argument is the OkHttp disk cache size in bytes, so Integer.MAX_VALUE leaves
		// the image cache effectively unbounded.
		builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
		Picasso built = builder.build();
		{
			// Indicators draw colored corner flags showing whether an image came from memory, disk
			// or network, and logging prints each request. Picasso allows its singleton to be set
			// only once and throws IllegalStateException after that.
			built.setIndicatorsEnabled(true);
			built.setLoggingEnabled(true);
			Picasso.setSingletonInstance(built);
		}

		/**
		 * Use Open Sans Font
		 */
		try { useOpenSansFont(); }
		catch (Exception e) { log(e); }

		/**
		 * Filtering
		 */
		setBoolean("search_filter_updated", false);
		// Each launch clears the team, status and tag filters to empty arrays and marks them as
		// not updated.
		setJSONArray("search_filter_team_ids", new JSONArray());
		setJSONArray("search_filter_status_ids", new JSONArray());
		setJSONArray("search_filter_tag_ids", new JSONArray());
		// Set true each launch; whatever reads this flag sees a first run after every restart.
		setBoolean("filter_first_run", true);

		/**
		 * Marker Updated Pics
		 */
		setBoolean("marker.reload.pics", false);


		/**
		 * droppedFromMenu
		 */
		setBoolean("marker.droppedFromMenu", false);

		/**
		 * fromNotification
		 */
		setBoolean("fromNotification", false);

		/**
		 * new location from ReconPic
		 */
		setString("reconpic.newmarker.id", null);
		// The ReconPic marker id and flag are cleared together, so no pending new marker carries
		// over from a previous launch.
		setBoolean("reconpic.newmarker", false);

		// The last ReconPic address is also reset to null on each launch.
		setString("reconpic.currentAddress", null);
	}

	/**
	 * @return {@code true} if the local user has a valid session object
	 */
	public static boolean isSessionActive()
	{
		// Both stored credentials must be non-null and the "active" flag true; if any one is
		// missing the session counts as inactive.
		return
		getString("aws_key", null) != null &&
		getString("aws_secret", null) != null &&
		getBoolean("active", false);
	}
	
	@Override
	public void onUncaughtException(Exception exception)
	{
		// log returns the formatted line, which is stored under "last_exception" before the
		// process is forced to quit.
		setString("last_exception", log(exception));
		forceQuit();
	}
	
	public static void restart(Context context, int delay)
	{
		// The delay is in milliseconds; a zero delay becomes 1 ms, so the alarm time is after the
		// current time.
		if (delay == 0)
			delay = 1;
		
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The intent reopens the app's launcher activity; FLAG_IMMUTABLE is required for
		// PendingIntents from Android 12 on.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC is a non-wakeup alarm, so if the device is asleep the relaunch happens on its
			// next wake.
			manager.set(AlarmManager.RTC,
					System.currentTimeMillis() + delay, pendingIntent);
		
		// The process sleeps two seconds, then exits with status 2, and the alarm relaunches the
		// app.
		try { Thread.sleep(2000); }
		catch (Exception exception)
			{ }
			
		System.exit(2);
	}

	public static String log(Exception exception)
	{
		/**
		 * Construct the string we'll be logging
		 */
		String exception_log_line = getFullLogLine(getExceptionLogLine(exception));

		/**
		 * Send the exception to logs
		 */
		sendToFirebase(exception);
		// The exception goes to Crashlytics both as a non-fatal report and as a text breadcrumb,
		// and the same line is posted asynchronously.
		sendToFirebase(exception_log_line);
		sendToLogentries(exception_log_line);

		return exception_log_line;
	}

	public static String getExceptionLogLine(Exception exception)
	{
		// Example: message "boom" with frames Foo.java:10 and Bar.java:20 gives "[Exception] boom
		// Foo.java:10 > Bar.java:20 > ...". A null message prints as "null".
		String line = String.format("[Exception] %s", exception.getMessage());

		for (StackTraceElement stack : exception.getStackTrace())
			line += String.format(" %s:%s >", stack.getFileName(), stack.getLineNumber());

		return line + " ...";
	}

	public static String getFullLogLine(String exception_log_line)
	{
		// An empty stored email is reported as "Unauthenticated user".
		String user = getString("email_address", "");

		if (user.length() <= 0)
			user = "Unauthenticated user";

		// Fields in order: product name, an always-empty uid, Android version, API level, app
		// name, version name, version code, user, then the exception line.
		return
		String.format
			("%s: uid %s: Android %s (API %s): %s v%s (%s): %s: %s",
			 getDeviceProductName(), "", getAndroidVersion(), getAPILevel(),
			 getApplicationName(), getApplicationVersionName(), getApplicationVersionCode(), user, exception_log_line);
	}

	public static void sendToFirebase(Exception exception)
		{ Crashlytics.logException(exception); }

	public static void sendToFirebase(String line)
		{ Crashlytics.log(line); }

	public static void sendToLogentries(final String line)
	{
		new AsyncTask<String, Void, Void>()
		{
			@Override
			public Void doInBackground(String... strings)
			{
				// The post runs on the thread pool so it never blocks the caller; its response is
				// ignored.
				SupportNetwork.post("https://webhook.logentries.com/noformat/logs/YOUR_LOG_TOKEN", line, "application/json");
				return null;
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void registerForPushNotifications()
	{
		// Android 13 and later require the POST_NOTIFICATIONS runtime permission, so the token is
		// fetched only after it is granted; a denial does nothing further.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			var permissionListener = new PermissionListener()
			{
				@Override
				public void onPermissionGranted()
				{
					FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
						if (!task.isSuccessful())
						{
							Log.w("fcm", "getToken failed", task.getException());
							return;
						}

						var token = task.getResult();

						Log.d("fcm", token);

						HailRecon.setString("gcm_device_id", token);
						HailRecon.sendDeviceInfo();
					});
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions)
				{

				}
			};

			TedPermission
				.create()
				.setPermissionListener(permissionListener)
				.setDeniedMessage("You need notification permission")
				.setPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
				.check();

			return;
		}

		// Older versions fetch the token directly. On failure a warning is logged and nothing is
		// stored; on success the token is saved as "gcm_device_id" and sent to the server.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (!task.isSuccessful())
			{
				Log.w("fcm", "getToken failed", task.getException());
				return;
			}

			var token = task.getResult();

			Log.d("fcm", token);

			HailRecon.setString("gcm_device_id", token);
			HailRecon.sendDeviceInfo();
		});
	}

	public static void sendDeviceInfo()
	{
		new AsyncTask<String, Void, Void>()
		{
			@Override
			public Void doInBackground(String... strings)
			{
				/**
				 * Attempt to update this device's push notification token
				 */
				try
				{
					// Sends a form-encoded request. A failure in getPackageInfo or in the post is
					// caught and only logged at debug level.
					HailRecon.post(getAPILocation() + "mobile2g/UserDevice", new String[][] 
					{
						{ "VisitorToken", getString("visitor_token", "") },
						{ "Token", getString("session_token", "") },
						{ "HailReconVersion", getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName },
						{ "OS", "Android" },
						{ "DeviceType", Build.MODEL + " " + Build.PRODUCT },
						{ "OSVersion", Build.VERSION.RELEASE },
						{ "DeviceToken", getString("gcm_device_id", "") },
					});
				}
				catch (Exception exception)
					{ Log.d("UserDevice", "unable to update"); }
					
				return null;
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static String getDeviceInfo()
		{ return Build.MODEL + " " + Build.PRODUCT + " running " + Build.VERSION.RELEASE; }


	/**
	 * Starts true and is overwritten by every get and post, so it reflects only the most recent
	 * response.
	 */
	private static boolean signedIn = true;

	public static String getAPILocation()
		{ return HailRecon.getInstance().getString(R.string.hailReconApiLocation); }

	public static boolean stillSignedIn()
		{ return signedIn; }

	public static String get(String url)
	{
		String response = SupportNetwork.get(url);

		// The whole response must equal "401"; any other response, including an empty or error
		// one, marks the user as signed in.
		if ("401".equals(response))
		{
			signedIn = false;
		}
		else
		{
			signedIn = true;
		}

		return response;
	}

	public static String post(String url, String body, String mime_type)
	{
		String response = SupportNetwork.post(url, body, mime_type);

		if ("401".equals(response))
		{
			signedIn = false;
		}
		else
		{
			signedIn = true;
		}

		return response;
	}

	public static String post(String url, JSONObject data_object)
		{ return post(url, data_object.toString(), "application/json"); }

	public static String post(String url, String[][] encoded)
		{ return post(url, SupportNetwork.encode(encoded), "application/x-www-form-urlencoded"); }

	/**
	 * The list is copied into a String[][] so it can use the same form encoding as the array
	 * overload.
	 */
	public static String post(String url, List<String[]> options)
		{ return post(url, SupportNetwork.encode(options.toArray(new String[options.size()][])), "application/x-www-form-urlencoded"); }

	public void showSessionExpiredDialog(Context context)
	{
		// Cancel only closes the dialog; "Sign in" opens SignInActivity. There is no input field
		// and the dialog is not forced.
		showDialog(com.dramerex.support.R.drawable.ic_error, "You've Been Signed Out", "Hail Recon was unable to retrieve data because your session is inactive.  Sign in and try again.", "Cancel", null, "Sign in", new Runnable() { @Override public void run() { startActivity(SignInActivity.class); } }, false, false, context);
	}

	public void showDialog(final int icon, final String title, final String message, final String negative_answer, final Runnable negative_action, final String positive_answer,  final Runnable positive_action, final boolean allow_input, final boolean force, final Context context)
	{
		// The screen center is recorded as the last touch point before the dialog is built.
		SupportInput.setLastTouchX(SupportDevice.screenWidth() / 2);
		SupportInput.setLastTouchY(SupportDevice.screenHeight() / 2);

		// Without a current activity the method returns and no dialog is shown.
		if (currentActivity == null)
		{
			return;
		}

		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one; the dialog is built 500 ms later.
		new Handler().postDelayed(new Runnable()
		{
			// Assigned only after showAsMenu returns; the button actions read it when clicked, by
			// which time it is set.
			Dialog dialog;
			SupportToolbar2 toolbar = new SupportToolbar2(context);

			@Override
			public void run()
			{
				SupportListView list = new SupportListView(context);

				if (title != null && title.length() > 0)
				{
					final SupportToolbar2 title_toolbar = new SupportToolbar2(context);
						title_toolbar.setTitle(title);
						// A spare SupportToolbar2 provides the default background color for the
						// title bar.
						title_toolbar.setColor(toolbar.getBackgroundColor());

					if (icon != 0)
					{
						title_toolbar.setNavigationButton(icon, null);
					}

					list.addOther(title_toolbar);
				}

				if (allow_input)
				{
					// "_input" is cleared and bound to the item, so typed text is stored under
					// that preference for the actions to read.
					SupportApplication.setString("_input", "");
					list.add(new SupportListItemView(context).setStringPreference("_input").setSubtitle(message).setWidth(SupportMath.inches(2)));
				}
				else
				{
					list.add(new SupportListItemView(context).setSubtitle(message, 16).setWidth(SupportMath.inches(2)));
				}

				final SupportListItemView buttons = new SupportListItemView(currentActivity);
					buttons.removeVerticalDivider();

					if (negative_answer != null && negative_answer.length() > 0)
					{
						buttons.addChoice(negative_answer, new Runnable()
						{
							@Override
							public void run()
							{
								if (negative_action != null)
								{
									negative_action.run();
								}
								
								dialog.dismiss();
							}
						});
					}

					// Without a positive label, a "Close" button stands in and still runs
					// positive_action before dismissing.
					if (positive_answer != null && positive_answer.length() > 0)
					{
						buttons.addChoice(positive_answer, SupportTheme.get(getApplicationContext()).getAccent(), new Runnable()
						{
							@Override
							public void run()
							{
								if (positive_action != null)
								{
									positive_action.run();
								}
								
								dialog.dismiss();
							}
						});
					}
					else
					{
						buttons.addChoice("Close", new Runnable()
						{
							@Override
							public void run()
							{
								if (positive_action != null)
								{
									positive_action.run();
								}
								
								dialog.dismiss();
							}
						});
					}

				list.add(buttons);

				// The result is null-checked below before a dismiss listener is attached.
				dialog = list.showAsMenu(!force);

				// Without a negative button, the negative action runs when the dialog is dismissed
				if ((negative_answer == null || negative_answer.length() <= 0) && negative_action != null && dialog != null)
				{
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { negative_action.run(); } });
				}
			}
		}, 500);
	}
}

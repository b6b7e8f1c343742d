package com.dramerex.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Base Application of the library: keeps the singleton, the foreground activity, the preferences
 * and the library log.
 *
 * Preferences are all kept as strings in one SharedPreferences, because callers write a key with
 * one type and read it back with another (setDouble then getString or getFloat, setLong then
 * getDouble). Each typed getter parses the string and falls back to its default.
 */
public class SupportApplication extends Application
{
	/**
	 * Set in onCreate. Every static helper that reaches the application through getInstance()
	 * needs onCreate to have run.
	 */
	private static SupportApplication instance;

	/**
	 *	The activity in front, or null before the first one is created
	 */

	public static Activity currentActivity;

	/**
	 * Shared by all threads. Every append, trim and read holds its lock.
	 */
	private static final StringBuilder log_buffer = new StringBuilder();

	/**
	 *	The log keeps only this many characters, the oldest are dropped first
	 */

	private static final int LOG_LIMIT = 256 * 1024;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, so code run by the later steps can already use getInstance().
		instance = this;
		currentActivity = null;

		/**
		 * Named colors read through SupportColors.get; the app may overwrite any of them
		 */
		SupportColors.set("white", 0xFFFFFFFF);
		SupportColors.set("black", 0xFF000000);
		SupportColors.set("material dark", 0xFF212121);
		// Both spellings map to the same colour, so either name can be looked up.
		SupportColors.set("grey", 0xFF9E9E9E);
		SupportColors.set("gray", 0xFF9E9E9E);
		SupportColors.set("green", 0xFF4CAF50);
		SupportColors.set("red", 0xFFF44336);
		SupportColors.set("blue", 0xFF2196F3);
		SupportColors.set("orange", 0xFFFF9800);

		/**
		 * Any throwable that reaches the top of a thread goes to onUncaughtException
		 */
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable throwable)
			{
				// A Throwable that is not an Exception, such as an Error, is wrapped as the cause
				// of a new Exception, so the handler always gets one type.
				onUncaughtException(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
			}
		});

		/**
		 * Track the activity in front. It is kept until that activity is destroyed, so that a
		 * dialog or a startActivity issued between one pause and the next resume still has one.
		 */
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle state) { currentActivity = activity; }

			@Override
			public void onActivityStarted(Activity activity) { }

			@Override
			public void onActivityResumed(Activity activity) { currentActivity = activity; }

			@Override
			public void onActivityPaused(Activity activity) { }

			@Override
			public void onActivityStopped(Activity activity) { }

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

			@Override
			public void onActivityDestroyed(Activity activity)
			{
				// Cleared only when the tracked activity itself is destroyed. Destroying another
				// activity leaves the front one in place.
				if (currentActivity == activity)
					currentActivity = null;
			}
		});
	}

	public static SupportApplication getInstance()
	{
		return instance;
	}

	/**
	 * Called with every exception no thread caught. The default logs it and quits.
	 */
	public void onUncaughtException(Exception exception)
	{
		// The buffer lives in memory only, so this line is lost with the process. Logcat keeps its
		// copy.
		log("Uncaught " + Log.getStackTraceString(exception));
		forceQuit();
	}

	/**
	 * Finishes the activity in front and ends the process.
	 */
	public static void forceQuit()
	{
		// Any exception from finish() is ignored, so killProcess is always reached.
		try
		{
			if (currentActivity != null)
				currentActivity.finish();
		}
		catch (Exception e) { }

		// On a device this ends the process at once. Under Robolectric it does nothing, so a test
		// JVM is not ended by a crash in a background thread.
		Process.killProcess(Process.myPid());
	}

	/**
	 * Starts activity_class a moment after this process ends.
	 */
	public static void forceRestart(Class<? extends Activity> activity_class)
	{
		Context context = getInstance();

		Intent intent = new Intent(context, activity_class);
			// NEW_TASK is needed to start from the application context. CLEAR_TASK leaves the
			// started activity alone in its task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// FLAG_CANCEL_CURRENT drops an earlier pending restart for the same intent, so repeated
		// calls leave one alarm. FLAG_IMMUTABLE is required on newer Android releases.
		PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The alarm must be set before forceQuit, because nothing in this process runs after
			// killProcess. RTC fires the alarm 100 ms from now without waking the device.
			manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending_intent);

		forceQuit();
	}

	/**
	 * Starts activity_class from the activity in front, or from the application in a new task when
	 * there is none.
	 */
	public static void startActivity(Class<? extends Activity> activity_class)
	{
		startActivity(activity_class, null);
	}

	public static void startActivity(Class<? extends Activity> activity_class, Bundle extras)
	{
		Context context = currentActivity != null ? currentActivity : getInstance();

		Intent intent = new Intent(context, activity_class);

		if (extras != null)
			intent.putExtras(extras);

		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		if (context instanceof Activity == false)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	public static void hideKeyboard(Activity activity)
	{
		if (activity == null)
			return;

		View focus = activity.getCurrentFocus();
		// With no focused view, the decor view's token is used, so the keyboard can still be
		// hidden.
		IBinder token = focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();

		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// A window not yet attached has no token, and then nothing is done.
		if (manager != null && token != null)
			manager.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * Makes Open Sans (assets/fonts/OpenSans-Regular.ttf and OpenSans-Bold.ttf) the default font of
	 * every view that names no other. Throws when the font files can't be read.
	 */
	public void useOpenSansFont() throws Exception
	{
		// Both fonts load before any field changes, so a missing file throws with every font left
		// as it was.
		Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

		// Replaces the public static Typeface fields that views read when no other font is set.
		replaceTypeface("DEFAULT", regular);
		replaceTypeface("SANS_SERIF", regular);
		replaceTypeface("DEFAULT_BOLD", bold);

		// Views without a typeface look "sans-serif" up in the system font map.
		try
		{
			Field field = Typeface.class.getDeclaredField("sSystemFontMap");
				field.setAccessible(true);

			@SuppressWarnings("unchecked")
			Map<String, Typeface> map = (Map<String, Typeface>) field.get(null);

			// A missing field or map is ignored. The static fields replaced above still apply.
			if (map != null)
				map.put("sans-serif", regular);
		}
		catch (Exception e) { }
	}

	/**
	 * The runtime may refuse to change a final field; the font then stays as it was for that name.
	 */
	private static void replaceTypeface(String name, Typeface typeface)
	{
		try
		{
			Field field = Typeface.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, typeface);
		}
		catch (Exception e) { }
	}

	/* Device and application information.
	 */

	public static String getDeviceProductName()
	{
		return Build.PRODUCT;
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	public static String getAndroidVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getAPILevel()
	{
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getApplicationName()
	{
		// loadLabel returns a CharSequence, and String.valueOf turns it into a String.
		return String.valueOf(getInstance().getApplicationInfo().loadLabel(getInstance().getPackageManager()));
	}

	public static String getApplicationPackageName()
	{
		return getInstance().getPackageName();
	}

	public static String getApplicationVersionName()
	{
		try
		{
			// versionName may be null, and String.valueOf then returns the text "null", not "".
			return String.valueOf(getPackageInfo().versionName);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getApplicationVersionCode()
	{
		try
		{
			PackageInfo info = getPackageInfo();
			// getLongVersionCode exists from API 28. Below that, the int versionCode is the whole
			// code.
			return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static PackageInfo getPackageInfo() throws Exception
	{
		return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
	}

	/* Network and log.
	 */

	/**
	 * Form-encoded POST of the pairs. HailRecon.post(String, String[][]) hides this one.
	 */
	public static String post(String url, String[]... pairs)
	{
		return SupportNetwork.post(url, SupportNetwork.encode(pairs), "application/x-www-form-urlencoded");
	}

	/**
	 * Adds a timestamped line to the library log and to logcat.
	 */
	public static void log(String line)
	{
		// A new SimpleDateFormat on each call, since one instance must not be shared between
		// threads. It is formatted outside the lock.
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());

		synchronized (log_buffer)
		{
			log_buffer.append(stamp).append(' ').append(line).append('\n');

			// Trims from the front. For example, 262,150 characters against the 262,144 limit
			// drops the oldest 6, so the oldest remaining line may start partway.
			if (log_buffer.length() > LOG_LIMIT)
				log_buffer.delete(0, log_buffer.length() - LOG_LIMIT);
		}

		// String.valueOf makes a null line print as "null" in logcat.
		Log.i("SupportApplication", String.valueOf(line));
	}

	/**
	 * @return every line logged since the process started
	 */
	public static String getLogUTF8()
	{
		synchronized (log_buffer)
		{
			// Returns a copy taken under the lock, so later appends do not change it.
			return log_buffer.toString();
		}
	}

	/* Preferences, all kept as strings.
	 */

	private static SharedPreferences getPreferences()
	{
		// Uses the same file name as Android's default preferences (package name plus
		// "_preferences"), so preference screens share these values.
		return getInstance().getSharedPreferences(getInstance().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The stored string, or null when the key is absent.
	 */
	private static String getStored(String key)
	{
		return getPreferences().getString(key, null);
	}

	/**
	 * A getter with a default stores that default when the key is absent, so that the first read
	 * fixes the value later reads (and the preference views) see. An empty string is not stored:
	 * it would hide the real default of a later read.
	 */
	private static void storeDefault(String key, String value)
	{
		if (value != null && value.length() > 0)
			getPreferences().edit().putString(key, value).apply();
	}

	public static String getString(String key)
	{
		String value = getStored(key);

		// With NO_NULL_PREFERENCES, an absent key reads as "". Unlike the getters with a default,
		// this one stores nothing.
		if (value == null && SupportLibrary.NO_NULL_PREFERENCES)
			return "";

		return value;
	}

	public static String getString(String key, String default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			storeDefault(key, default_value);
			return default_value;
		}

		return value;
	}

	/**
	 * A null value removes the key.
	 */
	public static void setString(String key, String value)
	{
		if (value == null)
			getPreferences().edit().remove(key).apply();
		else
			getPreferences().edit().putString(key, value).apply();
	}

	public static Boolean getBoolean(String key)
	{
		String value = getStored(key);

		if (value == null)
			return SupportLibrary.NO_NULL_PREFERENCES ? Boolean.FALSE : null;

		// Only "true" (any case, after trimming) reads true. Any other stored text reads false.
		return "true".equalsIgnoreCase(value.trim());
	}

	public static boolean getBoolean(String key, boolean default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			storeDefault(key, String.valueOf(default_value));
			return default_value;
		}

		value = value.trim();

		if ("true".equalsIgnoreCase(value))
			return true;

		if ("false".equalsIgnoreCase(value))
			return false;

		// Text that is neither true nor false gives the default, which is not written over the
		// stored text.
		return default_value;
	}

	public static void setBoolean(String key, boolean value)
	{
		setString(key, String.valueOf(value));
	}

	public static int getInt(String key, int default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			storeDefault(key, String.valueOf(default_value));
			return default_value;
		}

		// Falls back to a double parse, so "3.7" written by setDouble reads as 3 and "1e3" as
		// 1000. Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		try { return Integer.parseInt(value.trim()); }
		catch (Exception e) { }

		try { return (int) Double.parseDouble(value.trim()); }
		catch (Exception e) { return default_value; }
	}

	public static void setInt(String key, int value)
	{
		setString(key, String.valueOf(value));
	}

	public static long getLong(String key, long default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			storeDefault(key, String.valueOf(default_value));
			return default_value;
		}

		// Long.parseLong rejects "2.0", which then goes through the double parse as 2. Values
		// beyond long range clamp.
		try { return Long.parseLong(value.trim()); }
		catch (Exception e) { }

		try { return (long) Double.parseDouble(value.trim()); }
		catch (Exception e) { return default_value; }
	}

	public static void setLong(String key, long value)
	{
		setString(key, String.valueOf(value));
	}

	public static float getFloat(String key, float default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			storeDefault(key, String.valueOf(default_value));
			return default_value;
		}

		// Integer text parses too, so values from setInt and setLong read back, though large longs
		// lose precision as a float.
		try { return Float.parseFloat(value.trim()); }
		catch (Exception e) { return default_value; }
	}

	public static void setFloat(String key, float value)
	{
		setString(key, String.valueOf(value));
	}

	public static Double getDouble(String key)
	{
		String value = getStored(key);

		// For an absent key, value is null and trim() throws. The catch gives the same result as
		// for unparsable text.
		try { return Double.parseDouble(value.trim()); }
		catch (Exception e) { return SupportLibrary.NO_NULL_PREFERENCES ? Double.valueOf(0d) : null; }
	}

	public static Double getDouble(String key, Double default_value)
	{
		String value = getStored(key);

		if (value == null)
		{
			// A null default is returned without anything being stored.
			if (default_value != null)
				storeDefault(key, String.valueOf(default_value));

			return default_value;
		}

		// Text written by String.valueOf(Double), including "NaN" and "Infinity", parses back to
		// the same value.
		try { return Double.parseDouble(value.trim()); }
		catch (Exception e) { return default_value; }
	}

	/**
	 * A null value removes the key.
	 */
	public static void setDouble(String key, Double value)
	{
		setString(key, value == null ? null : String.valueOf(value));
	}

	/**
	 * The stored array; when it is absent or no JSON array, an empty one (or null when
	 * NO_NULL_PREFERENCES is off).
	 */
	public static JSONArray getJSONArray(String key)
	{
		try
		{
			return new JSONArray(getStored(key));
		}
		catch (Exception e)
		{
			return SupportLibrary.NO_NULL_PREFERENCES ? new JSONArray() : null;
		}
	}

	public static void setJSONArray(String key, JSONArray value)
	{
		setString(key, value == null ? null : value.toString());
	}

	public static JSONObject getJSONObject(String key)
	{
		try
		{
			return new JSONObject(getStored(key));
		}
		catch (Exception e)
		{
			return SupportLibrary.NO_NULL_PREFERENCES ? new JSONObject() : null;
		}
	}

	public static void setJSONObject(String key, JSONObject value)
	{
		setString(key, value == null ? null : value.toString());
	}

	/**
	 * @return every preference, each as its stored string
	 */
	public static JSONObject getPreferencesAsJSON()
	{
		JSONObject result = new JSONObject();

		try
		{
			// Values written through other SharedPreferences calls, such as an int or a Set, come
			// out as their toString text.
			for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet())
				result.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		catch (Exception e) { }

		return result;
	}

	/**
	 * Replaces every preference by the keys of preferences, written at once (a restart may follow).
	 */
	public static void setPreferencesFromJSON(JSONObject preferences) throws Exception
	{
		SharedPreferences.Editor editor = getPreferences().edit();
			// clear() applies before the puts of the same commit, so keys missing from the JSON
			// are removed and the given ones kept.
			editor.clear();

		Iterator<String> keys = preferences.keys();

		while (keys.hasNext())
		{
			String key = keys.next();
			// Every value is stored as a string, as the getters expect. Nested JSON becomes its
			// JSON text.
			editor.putString(key, String.valueOf(preferences.get(key)));
		}

		// commit() writes synchronously, unlike the apply() calls elsewhere, so the values are
		// saved before a restart ends the process.
		editor.commit();
	}
}

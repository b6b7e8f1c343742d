// Stand-in for the phone (not part of the app): it starts the backend stand-in, then starts the app
// in Robolectric as a phone's launcher does (the MAIN/LAUNCHER activity that the package manager
// resolves from the manifest), with the device's last known location taken from -Dlocation=lat,lng
// and the location permissions granted when the app asks for them, as a user tapping "Allow" would.
// It lets the app run while the stand-in answers, then prints the texts on the screen and writes a
// screenshot to target/start.png. Run it with the README's Start command.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStart
{
	private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

	@Test
	public void start() throws Exception
	{
		BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT);

		try
		{
			/* The process start: the manifest's content providers (Robolectric has made the Application). */
			Application application = RuntimeEnvironment.getApplication();
			// On a phone, providers are created before Application.onCreate; here Robolectric has
			// already run it, so they come after.
			for (ProviderInfo provider : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers)
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			setLocation(application, System.getProperty("location", "39.0997,-94.5786"));

			/* The launcher: the activity the package manager resolves for MAIN/LAUNCHER in this package. */
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
			List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(launcher, 0);
			if (found.isEmpty())
				throw new IllegalStateException("The manifest names no launcher activity");
			String name = found.get(0).activityInfo.name;
			launcher.setClassName(application.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();

			run(activity, Long.getLong("seconds", 20) * 1000);

			System.out.println("---- Screen: " + name + " ----");
			List<String> texts = new ArrayList<>();
			texts(activity.getWindow().getDecorView(), texts);
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog.isShowing())
				{
					texts.add("[dialog]");
					texts(dialog.getWindow().getDecorView(), texts);
				}
			}
			Toast toast = ShadowToast.getLatestToast();
			if (toast != null)
				texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
			for (String text : texts)
				System.out.println(text);
			System.out.println("---- Screenshot: " + screenshot(activity, new File("target/start.png")).getAbsolutePath() + " ----");
		}
		finally
		{
			server.stop();
		}
	}

	/** The device's fix, as the GPS and network providers last reported it. */
	private static void setLocation(Application application, String setting)
	{
		String[] parts = setting.split(",");
		LocationManager manager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);

		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location location = new Location(provider);
			location.setLatitude(Double.parseDouble(parts[0].trim()));
			location.setLongitude(Double.parseDouble(parts[1].trim()));
			location.setAccuracy(10f);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, location);
		}
	}

	/**
	 * Lets the app run with the clock moving as on a phone: the main looper runs its due work while
	 * the background tasks do theirs and the screen draws its frames. It stops once all has been quiet
	 * for two seconds, or at the limit.
	 */
	private static void run(Activity activity, long limit) throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		View decor = activity.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		long quiet = 0;

		for (long spent = 0; spent < limit && quiet < 2000; spent += 50)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			/* The screen's frame: drawing runs what animates as it draws (a drawer sliding open). */
			decor.draw(frame);

			/* The permission controller asks; the user allows the location permissions. */
			ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
			if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction()))
			{
				String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
				// Only a request for location permissions alone is answered; any other request
				// stays open, where a phone would show its dialog.
				if (Arrays.asList(LOCATION).containsAll(Arrays.asList(names)))
				{
					shadowOf(activity).getNextStartedActivityForResult();
					shadowOf(activity.getApplication()).grantPermissions(names);
					int[] results = new int[names.length];
					Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
					shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
				}
			}

			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 50;
		}
	}

	private static void texts(View view, List<String> texts)
	{
		if (!view.isShown())
			return;

		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		else if (view.getContentDescription() != null && view.getContentDescription().length() > 0)
			texts.add("(" + view.getContentDescription() + ")");

		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The activity's window with its shown dialogs drawn over it, centred, on a dimmed screen. */
	private static File screenshot(Activity activity, File file) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);

		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			View window = dialog.getWindow().getDecorView();
			if (!dialog.isShowing() || window.getWidth() == 0)
				continue;
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}

		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
			{ bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }

		return file;
	}
}

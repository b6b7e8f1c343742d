package com.belvitro.hailrecon.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitro.hailrecon.TestBackend;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest
{
	@Rule public TestBackend backend = new TestBackend();

	static void settle() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); if (pool.getActiveCount() == 0) return; }
			Thread.sleep(100);
		}
	}

	static void dump(View v, String indent)
	{
		String s = indent + v.getClass().getSimpleName() + (v.getVisibility() != View.VISIBLE ? " [hidden]" : "");
		if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
		System.out.println(s);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void explore() throws Exception
	{
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		loc.setLatitude(39.185); loc.setLongitude(-96.575); loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, loc);
		backend.signIn("marcus@flinthills.example", "canvass-2026");
		ReconActivity2 a = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		settle();
		dump(a.getWindow().getDecorView(), "");
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + d.isShowing()); dump(d.getWindow().getDecorView(), "  "); }
		a.getReconMapFragment().resumeLoading();
		settle();
		dump(a.getWindow().getDecorView(), "");
		System.out.println("MARKERS " + a.getReconMapFragment().getReconMarkerMap().size() + " mode " + a.getReconMapFragment().getMapMode());
		System.out.println("LOG " + backend.server.state().logLines());
	}
}

package com.belvitro.reconpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.NearbyMarkerActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 16: Recon Pics (J63-J69). */
@RunWith(RobolectricTestRunner.class)
public class ReconPicsJobsTest
{
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void phone() throws Exception
	{
		Robolectric.setupContentProvider(TedPermissionProvider.class, "com.belvitro.hailrecon.tedpermissionprovider");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The last fix, as the map stores it.
		HailRecon.setDouble("last_lat", 39.1841);
		HailRecon.setDouble("last_lon", -96.5791);
	}

	@Test
	public void nearbyPropertyIsPhotographedUploadedAndEditEachOpensTheEditor()
	{
		ReconActivity2 map = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		waitFor(() -> HailRecon.getString("file_date", "").length() > 0);
		map.getMapOptionsFab().performClick();
		tap(map, "Recon Pics");

		NearbyMarkerActivity nearby = Robolectric.buildActivity(NearbyMarkerActivity.class, nextStarted(NearbyMarkerActivity.class)).setup().get();
		tap(nearby, "1412 Laramie St, Manhattan, KS 66502");
		assertEquals("1042", HailRecon.getString("last_address_marker"));

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, nextStarted(CameraActivity.class)).setup().get();
		camera.findViewById(R.id.btn_capture).performClick();
		waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(find(camera, "1 Photos"));
		assertEquals(1, ((RecyclerView) camera.findViewById(R.id.layout_current_photos)).getAdapter().getItemCount());
		BackendState.Pic pic = backend.server.state().pics().get(0);
		assertEquals(1042L, pic.markerId);
		assertTrue(pic.uploaded);
		assertEquals(-96.5791, pic.lng, 1e-6);

		// The settings sheet: edit each, high quality; the next capture opens the editor.
		tap(camera, "Edit Each");
		tap(camera, "High");
		assertEquals(View.VISIBLE, camera.findViewById(R.id.img_checked_edit_each).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.img_checked_rapid_fire).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.img_checked_high_quality).getVisibility());
		camera.findViewById(R.id.btn_capture).performClick();
		Intent editor = nextStarted(ReconPicEditActivity.class);
		assertNotNull(editor);
		assertEquals(2, backend.server.state().pics().size());
		BackendState.Pic second = backend.server.state().pics().get(1);
		assertEquals(2.07e6, second.width * second.height, 0.05e6);
		assertNotNull(find(camera, "2 Photos"));

		// A marker the server doesn't know.
		HailRecon.setString("last_address_marker", "999999");
		camera.findViewById(R.id.btn_capture).performClick();
		waitFor(() -> "Unable to save the photo to the API. (Error:Unable to add image)".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---------------------------------------------------------------------------------------

	static Intent nextStarted(Class<? extends Activity> type)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
		{
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

			if (intent == null)
				pause();
			else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		}

		fail("not started: " + type.getName());
		return null;
	}

	static void pause()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try { Thread.sleep(20); }
		catch (InterruptedException e) { }
	}

	static void waitFor(BooleanSupplier condition)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
			if (condition.getAsBoolean())
				return;

		fail("timed out");
	}

	/** Views whose text starts with the given text, in the showing dialogs (newest first), then the activity. */
	static List<View> findAll(Activity activity, String text)
	{
		List<View> roots = new ArrayList<>(), found = new ArrayList<>();

		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				roots.add(0, dialog.getWindow().getDecorView());

		roots.add(activity.getWindow().getDecorView());

		for (View root : roots)
			collect(root, text, found);

		return found;
	}

	static void collect(View view, String text, List<View> found)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
			found.add(view);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, found);
	}

	static View find(Activity activity, String text)
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<View> found = findAll(activity, text);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Waits for a view showing the text, then taps it or the nearest parent that answers taps. */
	static void tap(Activity activity, String text)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
			for (View view : findAll(activity, text))
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
					if (v.hasOnClickListeners())
					{
						v.performClick();
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
						return;
					}

		fail("nothing to tap: " + text);
	}
}

/*
 * Robolectric tests of Recon Pics, run against the test backend. They cover photographing a nearby
 * marker or a newly pinned one and uploading the photo, the camera settings sheet, the editor's
 * text, undo, redo, rotation, save and delete, comments with a tag, sharing through the
 * FileProvider, and photos whose stored file has gone. Each test starts signed in, with camera and
 * location permissions granted and a stored last position. Screens are built by hand with
 * Robolectric from the intents that earlier screens started, including any permission screen that
 * gets started. commentTwice checks one tagged and one plain comment on whatever screen holds the
 * comment views, and findByClass finds a view by its class's simple name.
 */
package com.belvitro.reconpics;

import static com.belvitro.hailrecon.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.NearbyMarkerActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.reconpics.base.ImageViewExtKt;
import com.belvitro.reconpics.base.ReconPicImageView;
import com.belvitro.reconpics.models.ReconPic;
import com.belvitro.reconpics.services.ReconPicManager;
import com.gun0912.tedpermission.TedPermissionActivity;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Recon Pics: photographing a nearby or newly pinned marker, uploading, the camera settings, the editor, comments with tags, sharing, and photos that can't be loaded. */
@RunWith(RobolectricTestRunner.class)
public class ReconPicsTest
{
	/**
	 * JUnit makes a new test object for each test, so each test gets its own TestBackend, whose
	 * server state the assertions read.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void phone() throws Exception
	{
		// Permissions are granted before any screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		backend.signIn("dana@flinthills.example", "hail-2026");
		// FileProvider keeps each authority's folders in a static cache: a phone's process has one
		// set of folders, Robolectric makes new ones for each test.
		Field folders = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so setAccessible comes first; get(null) then reads the static
		// value.
		folders.setAccessible(true);
		((Map<?, ?>) folders.get(null)).clear();
		// The last fix, as the map stores it.
		HailRecon.setDouble("last_lat", 39.1841);
		HailRecon.setDouble("last_lon", -96.5791);
	}

	@Test
	public void nearbyPropertyIsPhotographedUploadedAndEditEachOpensTheEditor() throws Exception
	{
		ReconActivity2 map = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		// The test waits for a non-empty file_date before using the map's menu.
		waitFor(() -> HailRecon.getString("file_date", "").length() > 0);
		map.getMapOptionsFab().performClick();
		tap(map, "Recon Pics");

		// Building the nearby screen from the intent the map started gives it the same extras.
		NearbyMarkerActivity nearby = Robolectric.buildActivity(NearbyMarkerActivity.class, nextStarted(NearbyMarkerActivity.class)).setup().get();
		tap(nearby, "1412 Laramie St, Manhattan, KS 66502");
		// Choosing the row stores its marker id, 1042, as last_address_marker; the camera's
		// uploads go to that marker, as the 999999 case below shows.
		assertEquals("1042", HailRecon.getString("last_address_marker"));
		// The permission screen started by the choice is built before the camera intent is taken.
		Robolectric.buildActivity(TedPermissionActivity.class, nextStarted(TedPermissionActivity.class)).setup();

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, nextStarted(CameraActivity.class)).setup().get();
		camera.findViewById(R.id.btn_capture).performClick();
		// Capture finishes off the test thread, so the test polls for the toast.
		waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(find(camera, "1 Photos"));
		assertEquals(1, ((RecyclerView) camera.findViewById(R.id.layout_current_photos)).getAdapter().getItemCount());
		BackendState.Pic pic = backend.server.state().pics().get(0);
		assertEquals(1042L, pic.markerId);
		assertTrue(pic.uploaded);
		// The pic belongs to 1042, is marked uploaded, and carries the longitude stored in setup
		// as last_lon.
		assertEquals(-96.5791, pic.lng, 1e-6);

		// The settings sheet: edit each, high quality; the next capture opens the editor.
		tap(camera, "Settings");
		tap(camera, "Edit Each");
		tap(camera, "High");
		tap(camera, "Done");
		assertEquals(View.VISIBLE, camera.findViewById(R.id.img_checked_edit_each).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.img_checked_rapid_fire).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.img_checked_high_quality).getVisibility());
		camera.findViewById(R.id.btn_capture).performClick();
		// With edit-each on, the capture starts the editor.
		Intent editor = nextStarted(ReconPicEditActivity.class);
		assertNotNull(editor);
		assertEquals(2, backend.server.state().pics().size());
		BackendState.Pic second = backend.server.state().pics().get(1);
		// High quality is checked by pixel count: about 2.07 million, within 0.05 million, as with
		// 1920 by 1080, which is 2,073,600.
		assertEquals(2.07e6, second.width * second.height, 0.05e6);
		assertNotNull(find(camera, "2 Photos"));

		// A marker the server doesn't know.
		HailRecon.setString("last_address_marker", "999999");
		// An unknown marker id makes the server refuse the image, and the camera shows the error
		// in this toast.
		camera.findViewById(R.id.btn_capture).performClick();
		waitFor(() -> "Unable to save the photo to the API. (Error:Unable to add image)".equals(ShadowToast.getTextOfLatestToast()));

		// Without the session's keys, the map's Recon Pics asks for a sign-in instead.
		HailRecon.setString("aws_key", null);
		map.getMapOptionsFab().performClick();
		tap(map, "Recon Pics");
		waitFor(() -> find(map, "Please sign in to use Recon Pics") != null);
	}

	@Test
	public void newMarkerByPinIsDroppedOpenedAndPhotographedOnce() throws Exception
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.1901);
		fix.setLongitude(-96.5802);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS fix is set before the map opens; the new marker is expected near its latitude,
		// 39.1901.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// (The street and city labels come from the platform Geocoder, which answers nothing here.)
		ActivityController<ReconActivity2> map = Robolectric.buildActivity(ReconActivity2.class).setup();
		waitFor(() -> HailRecon.getString("file_date", "").length() > 0);
		map.get().getMapOptionsFab().performClick();
		tap(map.get(), "Recon Pics");
		// The map is paused while the nearby screen is on top and resumed later, when it acts on
		// the new marker.
		map.pause();
		ActivityController<NearbyMarkerActivity> nearby = Robolectric.buildActivity(NearbyMarkerActivity.class, nextStarted(NearbyMarkerActivity.class)).setup();
		tap(nearby.get(), "New Address Marker");
		Robolectric.buildActivity(TedPermissionActivity.class, nextStarted(TedPermissionActivity.class)).setup();
		// A pan of the pin's map.
		waitFor(() -> findByClass(nearby.get().getWindow().getDecorView(), "MapSurface") != null);
		View pin_map = findByClass(nearby.get().getWindow().getDecorView(), "MapSurface");
		long start = SystemClock.uptimeMillis();
		// A down at (100,100), five moves of 4 px every 20 ms, and an up at (120,120) 200 ms after
		// the down make a 20-pixel drag.
		pin_map.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 5; i++)
			pin_map.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, 100 + i * 4, 100 + i * 4, 0));
		pin_map.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, 120, 120, 0));
		pause();
		nearby.get().findViewById(R.id.btn_new_marker).performClick();
		// The new-marker button finishes the screen and stores the pin's latitude, within 0.01 of
		// the fix.
		assertTrue(nearby.get().isFinishing());
		assertEquals(39.1901, HailRecon.getDouble("reconpics.newmarker.lat"), 0.01);

		nearby.pause().stop().destroy();
		// Once the nearby screen is destroyed and the map resumed, the map starts the marker
		// screen for the dropped marker, whose server latitude matches the fix.
		map.resume();
		Intent opened = nextStarted(ReconMarkerActivity.class);
		BackendState.Marker dropped = backend.server.state().marker(Long.parseLong(opened.getStringExtra("ReconMarker_id")));
		assertEquals(39.1901, dropped.lat, 0.01);
		Robolectric.buildActivity(ReconMarkerActivity.class, opened).setup();
		// Opening the new marker makes it the last_address_marker, and the camera starts after its
		// permission screen.
		assertEquals(opened.getStringExtra("ReconMarker_id"), HailRecon.getString("last_address_marker"));
		Robolectric.buildActivity(TedPermissionActivity.class, nextStarted(TedPermissionActivity.class)).setup();
		assertNotNull(nextStarted(CameraActivity.class));

		// Consumed: a later drop from the map opens nothing.
		map.pause().resume();
		int markers = backend.server.state().markers().size();
		View surface = map.get().getReconMapFragment().getView();
		long now = SystemClock.uptimeMillis();
		// Holding the press for 800 ms of looper time before the up makes a long press at (60,60),
		// which adds one marker on the server.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 60, 60, 0));
		waitFor(() -> backend.server.state().markers().size() == markers + 1);
		map.pause().resume();
		// After repeated pause() calls, the loop drains every started intent and fails on any
		// marker screen.
		for (int i = 0; i < 20; i++) pause();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertNotEquals(ReconMarkerActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void editorDrawsTextUndoesRotatesSavesAndDeletes() throws Exception
	{
		// Uploads go to 1043 with rapid fire off, so the capture opens the editor.
		HailRecon.setString("last_address_marker", "1043");
		HailRecon.setBoolean("reconpics.image.rapid", false);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Gives the camera an accelerometer; the last assertion checks that no sensor listener
		// remains once the camera is destroyed.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
		camera.get().findViewById(R.id.btn_capture).performClick();
		ActivityController<ReconPicEditActivity> editing = Robolectric.buildActivity(ReconPicEditActivity.class, nextStarted(ReconPicEditActivity.class)).setup();
		// A turn of the phone: the restored editor is the only one, with its pic.
		ReconPicEditActivity editor = editing.recreate().get();
		assertEquals(1, editor.getFragmentManager().getBackStackEntryCount());
		BackendState.Pic pic = backend.server.state().pics().get(0);
		ViewGroup canvas = editor.findViewById(R.id.view_photoEditor);
		// The canvas child count before any text, used to check undo and redo.
		int views = canvas.getChildCount();

		editor.findViewById(R.id.btn_edit_draw).performClick();
		editor.findViewById(R.id.btn_edit_color_red).performClick();
		editor.findViewById(R.id.btn_edit_text).performClick();
		((TextView) find(editor, "Done").getRootView().findViewById(R.id.add_text_edit_text)).setText("Hail hit");
		// Confirming the text adds one child to the canvas; undo takes it away and redo puts it
		// back.
		tap(editor, "Done");
		assertNotNull(find(editor, "Hail hit"));
		editor.findViewById(R.id.btn_undo_pic).performClick();
		assertEquals(views, canvas.getChildCount());
		editor.findViewById(R.id.btn_redo_pic).performClick();
		assertEquals(views + 1, canvas.getChildCount());
		editor.findViewById(R.id.btn_edit_rotate).performClick();
		// One rotate turns the source image by 90 degrees.
		assertEquals(90f, ((PhotoEditorView) canvas).getSource().getRotation(), 0f);
		commentTwice(editor);

		editor.findViewById(R.id.btn_edit_save).performClick();
		// As it closes, the editor shows the saved file again, and Robolectric's ImageDecoder reads no file (its decoder is null).
		try { waitFor(editor::isFinishing); pause(); }
		catch (NullPointerException no_decoder_for_a_file) { waitFor(editor::isFinishing); }
		// The save must not end in its failure toast, and the pic must be uploaded.
		assertNotEquals("Unable to save photo.", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.server.state().pics().get(0).uploaded);

		// Delete: a second photo, then its editor's delete button; the tray drops it on return.
		camera.get().findViewById(R.id.btn_capture).performClick();
		editor = Robolectric.buildActivity(ReconPicEditActivity.class, nextStarted(ReconPicEditActivity.class)).setup().get();
		assertNotNull(find(camera.get(), "2 Photos"));
		camera.pause();
		// With active false, delete and save are each refused with a sign-in toast.
		HailRecon.setBoolean("active", false);
		editor.findViewById(R.id.btn_delete_pic).performClick();
		waitFor(() -> "Please sign in to delete Recon Pics".equals(ShadowToast.getTextOfLatestToast()));
		editor.findViewById(R.id.btn_edit_save).performClick();
		waitFor(() -> "Please sign in to save Recon Pics".equals(ShadowToast.getTextOfLatestToast()));
		HailRecon.setBoolean("active", true);
		// The selected pic is kept so that it can be selected again after the server has dropped
		// it.
		ReconPic deleted = ReconPicManager.Companion.getInstance(editor).getSelectedReconPic();
		editor.findViewById(R.id.btn_delete_pic).performClick();
		// Delete leaves only the first pic on the server and closes the editor; the resumed camera
		// then shows one photo.
		waitFor(() -> backend.server.state().pics().size() == 1);
		waitFor(editor::isFinishing);
		camera.resume();
		assertNotNull(find(camera.get(), "1 Photos"));

		// The server no longer has it.
		ReconPicManager.Companion.getInstance(editor).setSelectedReconPic(deleted);
		// The editor is built with no intent, after the selection has been set.
		editor = Robolectric.buildActivity(ReconPicEditActivity.class).setup().get();
		editor.findViewById(R.id.btn_delete_pic).performClick();
		waitFor(() -> "Unable to delete Recon Pic".equals(ShadowToast.getTextOfLatestToast()));

		// A closed camera no longer follows the phone's turns.
		camera.pause().stop().destroy();
		// Destroying the camera must leave no sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void photoShowsItsCommentsTakesATaggedCommentAndShares() throws Exception
	{
		HailRecon.setString("last_address_marker", "1043");
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		camera.findViewById(R.id.btn_capture).performClick();
		waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));

		Intent open = new Intent(RuntimeEnvironment.getApplication(), ReconMarkerActivity.class).putExtra("ReconMarker_id", "1043");
		ReconMarkerActivity marker = Robolectric.buildActivity(ReconMarkerActivity.class, open).setup().get();
		// The photos tab and then the Taken entry open the pic's image view.
		tap(marker, "1 Photos");
		tap(marker, "Taken");
		ImageView image = marker.findViewById(R.id.imgViewPic);
		waitFor(() -> image.getDrawable() != null);

		commentTwice(marker);

		// Share: the cached copy through the FileProvider, with the address.
		waitFor(() -> {
			marker.findViewById(R.id.btn_share_pic).performClick();
			return shadowOf(marker).peekNextStartedActivity() != null;
		});
		// The started intent carries the ACTION_SEND intent in its EXTRA_INTENT.
		Intent send = shadowOf(marker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the stored current address, and the stream URI uses the app's
		// FileProvider authority.
		assertEquals(HailRecon.getString("reconpic.currentAddress"), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("1630 Poyntz Ave"));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.belvitro.hailrecon.provider", stream.getAuthority());
	}

	@Test
	public void aPhotoThatCantBeLoadedLeavesNoSpinnerAndNoCrash() throws Exception
	{
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from threads with no handler of their own are collected instead of ending the
		// run; the finally block puts back the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			HailRecon.setString("last_address_marker", "1043");
			CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
			camera.findViewById(R.id.btn_capture).performClick();
			waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
			// The stored photo is gone from the server.
			File s3 = new File(System.getProperty("hailrecon.s3dir", new File(System.getProperty("java.io.tmpdir"), "hailrecon-s3").getPath()));
			// Deletes the uploaded pic's file, named by its id; delete returns false if the file
			// was not there, which fails the assertion.
			assertTrue(new File(s3, backend.server.state().pics().get(0).id + ".jpg").delete());

			Intent open = new Intent(RuntimeEnvironment.getApplication(), ReconMarkerActivity.class).putExtra("ReconMarker_id", "1043");
			ReconMarkerActivity marker = Robolectric.buildActivity(ReconMarkerActivity.class, open).setup().get();
			tap(marker, "1 Photos");
			tap(marker, "Taken");
			settle();
			// Loading the missing photo leaves no progress dialog showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			// A pic's file and address that can't be read leave its view as it was.
			ReconPic missing = new ReconPic();
			// The file and the URL both name missing.jpg, so the file, original and URL loading
			// paths all meet a missing image.
			missing.setFile(new File(s3, "missing.jpg"));
			missing.setUrl(HailRecon.getAPILocation() + "s3/missing.jpg");
			ReconPicImageView view = new ReconPicImageView(marker, missing);
			view.showFile();
			view.showOriginal();
			ImageViewExtKt.loadImage(view, missing.getUrl());
			settle();
			// Comparing the list's text puts any caught crash into the failure message.
			assertEquals("[]", crashes.toString());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	// ---------------------------------------------------------------------------------------

	/** A comment with a picked tag, then a plain one: each note carries its own mentions. */
	private void commentTwice(Activity screen)
	{
		screen.findViewById(R.id.btn_comments_pic).performClick();
		TextView input = screen.findViewById(R.id.txt_message_input);
		RecyclerView suggestions = screen.findViewById(R.id.mentions_list);
		// Each poll clears the input and types a #, until the suggestions list shows exactly three
		// tags.
		waitFor(() -> {
			input.setText("");
			input.getEditableText().append("#");
			return suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter().getItemCount() == 3;
		});
		// Picking the tag inserts its name; the note must then end with the typed words and carry
		// one mention, Tag_id 11.
		tap(screen, "InsuranceClaim");
		input.getEditableText().append("filed today");
		screen.findViewById(R.id.btn_message_send).performClick();
		// The notes of the server's first pic are polled for their size as each comment is sent.
		List<BackendState.PicNote> notes = backend.server.state().pics().get(0).notes;
		waitFor(() -> notes.size() == 1);
		BackendState.PicNote note = notes.get(0);
		assertTrue(note.note, note.note.contains("InsuranceClaim") && note.note.endsWith("filed today"));
		assertEquals("[Tag_id=11]", note.mentions.toString());
		// The test waits until the sent note shows on the screen.
		waitFor(() -> find(screen, note.note) != null);

		// The second note is typed with setText and has no tag picked, so it carries no mentions.
		input.setText("and the gutters");
		screen.findViewById(R.id.btn_message_send).performClick();
		waitFor(() -> notes.size() == 2);
		assertEquals("[]", notes.get(1).mentions.toString());
	}

	// ---------------------------------------------------------------------------------------

	static View findByClass(View view, String name)
	{
		// Depth-first by simple class name, returning the first match in child order, or null if
		// none matches.
		if (view.getClass().getSimpleName().equals(name))
			return view;

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findByClass(((ViewGroup) view).getChildAt(i), name);
				if (found != null)
					return found;
			}

		return null;
	}
}

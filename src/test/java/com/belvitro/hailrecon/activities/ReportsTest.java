/*
 * Checks the report screens reached from the storm map and from report intents. openStormMap opens
 * the map on a stored date, centre and zoom, and waits for spotter reports and swaths to load.
 * tapMap and openInfoWindow turn map coordinates into touches on the map view, then the intent
 * each tap starts is used to build the next screen. waitForUrl polls for the page a WebView
 * loaded, and get fetches that page's body from the URL. Some tests stop the server, then start a
 * new one on the default port so later tests find it. A @Before hook grants location, signs in and
 * clears FileProvider's cache before each test.
 */
package com.belvitro.hailrecon.activities;

import static com.belvitro.hailrecon.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import backend.BackendServer;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Spotter reports, spot analysis, impact reports and attachments. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest
{
	/**
	 * The server's recorded e-mails and pictures are read directly to confirm what each screen
	 * sent.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Before
	public void signIn() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		backend.signIn("dana@flinthills.example", "hail-2026");
		// FileProvider keeps each authority's folders in a static cache: a phone's process has one
		// set of folders, Robolectric makes new ones for each test.
		Field folders = FileProvider.class.getDeclaredField("sCache");
		folders.setAccessible(true);
		((Map<?, ?>) folders.get(null)).clear();
	}

	/** The map on the 2026-06-14 storm, centred on its wind report (39.1702, -96.601) at zoom 16. */
	ReconMapFragment openStormMap()
	{
		// The map reads these preferences when it opens: the date to show and the centre and zoom
		// of the first view.
		HailRecon.setString("file_date", "2026-06-14");
		HailRecon.setDouble("viewing_lat", 39.1702);
		HailRecon.setDouble("viewing_lon", -96.601);
		HailRecon.setDouble("viewing_zoom", 16d);
		ReconActivity2 map = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		// Both layers must be loaded, since the tests tap on reports and on swaths.
		waitFor(() -> map.getReconMapFragment().getSpotterReportMap().size() > 0 && map.getReconMapFragment().getSwathMap().size() > 0);
		return map.getReconMapFragment();
	}

	@Test
	public void spotterReportOpensFromItsInfoWindowAndTellsOfAnExpiredSession() throws Exception
	{
		ReconMapFragment map = openStormMap();
		// The marker whose report has a Size of 2.5 is picked. If several match the last one wins;
		// if none match, wind stays null.
		Marker wind = null;
		for (Marker marker : map.getSpotterReportMap().keySet())
			if (map.getSpotterReportMap().get(marker).optDouble("Size") == 2.5)
				wind = marker;
		openInfoWindow(map, wind);

		Intent intent = nextStarted(SpotterReportActivity.class);
		// The location passes to the report screen as a string extra.
		assertEquals("39.1855", intent.getStringExtra("Lat"));
		SpotterReportActivity report = Robolectric.buildActivity(SpotterReportActivity.class, intent).setup().get();
		waitForText(report, "Spotter Reports");
		assertNotNull(find(report, "Demographics"));
		assertNotNull(find(report, "122.60"));
		assertNotNull(find(report, "Wind Report"));
		assertNotNull(find(report, "2.50\" Hail"));
		assertNotNull(find(report, "1.25\" Hail"));

		HailRecon.setString("session_token", "expired");
		// A second screen built from the same intent, now with a rejected token, must show the
		// expired-session message.
		SpotterReportActivity expired = Robolectric.buildActivity(SpotterReportActivity.class, intent).setup().get();
		waitForText(expired, "Your session has expired. Please log back in.");
	}

	@Test
	public void mapTapOverASwathMakesASpotAnalysisWhosePageOpensAndTellsOfAFailure() throws Exception
	{
		ReconMapFragment map = openStormMap();
		View surface = map.getView();
		// The tap lands 120 px left of the view's centre, over a swath at this view, which makes
		// one spot analysis marker.
		tapMap(surface, surface.getWidth() / 2 - 120, surface.getHeight() / 2);

		waitFor(() -> map.getSpotAnalysisMarkerMap().size() == 1);
		Marker spot = map.getSpotAnalysisMarkerMap().keySet().iterator().next();
		// The new marker's data carries a positive swath size.
		assertTrue(map.getSpotAnalysisMarkerMap().get(spot).optDouble("SwathSize") > 0);
		openInfoWindow(map, spot);

		Intent intent = nextStarted(SpotAnalysisActivity.class);
		SpotAnalysisActivity page = Robolectric.buildActivity(SpotAnalysisActivity.class, intent).setup().get();
		String url = waitForUrl(page);
		// The page URL carries the request id from the intent and the map's date as query
		// parameters.
		assertTrue(url, url.startsWith(HailRecon.getAPILocation() + "mobile2g/SpotAnalysisContainer?SpotAnalysisRequest_id=" + intent.getStringExtra("SpotAnalysisRequest_id") + "&FileDate=2026-06-14"));
		assertTrue(get(url).contains("Estimated hail size"));

		// No answer from the server.
		backend.server.stop();
		tapMap(surface, surface.getWidth() / 2 - 120, surface.getHeight() / 2);
		waitFor(() -> findInDialogs("There was a problem creating a spot analysis request here.") != null);
		backend.server = BackendServer.start(BackendServer.DEFAULT_PORT);
	}

	@Test
	public void impactReportShowsByReportTokenSharesItsPdfAndEmailsIt() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpactReportActivity.class)
			.putExtra("ReconMarker_id", "1043").putExtra("ReportToken", "R1043B");
		ImpactReportActivity report = Robolectric.buildActivity(ImpactReportActivity.class, intent).setup().get();
		String url = waitForUrl(report);
		// A report opened by its token loads the internal report URL with the session token,
		// followed by an impact token.
		assertTrue(url, url.startsWith(HailRecon.getAPILocation() + "HailImpact6g/InternalReportToken?Token=" + HailRecon.getString("session_token") + "&ImpactToken="));
		assertTrue(get(url).contains("Hail Impact Report"));

		tap(report, "Share");
		// Share starts a chooser that wraps a send intent; the PDF's content URI is its stream
		// extra.
		Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.belvitro.hailrecon.provider", pdf.getAuthority());
		assertTrue(pdf.getPath(), pdf.getPath().endsWith(".pdf") && send.getStringExtra(Intent.EXTRA_TEXT).endsWith(".pdf"));
		// ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared as
		// text.
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(pdf))
			{ assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF")); }

		tap(report, "Send");
		type(report, "owner@example.com");
		// tapButton presses the dialog's Send button, not the Send action that opened the dialog.
		tapButton(report, "Send");
		waitFor(() -> backend.server.state().emails().size() == 1);
		assertEquals("owner@example.com", backend.server.state().emails().get(0).to);
		// The e-mail dialog closes after sending, and the report page is shown again.
		waitFor(() -> find(report, "Recipient's e-mail address") == null);
		assertNotNull(waitForUrl(report));
		// Back on the report shown again leaves the report screen.
		report.onBackPressed();
		// Once the report is showing again, Back finishes the activity.
		assertTrue(report.isFinishing());

		// A report the server doesn't have: no PDF, no e-mail.
		intent = new Intent(RuntimeEnvironment.getApplication(), ImpactReportActivity.class)
			.putExtra("ReconMarker_id", "1043").putExtra("ReconMarkerReportToken_id", "999999");
		ImpactReportActivity missing = Robolectric.buildActivity(ImpactReportActivity.class, intent).setup().get();
		tap(missing, "Share");
		waitFor(() -> findInDialogs("Unable to download report.") != null);
		// The first error dialog is closed before Send is tried.
		tap(missing, "Close");
		tap(missing, "Send");
		type(missing, "owner@example.com");
		tapButton(missing, "Send");
		waitFor(() -> findInDialogs("There was a problem sending this impact report.") != null);
	}

	@Test
	public void newImpactReportShowsByItsTokenId() throws Exception
	{
		// The server creates a report token for the marker, and its id is passed to the screen.
		String id = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/CreateNewReconMarkerReport", new String[][]
			{ { "Token", HailRecon.getString("session_token") }, { "ReconMarker_id", "1044" } })).getString("ReconMarkerReportToken_id");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpactReportActivity.class)
			.putExtra("ReconMarker_id", "1044").putExtra("ReconMarkerReportToken_id", id);
		ImpactReportActivity report = Robolectric.buildActivity(ImpactReportActivity.class, intent).setup().get();
		String url = waitForUrl(report);
		// With only a token id, the impact token in the URL is that id.
		assertTrue(url, url.endsWith("&ImpactToken=" + id));
		assertTrue(get(url).contains("915 Bluemont Ave"));
	}

	@Test
	public void legacyImpactReportShowsAndEmails() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegacyImpactReportActivity.class)
			.putExtra("ReconMarker_id", "1042").putExtra("ReportToken", "R1042A");
		LegacyImpactReportActivity report = Robolectric.buildActivity(LegacyImpactReportActivity.class, intent).setup().get();
		String url = waitForUrl(report);
		assertTrue(url, url.startsWith(HailRecon.getAPILocation() + "HailImpact/InternalReportToken?Token="));
		assertTrue(get(url).contains("Hail Impact Report (legacy)"));

		tap(report, "Send");
		type(report, "adjuster@example.com");
		tapButton(report, "Send");
		waitFor(() -> backend.server.state().emails().size() == 1);
		// The legacy screen sends through its own e-mail endpoint, which the server records with
		// the message.
		assertEquals("EmailImpactReportLegacy", backend.server.state().emails().get(0).endpoint);
		assertEquals("adjuster@example.com", backend.server.state().emails().get(0).to);
		waitFor(() -> find(report, "Recipient's e-mail address") == null);
		waitForUrl(report);
		report.onBackPressed();
		assertTrue(report.isFinishing());
	}

	@Test
	public void attachmentShowsItsPageAndDeletes() throws Exception
	{
		// A picture record is made on the server first. Its returned id builds both the extra and
		// the address the screen loads.
		String pic = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddPhoto", new String[][]
			{ { "Token", HailRecon.getString("session_token") }, { "ReconMarker_id", "1042" }, { "Width", "4" }, { "Height", "3" } })).getString("ReconPic_id");
		String address = HailRecon.getAPILocation() + "s3/" + pic + ".jpg";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class)
			.putExtra("ReconMarkerAttachment_id", pic).putExtra("attachment_url", address);
		AttachmentActivity attachment = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
		// The attachment screen loads exactly the given address.
		assertEquals(address, waitForUrl(attachment));

		tap(attachment, "Delete");
		// Delete finishes the screen once the server has removed the picture, leaving none stored.
		waitFor(attachment::isFinishing);
		assertTrue(backend.server.state().pics().isEmpty());
	}

	// ---------------------------------------------------------------------------------------

	static void tapMap(View surface, int x, int y)
	{
		// A down and an up event at the same point, 50 ms apart, make a tap. The 400 ms idle lets
		// the map handle it.
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Taps the marker, then its info window, where the map shows them. */
	static void openInfoWindow(ReconMapFragment map, Marker marker)
	{
		View surface = map.getView();
		Projection projection = map.getMap().getProjection();
		// Screen points (0,0) and (1000,1000) are projected to map coordinates, so any position
		// can be turned into pixels by linear scaling.
		LatLng corner = projection.fromScreenLocation(new Point(0, 0)), far = projection.fromScreenLocation(new Point(1000, 1000));
		// Example: a corner longitude of -96.61 and a far longitude of -96.59 put a marker at
		// -96.60 at x = 0.01 / 0.02 × 1000 = 500.
		int x = (int) Math.round((marker.getPosition().longitude - corner.longitude) / (far.longitude - corner.longitude) * 1000);
		int y = (int) Math.round((marker.getPosition().latitude - corner.latitude) / (far.latitude - corner.latitude) * 1000);
		// Tapping 2 px above the marker's anchor hits its icon, which selects the marker and shows
		// its info window.
		tapMap(surface, x, y - 2);
		assertTrue("no info window", marker.isInfoWindowShown());
		// The projection is read again, since selecting a marker can move the camera.
		projection = map.getMap().getProjection();
		corner = projection.fromScreenLocation(new Point(0, 0));
		far = projection.fromScreenLocation(new Point(1000, 1000));
		x = (int) Math.round((marker.getPosition().longitude - corner.longitude) / (far.longitude - corner.longitude) * 1000);
		y = (int) Math.round((marker.getPosition().latitude - corner.latitude) / (far.latitude - corner.latitude) * 1000);
		// The info window sits above the icon, so the tap goes the icon's height plus 10 px above
		// the anchor.
		tapMap(surface, x, y - marker.getIcon().getBitmap().getHeight() - 10);
	}

	/**
	 * Polls for up to 20 s, with pause() between tries. It returns the last URL loaded by the
	 * first WebView in the window, and on timeout fails with a dump of the view tree.
	 */
	static String waitForUrl(Activity activity)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
		{
			WebView web = (WebView) find(activity.getWindow().getDecorView(), WebView.class);
			if (web != null && shadowOf(web).getLastLoadedUrl() != null)
				return shadowOf(web).getLastLoadedUrl();
		}

		fail("no page\n" + dump(activity.getWindow().getDecorView(), ""));
		return null;
	}

	/** What the WebView would show: the page the stand-in serves at the URL. */
	static String get(String url) throws Exception
	{
		// Reads the page's whole body from the URL as UTF-8, so its text can be checked.
		try (InputStream in = new URL(url).openStream())
			{ return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}
}

/*
 * Runs HttpDownloadUtility.downloadFile against a local JDK HttpServer that answers two paths,
 * checking where a successful download is saved and that an error reply leaves nothing behind.
 * Each test gets a fresh server on a free loopback port. startServer starts it and stopServer
 * stops it, and base carries the port into the URLs the tests build. The report path replies 200
 * with a Content-Disposition file name and the REPORT bytes, which the first test then expects as
 * the saved file's name and content. The missing path replies 404 with no body.
 */
package com.belvitro.hailrecon.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDownloadUtilityTest
{
	/**
	 * Served by the report context and compared byte for byte with the saved file.
	 */
	private static final byte[] REPORT = "%PDF-1.4 impact report".getBytes(StandardCharsets.US_ASCII);

	private HttpServer server;
	/**
	 * Scheme, host and assigned port, set in startServer; each test appends a path to it.
	 */
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the OS pick a free port, and a backlog of 0 or less makes HttpServer use the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/HailImpact6g/ReportPdfToken", exchange ->
		{
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"ImpactReport.pdf\"");
			// The length given here equals the body written next, so the reply is sent with a
			// fixed length.
			exchange.sendResponseHeaders(200, REPORT.length);
			try (OutputStream body = exchange.getResponseBody()) { body.write(REPORT); }
		});
		server.createContext("/missing", exchange ->
		{
			// A length of -1 means the reply has no body; closing the exchange ends it.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// getPort reads the port the OS assigned in create.
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	// ImpactReportActivity shares the result through the FileProvider, so the file must lie in a
	// folder provider_paths covers.
	@Test
	public void savesTheDownloadWhereTheFileProviderCanShareIt() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		// The handler ignores the query string; only the path selects the context.
		File file = HttpDownloadUtility.downloadFile(context, base + "/HailImpact6g/ReportPdfToken?Token=t&MobileToken=m");

		// The expected name appears only in the Content-Disposition header, not in the path, whose
		// last segment is ReportPdfToken.
		assertEquals("ImpactReport.pdf", file.getName());

		// getUriForFile throws IllegalArgumentException for a file outside provider_paths.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

		// The external_files segment is the name the provider maps the saved file's folder to, so
		// this pins both the authority and the folder.
		assertEquals("content://com.belvitro.hailrecon.provider/external_files/ImpactReport.pdf", uri.toString());
		assertArrayEquals(REPORT, Files.readAllBytes(file.toPath()));
	}

	// A reply other than 200 gives null, which the caller turns into "Unable to download report."
	@Test
	public void anErrorReplyGivesNoFile() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		assertNull(HttpDownloadUtility.downloadFile(context, base + "/missing"));
		// The external files folder must hold nothing, so a failed download leaves no partial
		// file.
		assertEquals(0, context.getExternalFilesDir(null).list().length);
	}
}

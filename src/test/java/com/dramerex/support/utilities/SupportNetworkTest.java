/*
 * Runs SupportNetwork against a JDK HttpServer on a free localhost port, covering its form
 * encoding, GET, POST and SupportNetworkRequest. Callers are expected to get the response body on
 * success and the status code as text on an HTTP error. When nothing listens, they get a null
 * response and a recorded exception. A new server is started before each test and stopped after
 * it, and the shared request log is checked for the order of the calls.
 */
package com.dramerex.support.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportNetworkTest
{
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);

		// Answers with the method, content type and body it got.
		server.createContext("/echo", exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// getFirst gives null when no Content-Type header was sent, which is why a GET echoes
			// as "GET null " with an empty body.
			respond(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
		});
		server.createContext("/denied", exchange -> respond(exchange, 401, "Unauthorized"));
		server.start();

		// The real port is read back after start, because the port 0 asked for is not the one
		// bound.
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void respond(HttpExchange exchange, int status, String text) throws java.io.IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count, so the declared length
		// matches what is written.
		exchange.sendResponseHeaders(status, bytes.length);

		// Closing the response stream ends the exchange.
		try (OutputStream output = exchange.getResponseBody())
		{
			output.write(bytes);
		}
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void callersGetTheBodyTheStatusCodeOrNull() throws Exception
	{
		String form = SupportNetwork.encode(new String[][] { { "Token", "a b&c" }, { "TeamFilter", "1" }, { "TeamFilter", "2" }, { "Empty", null } });
		// A space becomes "+", "&" becomes "%26", the repeated key keeps both values in order, and
		// a null value gives "Empty=".
		assertEquals("Token=a+b%26c&TeamFilter=1&TeamFilter=2&Empty=", form);

		assertEquals("POST application/x-www-form-urlencoded " + form, SupportNetwork.post(base + "/echo", form, "application/x-www-form-urlencoded"));
		assertEquals("GET null ", SupportNetwork.get(base + "/echo"));

		assertEquals("401", SupportNetwork.post(base + "/denied", "", "application/json"));

		int closed_port;

		// A socket is bound and then closed, which yields a localhost port with nothing listening
		// once the try block ends.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
		{
			closed_port = socket.getLocalPort();
		}

		SupportNetworkRequest refused = new SupportNetworkRequest().setAddress("http://localhost:" + closed_port + "/echo").setMethod("POST").setContentBody(form);
		assertNull(refused.getResponse());
		assertNotNull(refused.getException());

		// The refused request must appear in the shared log. The entry before the last is expected
		// to be the 401 call, so requests are logged in the order they are made.
		List<SupportNetworkRequest> log = SupportNetwork.getInstance().getRequestLog();
		assertTrue(log.contains(refused));
		assertEquals(base + "/denied", log.get(log.size() - 2).getAddress());
	}
}

// Stand-in for the Hail Recon backend (the app's API server at R.string.hailReconApiLocation, and
// the outside hosts maps.stormapp.example and webhook.logentries.com). It serves only what the app
// calls, answering from the in-memory BackendState (seeded from stubs/backend/seed.json) and from
// each request. Start: BackendServer.start(port) in-process, or main() from the command line.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer
{
	public static final int DEFAULT_PORT = 18080;
	/** The app's URLs to maps.stormapp.example and webhook.logentries.com carry no port: 443. */
	public static final int DEFAULT_HTTPS_PORT = 443;
	static final String KEYSTORE_PASSWORD = "hailrecon";

	enum Access { NONE, SESSION, USER }

	interface Handler { Object handle(Call call) throws Exception; }

	private static final class Route
	{
		final Access access;
		final Handler handler;

		Route(Access access, Handler handler) { this.access = access; this.handler = handler; }
	}

	/** A reply other than JSON or plain text. */
	static final class Reply
	{
		final int status;
		final String type;
		final byte[] body;
		/** A download's file name, sent as Content-Disposition. */
		String filename;

		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	/** One request: its parameters (form body or query, repeated keys kept in order) and its session. */
	static final class Call
	{
		String path, base;
		final List<String[]> params = new ArrayList<>();
		BackendState.Session session;
		BackendState.User user;
		String body = "";

		String p(String key)
		{
			for (String[] pair : params)
				if (pair[0].equals(key))
					return pair[1];

			return "";
		}

		List<String> all(String key)
		{
			List<String> values = new ArrayList<>();

			for (String[] pair : params)
				if (pair[0].equals(key))
					values.add(pair[1]);

			return values;
		}
	}

	private final BackendState state;
	private final Api api;
	private final Map<String, Route> routes = new HashMap<>();
	private final ExecutorService executor;
	private final HttpServer http;
	private HttpsServer https;

	private BackendServer(BackendState state, int port, int https_port) throws IOException
	{
		this.state = state;
		this.api = new Api(state);
		this.executor = Executors.newCachedThreadPool(runnable ->
		{
			Thread thread = new Thread(runnable, "backend-stand-in");
			thread.setDaemon(true);
			return thread;
		});

		api.register(this);

		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(executor);
		http.start();

		try
		{
			https = HttpsServer.create(new InetSocketAddress(https_port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", this::serve);
			https.setExecutor(executor);
			https.start();
		}
		catch (Exception exception)
		{
			// Without it the app's two outside hosts stay unreachable; everything else works.
			System.err.println("backend stand-in: no HTTPS on port " + https_port + ": " + exception);
			https = null;
		}
	}

	/** Starts the stand-in on the port (HTTPS on system property hailrecon.httpsPort, default 443). */
	public static BackendServer start(int port)
	{
		try (InputStream seed = seed())
		{
			return new BackendServer(BackendState.fromSeed(seed), port,
				Integer.getInteger("hailrecon.httpsPort", DEFAULT_HTTPS_PORT));
		}
		catch (Exception exception)
			{ throw new IllegalStateException("backend stand-in could not start", exception); }
	}

	public void stop()
	{
		http.stop(0);

		if (https != null)
			https.stop(0);

		executor.shutdownNow();
	}

	/** What the stand-in holds: markers, e-mails it would have sent, log lines it kept, ... */
	public BackendState state() { return state; }

	public int port() { return http.getAddress().getPort(); }

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		BackendServer server = start(port);

		System.out.println("Hail Recon backend stand-in on http://localhost:" + server.port() + "/"
			+ (server.https != null ? " and https on port " + server.https.getAddress().getPort() : ""));
		Thread.currentThread().join();
	}

	void route(String path, Access access, Handler handler) { routes.put(path, new Route(access, handler)); }

	private static InputStream seed() throws IOException
	{
		InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");

		return in != null ? in : new FileInputStream(new File("stubs/backend/seed.json"));
	}

	private static SSLContext sslContext() throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = BackendServer.class.getResourceAsStream("/backend/backend.p12");

		try (InputStream store = in != null ? in : new FileInputStream(new File("stubs/backend/backend.p12")))
			{ keys.load(store, KEYSTORE_PASSWORD.toCharArray()); }

		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, KEYSTORE_PASSWORD.toCharArray());

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			Call call = new Call();
			String path = exchange.getRequestURI().getPath();
			call.path = path.startsWith("/") ? path.substring(1) : path;
			String host = exchange.getRequestHeaders().getFirst("Host");
			call.base = "http://" + (host != null ? host : "localhost:" + port()) + "/";

			byte[] bytes = exchange.getRequestBody().readAllBytes();
			call.body = new String(bytes, StandardCharsets.UTF_8);
			parse(exchange.getRequestURI().getRawQuery(), call.params);

			String type = exchange.getRequestHeaders().getFirst("Content-Type");

			// Form bodies; ReconMarkerRetrieveContactData may come without a Content-Type.
			if (exchange.getRequestMethod().equals("POST") && (type == null || !type.contains("json")))
				parse(call.body, call.params);

			Object result;

			if (call.path.startsWith("noformat/logs/"))
				result = api.logLine(call);
			else if (call.path.startsWith("icons/"))
				result = api.icon(call);
			else if (call.path.startsWith("s3/"))
				result = api.s3(call);
			else
			{
				Route route = routes.get(call.path);

				if (route == null)
					result = new Reply(404, "text/plain", ("Not found: " + call.path).getBytes(StandardCharsets.UTF_8));
				else
				{
					synchronized (state)
					{
						call.session = state.sessions.get(call.p("Token"));
						call.user = call.session != null && call.session.userId != null ? state.users.get(call.session.userId) : null;

						// A lost session answers exactly "401" (HTTP 401 for pages and files a browser loads).
						if (route.access == Access.SESSION && call.session == null || route.access == Access.USER && call.user == null)
							result = exchange.getRequestMethod().equals("GET")
								? new Reply(401, "text/plain", "401".getBytes(StandardCharsets.UTF_8)) : "401";
						else
							result = route.handler.handle(call);
					}
				}
			}

			if (result instanceof Reply)
			{
				Reply reply = (Reply) result;
				if (reply.filename != null)
					exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.filename + "\"");
				send(exchange, reply.status, reply.type, reply.body);
			}
			else if (result instanceof String)
				send(exchange, 200, "text/plain; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);

		try (OutputStream out = exchange.getResponseBody())
			{ out.write(body); }
	}

	private static void parse(String text, List<String[]> params)
	{
		if (text == null || text.isEmpty())
			return;

		for (String pair : text.split("&"))
		{
			if (pair.isEmpty())
				continue;

			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);

			try
			{
				params.add(new String[] { URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8) });
			}
			catch (IllegalArgumentException malformed)
			{
				params.add(new String[] { key, value });
			}
		}
	}
}

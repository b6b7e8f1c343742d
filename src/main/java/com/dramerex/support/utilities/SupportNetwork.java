package com.dramerex.support.utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking HTTP calls (never on the main thread) and the log of the requests sent.
 * get and post answer as SupportNetworkRequest.getResponse() does: the body for a 2xx status, the
 * status code as a string for any other status ("401"), and null when no answer came.
 * SupportLibrary.USE_APACHE_HTTP_CLIENT is not read: HttpURLConnection serves every request.
 */
public class SupportNetwork
{
	private static SupportNetwork instance;

	/**
	 *	The request log keeps the latest requests only
	 */

	private static final int REQUEST_LOG_LIMIT = 100;

	private final ArrayList<SupportNetworkRequest> request_log = new ArrayList<>();

	public static synchronized SupportNetwork getInstance()
	{
		// Synchronized on the class, so concurrent first calls still share one instance.
		if (instance == null)
			instance = new SupportNetwork();

		return instance;
	}

	/**
	 * @return a copy of the logged requests, oldest first
	 */
	public List<SupportNetworkRequest> getRequestLog()
	{
		synchronized (request_log)
		{
			// Copied under the lock so callers can iterate while requests keep being logged.
			return new ArrayList<>(request_log);
		}
	}

	void addToRequestLog(SupportNetworkRequest request)
	{
		synchronized (request_log)
		{
			request_log.add(request);

			// Drops the oldest first: the 101st request removes the first one.
			while (request_log.size() > REQUEST_LOG_LIMIT)
				request_log.remove(0);
		}
	}

	public static String get(String url)
	{
		return new SupportNetworkRequest()
			.setAddress(url)
			.setMethod("GET")
			.getResponse();
	}

	public static String post(String url, String body, String mime_type)
	{
		return new SupportNetworkRequest()
			.setAddress(url)
			.setMethod("POST")
			.setContentType(mime_type)
			.setContentBody(body)
			.getResponse();
	}

	/**
	 * Form-encodes the { key, value } pairs in their order, repeated keys included: "k1=v1&k2=v2".
	 * A null key or value is sent empty.
	 */
	public static String encode(String[]... pairs)
	{
		StringBuilder encoded = new StringBuilder();

		if (pairs == null)
			return "";

		try
		{
			for (String[] pair : pairs)
			{
				// Empty pairs are skipped without adding an '&'; a one-element pair sends its key
				// with an empty value, "k=".
				if (pair == null || pair.length < 1)
					continue;

				if (encoded.length() > 0)
					encoded.append('&');

				// Form encoding turns spaces into '+' and reserved characters into escapes: "a
				// b&c" becomes "a+b%26c".
				encoded.append(URLEncoder.encode(pair[0] == null ? "" : pair[0], "UTF-8"));
				encoded.append('=');
				encoded.append(URLEncoder.encode(pair.length < 2 || pair[1] == null ? "" : pair[1], "UTF-8"));
			}
		}
		catch (Exception e) { }

		return encoded.toString();
	}
}

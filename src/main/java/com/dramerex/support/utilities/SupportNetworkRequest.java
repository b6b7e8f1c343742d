package com.dramerex.support.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request, set up with the chained setters and sent by getResponse(), which blocks.
 *
 * What getResponse() gives back:
 * - a 2xx status: the body, decoded as UTF-8;
 * - any other status: that status code as a string (e.g. "401", which HailRecon takes as a lost
 *   session), and getException() tells the status;
 * - no answer at all (refused connection, timeout, bad address): null, and getException() holds
 *   the failure.
 * It never throws. Each sent request is added to SupportNetwork's request log.
 */
public class SupportNetworkRequest
{
	private String address;
	private String method = "GET";
	private String content_type = "application/x-www-form-urlencoded";
	private String content_body;

	private String response;
	private Exception exception;

	public SupportNetworkRequest setAddress(String address)
	{
		this.address = address;
		return this;
	}

	public SupportNetworkRequest setMethod(String method)
	{
		this.method = method;
		return this;
	}

	public SupportNetworkRequest setContentType(String content_type)
	{
		this.content_type = content_type;
		return this;
	}

	public SupportNetworkRequest setContentBody(String content_body)
	{
		this.content_body = content_body;
		return this;
	}

	public String getAddress()
	{
		return address;
	}

	public String getMethod()
	{
		return method;
	}

	public Exception getException()
	{
		return exception;
	}

	public String getResponse()
	{
		// Logged before sending, so requests that fail or are still running show in the log too.
		SupportNetwork.getInstance().addToRequestLog(this);

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(address).openConnection();
				// At most 15 s to connect and 60 s for any single read; a timeout ends in the
				// catch with a null response.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod(method);

			// A GET never sends a body, even when one is set; other methods send none while the
			// body is null.
			if (content_body != null && "GET".equalsIgnoreCase(method) == false)
			{
				byte[] body = content_body.getBytes(StandardCharsets.UTF_8);

				connection.setDoOutput(true);
				// Content-Type is only sent along with a body.
				connection.setRequestProperty("Content-Type", content_type);

				OutputStream output = connection.getOutputStream();
					output.write(body);
					output.close();
			}

			// getResponseCode sends the request and waits for the status line.
			int status = connection.getResponseCode();

			if (status >= 200 && status < 300)
			{
				response = read(connection.getInputStream());
				exception = null;
			}
			else
			{
				// The body of a non-2xx answer is not read.
				response = String.valueOf(status);
				exception = new IOException("HTTP " + status + " from " + address);
			}
		}
		catch (Exception e)
		{
			response = null;
			exception = e;
		}
		finally
		{
			// Runs whether the request succeeded, got an error status or threw.
			if (connection != null)
				connection.disconnect();
		}

		return response;
	}

	private static String read(InputStream input) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		try
		{
			for (int n; (n = input.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
		}
		finally
		{
			input.close();
		}

		// Bytes are collected first and decoded once, so UTF-8 characters split across 8 KB reads
		// stay intact.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}

package com.belvitro.hailrecon.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP into the app's external files directory, the folder that
 * res/xml/provider_paths shares through the FileProvider, so the result can be handed to other
 * apps. It blocks, so call it off the main thread.
 */
public class HttpDownloadUtility
{
	/**
	 * The file is named from the Content-Disposition header's filename, or else from the last
	 * segment of the URL's path, and an existing file of that name is replaced. A reply other than
	 * 200 returns null and writes nothing; a failed connection or write throws IOException.
	 */
	public static File downloadFile(Context context, String file_url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(file_url).openConnection();

		try
		{
			// getResponseCode() sends the request. Any other status returns here, before a file is
			// created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}

			String name = null;
			String disposition = connection.getHeaderField("Content-Disposition");

			if (disposition != null && disposition.contains("filename="))
			{
				// Takes the text after "filename=" up to the next semicolon, without quotes. For
				// example, attachment; filename="hail.jpg"; size=10 gives hail.jpg.
				name = disposition.substring(disposition.indexOf("filename=") + 9).split(";")[0].replace("\"", "").trim();
			}

			if (name == null || name.length() == 0)
			{
				name = connection.getURL().getPath();
				// Keeps only the last path segment, so /files/report.pdf gives report.pdf.
				name = name.substring(name.lastIndexOf('/') + 1);
			}

			// Only the last part of a name is kept, so the file always lands in the shared folder.
			File file = new File(context.getExternalFilesDir(null), new File(name).getName());

			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);

			try
			{
				byte[] buffer = new byte[8192];
				int read;

				// read() returns how many bytes it filled, so only that many are written. -1 ends
				// the copy.
				while ((read = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, read);
				}
			}
			finally
			{
				// Both streams close even when the copy throws. The outer finally then
				// disconnects.
				output.close();
				input.close();
			}

			return file;
		}
		finally
		{
			connection.disconnect();
		}
	}
}

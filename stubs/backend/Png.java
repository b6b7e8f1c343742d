// Stand-in for the Hail Recon backend (part of backend.BackendServer): the marker and status icons
// it serves at IconFilePath are plain placeholders, one solid disc each in the status's colour.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png
{
	private Png() { }

	/** A size x size RGBA PNG: a disc of the colour "#RRGGBB" on a transparent ground. */
	static byte[] disc(String color, int size)
	{
		int rgb = Integer.parseInt(color.replace("#", ""), 16);
		byte r = (byte) (rgb >> 16), g = (byte) (rgb >> 8), b = (byte) rgb;

		try
		{
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
			double radius = size / 2.0;

			for (int y = 0; y < size; y++)
			{
				deflate.write(0);

				for (int x = 0; x < size; x++)
				{
					double dx = x + 0.5 - radius, dy = y + 0.5 - radius;
					boolean in = dx * dx + dy * dy <= radius * radius;
					deflate.write(new byte[] { r, g, b, (byte) (in ? 255 : 0) });
				}
			}

			deflate.close();

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(header);
			data.writeInt(size);
			data.writeInt(size);
			data.write(new byte[] { 8, 6, 0, 0, 0 });

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException exception)
			{ throw new IllegalStateException(exception); }
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		DataOutputStream stream = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		byte[] name = type.getBytes("US-ASCII");

		crc.update(name);
		crc.update(data);
		stream.writeInt(data.length);
		stream.write(name);
		stream.write(data);
		stream.writeInt((int) crc.getValue());
	}
}

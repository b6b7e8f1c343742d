package com.dramerex.support.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.dramerex.support.SupportApplication;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmaps from the web, from drawable resources and from shapes. Sizes given as float are inches,
 * as int pixels.
 */
public class SupportBitmap
{
	/**
	 *	Bitmaps fetched from the web, by address, size and variant, so that a repeated fetch needs
	 *	no network (some are asked for again on the UI thread)
	 */

	private static final LruCache<String, Bitmap> web_cache = new LruCache<String, Bitmap>(16 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap bitmap)
		{
			// Weighs entries by bytes, so the cap is 16 MiB of pixels rather than a count of
			// bitmaps.
			return bitmap.getByteCount();
		}
	};

	/**
	 * Downloads and decodes the image at address, scaled to fit a square of size pixels. Blocks.
	 *
	 * @return the bitmap, or null when address is empty or the image can't be fetched or decoded
	 */
	public static Bitmap fromWeb(String address, int size)
	{
		return fromWeb(address, size, "", null);
	}

	public static Bitmap fromWeb(String address, int size, Bitmap failsafe)
	{
		return fromWeb(address, size, "", failsafe);
	}

	/**
	 * As fromWeb(address, size), with failsafe in place of null. The variant only keeps this
	 * rendering apart from others of the same address in the cache.
	 */
	public static Bitmap fromWeb(String address, int size, String variant, Bitmap failsafe)
	{
		// Returns without touching the network or the cache.
		if (address == null || address.length() < 1 || size < 1)
			return failsafe;

		// The same address at two sizes is cached twice.
		String key = address + "|" + size + "|" + variant;
		Bitmap cached = web_cache.get(key);

		// The cached instance is returned to every caller, so callers must neither recycle nor
		// draw into it.
		if (cached != null)
			return cached;

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(address).openConnection();
				// Past 15 s to connect or 30 s between reads, the call throws and returns
				// failsafe.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);

			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();

			// Data that is no image decodes to null. Failures are not cached, so the next call
			// tries again.
			if (bitmap == null)
				return failsafe;

			// The cache holds the scaled bitmap, not the download.
			bitmap = fit(bitmap, size);
			web_cache.put(key, bitmap);
			return bitmap;
		}
		catch (Exception e)
		{
			return failsafe;
		}
		finally
		{
			// Runs on every return path, including the early one above.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Scales bitmap to fit a square of size pixels, keeping its aspect.
	 */
	private static Bitmap fit(Bitmap bitmap, int size)
	{
		// Scales up as well as down. For example, 200x100 at size 64 gives scale 0.32 and 64x32.
		float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());

		// At least 1, since createScaledBitmap rejects zero. For example, 1000x2 at 64 would round
		// the height to 0.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));

		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The drawable resource drawn into a square of that many inches.
	 */
	public static Bitmap fromResource(int resource, float inches)
	{
		// The inches are turned into pixels by SupportMath.inches.
		return fromResource(resource, SupportMath.inches(inches));
	}

	/**
	 * The drawable resource drawn into a square of size pixels.
	 */
	public static Bitmap fromResource(int resource, int size)
	{
		Drawable drawable = SupportApplication.getInstance().getDrawable(resource).mutate();

		// A non-square drawable is stretched to fill the square.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * A filled circle of that diameter and color on a transparent square.
	 */
	public static Bitmap fromCircle(int diameter, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, diameter), Math.max(1, diameter), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);

		// Uses the unclamped diameter, so 0 draws nothing on a 1x1 bitmap.
		new Canvas(bitmap).drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);

		return bitmap;
	}

	/**
	 * A new bitmap the size of bottom, with top drawn over its centre.
	 */
	public static Bitmap merge(Bitmap bottom, Bitmap top)
	{
		Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bottom, 0, 0, null);
			// A top larger than bottom gets a negative offset, and its edges are cut off.
			canvas.drawBitmap(top, (bottom.getWidth() - top.getWidth()) / 2f, (bottom.getHeight() - top.getHeight()) / 2f, null);

		return bitmap;
	}

	/**
	 * A copy in which every pixel that is not transparent takes color.
	 */
	public static Bitmap tint(Bitmap bitmap, int color)
	{
		Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
			// SRC_IN keeps each pixel's alpha and takes the color, so half-transparent edges stay
			// half-transparent.
			paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

		new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);

		return tinted;
	}

	/**
	 * A map marker icon from the drawable resource, that many inches square.
	 */
	public static BitmapDescriptor descriptor(int resource, float inches)
	{
		return BitmapDescriptorFactory.fromBitmap(fromResource(resource, inches));
	}
}

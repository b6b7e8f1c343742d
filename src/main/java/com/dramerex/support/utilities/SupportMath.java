package com.dramerex.support.utilities;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.dramerex.support.SupportApplication;
import com.dramerex.support.SupportLibrary;

import java.util.Random;

/**
 * Sizes are given in inches across the library; these turn them into pixels of the screen.
 */
public class SupportMath
{
	private static final Random random = new Random();

	private static DisplayMetrics getDisplayMetrics()
	{
		// Falls back to the system resources while the application instance does not exist yet.
		Resources resources = SupportApplication.getInstance() != null
			? SupportApplication.getInstance().getResources()
			: Resources.getSystem();

		return resources.getDisplayMetrics();
	}

	/**
	 * Inches to pixels, scaled by SupportLibrary.UI_SCALE_ALL.
	 */
	public static int inches(float inches)
	{
		// 0.5 inch at 320 dpi with a scale of 1 gives 160 pixels.
		return Math.round(inches * getDisplayMetrics().densityDpi * SupportLibrary.UI_SCALE_ALL);
	}

	/**
	 * Density independent pixels to pixels; never less than 1 for a positive size.
	 */
	public static int dp(float dp)
	{
		int pixels = Math.round(dp * getDisplayMetrics().density);

		// 0.3 dp at density 1 rounds to 0; the clamp keeps a thin size at 1 pixel.
		if (dp > 0 && pixels < 1)
			return 1;

		return pixels;
	}

	/**
	 * A random positive int below 0x00FFFFFF, the range of view ids that aapt never gives out.
	 */
	public static int randomInt()
	{
		// nextInt gives 0 to 0xFFFFFD, so the result runs from 1 to 0xFFFFFE and is never 0.
		return 1 + random.nextInt(0x00FFFFFE);
	}

	/**
	 * A random int from 0 up to, not including, bound.
	 */
	public static int randomInt(int bound)
	{
		return random.nextInt(bound);
	}
}

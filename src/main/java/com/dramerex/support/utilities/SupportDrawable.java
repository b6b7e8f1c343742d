package com.dramerex.support.utilities;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dramerex.support.SupportApplication;

/**
 * Drawables from bitmaps and resources, at a given size. Sizes given as float are inches, as int
 * pixels.
 */
public class SupportDrawable
{
	/**
	 * @return the bitmap as a drawable, or null for a null bitmap
	 */
	public static Drawable fromBitmap(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		return new BitmapDrawable(SupportApplication.getInstance().getResources(), bitmap);
	}

	/**
	 * Colors every pixel of drawable that is not transparent, and returns it.
	 */
	public static Drawable tint(Drawable drawable, int color)
	{
		if (drawable == null)
			return null;

		// mutate() gives this drawable its own state, so the filter does not tint other drawables
		// loaded from the same resource.
		drawable = drawable.mutate();
		// SRC_IN keeps each pixel's alpha and replaces its color, which is why transparent pixels
		// stay transparent.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		return drawable;
	}

	public static Drawable fromResource(int resource, float inches)
	{
		return fromResource(resource, SupportMath.inches(inches));
	}

	public static Drawable fromResource(int resource, int size)
	{
		return fromBitmap(SupportBitmap.fromResource(resource, size));
	}

	/**
	 * The icon size of list rows (SupportListItemView.getIconSize()).
	 */
	public static Drawable fromResourceSmall(int resource)
	{
		// 0.16 inches gives 26 pixels at 160 dpi when UI_SCALE_ALL is 1.
		return fromResource(resource, 0.16f);
	}
}

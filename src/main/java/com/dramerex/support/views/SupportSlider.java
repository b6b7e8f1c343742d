/*
 * Draws a horizontal track with a round thumb and maps touches along the track to a float from 0
 * to 1, stored under the preference key through SupportApplication. onDraw and onTouchEvent both
 * inset the track by the padding plus the thumb radius, so the thumb centre stays inside the view
 * at both ends. The value is read back from the preference on every draw.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dramerex.support.SupportApplication;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;

/**
 * A horizontal slider for a float preference between 0 and 1. The thumb is drawn wherever the
 * stored value says, so a value rewritten by on_change shows at the next redraw. Dragging saves
 * the value and then runs on_change.
 */
public class SupportSlider extends View
{
	private String preference;
	private Runnable on_change;

	private Paint track_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint thumb_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int thumb_radius;

	public SupportSlider(Context context, String preference, Runnable on_change)
	{
		super(context);
		this.preference = preference;
		this.on_change = on_change;

		SupportTheme theme = SupportTheme.get(context);
		track_paint.setColor(SupportColors.translucent(theme.getForeground()));
		track_paint.setStrokeWidth(SupportMath.inches(1f / 32));
		track_paint.setStrokeCap(Paint.Cap.ROUND);
		thumb_paint.setColor(theme.getAccent());

		thumb_radius = SupportMath.inches(1f / 16);
		setMinimumHeight(SupportMath.inches(0.25f));
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SupportMath.inches(0.25f)));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// A stored value outside 0 to 1 is clamped for drawing only; a missing one shows as 0.
		float value = Math.max(0f, Math.min(1f, SupportApplication.getFloat(preference, 0f)));
		int left = getPaddingLeft() + thumb_radius;
		int right = getWidth() - getPaddingRight() - thumb_radius;
		int y = getHeight() / 2;

		canvas.drawLine(left, y, right, y, track_paint);
		canvas.drawCircle(left + value * (right - left), y, thumb_radius, thumb_paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Keeps a surrounding scroll view from taking the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);

				int left = getPaddingLeft() + thumb_radius;
				int right = getWidth() - getPaddingRight() - thumb_radius;
				// Touch x maps linearly: with left 20 and right 220, x 120 gives 0.5; a view too
				// narrow for a track gives 0.
				float value = right > left ? (event.getX() - left) / (right - left) : 0f;

				SupportApplication.setFloat(preference, Math.max(0f, Math.min(1f, value)));
				if (on_change != null)
					on_change.run();
				// Redraws after on_change, so the thumb shows any value that callback wrote back.
				invalidate();
				return true;

			default:
				// Up, cancel and other actions are consumed without changing the value.
				return true;
		}
	}
}

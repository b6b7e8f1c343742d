/*
 * Draws a two-state switch and keeps its state. A tap calls toggle, which flips checked, redraws
 * and then runs the change listener, while setChecked changes state and redraws without running
 * it. onDraw reads checked on every draw to pick the track colour and the thumb's side, so each
 * state change is followed by invalidate. Locking blocks only toggle; setChecked still works on a
 * locked toggle.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;

/**
 * A switch drawn as a rounded track with a round thumb: accent and thumb on the right when
 * checked, translucent foreground and thumb on the left when not. A locked toggle is drawn faded
 * and ignores taps and toggle().
 */
public class SupportToggle extends View
{
	private boolean checked;
	private boolean locked;
	private Runnable on_check_changed;

	private int fg;
	private int bg;
	private int accent;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public SupportToggle(Context context)
	{
		super(context);

		SupportTheme theme = SupportTheme.get(context);
		fg = theme.getForeground();
		bg = theme.getBackground();
		accent = theme.getAccent();

		// The track's ends are half-circles as tall as the view, so this box gives a track about
		// 1.9 heights long.
		setLayoutParams(new LinearLayout.LayoutParams(SupportMath.inches(0.375f), SupportMath.inches(0.2f)));
		setClickable(true);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				toggle();
			}
		});
	}

	/**
	 * Does not run the listener.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		invalidate();
	}

	public boolean getChecked()
	{
		return checked;
	}

	public void setOnCheckChanged(Runnable on_check_changed)
	{
		this.on_check_changed = on_check_changed;
	}

	public void toggle()
	{
		// The check comes before any change, so a locked toggle neither flips nor runs the
		// listener, whether tapped or called directly.
		if (locked)
			return;

		checked = !checked;
		invalidate();

		if (on_check_changed != null)
			on_check_changed.run();
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
		// The view stays clickable while locked; its taps still reach toggle, which returns at
		// once.
		setAlpha(locked ? 0.4f : 1f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// With 0.2 inches of height and no padding, radius is 0.1 inches. The thumb, of radius
		// 0.075 inches, sits one radius in from the chosen end, centred in that end's curve.
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = height / 2;
		track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + height);

		paint.setColor(checked ? accent : SupportColors.translucent(fg));
		canvas.drawRoundRect(track, radius, radius, paint);

		float x = checked ? track.right - radius : track.left + radius;
		paint.setColor(bg);
		canvas.drawCircle(x, track.centerY(), radius * 0.75f, paint);
	}
}

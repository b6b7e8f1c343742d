/*
 * Builds a full-size loading view: a tinted icon that starts rotating whenever it is attached to a
 * window, with a bold uppercase label below it. Both sit in a vertical LinearLayout, centered
 * inside a RelativeLayout that fills its parent.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;

public class SupportViews
{
	public static RelativeLayout getLoadingView(final Context context, int drawable_id, int color, String text)
	{
		ImageView icon = new ImageView(context);
			icon.setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResource(drawable_id, 0.5f), color));
			// The animation restarts on every attach; nothing is done on detach.
			icon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View view)
				{
					view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
				}

				@Override
				public void onViewDetachedFromWindow(View view)
					{
					}
			});

		TextView label = new TextView(context);
			label.setGravity(Gravity.CENTER);
			// text must not be null, since toUpperCase is called on it directly.
			label.setText(text.toUpperCase());
			label.setTextSize(12);
			label.setTextColor(color);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Each side gets 1/16 inch of padding, converted to pixels by SupportMath.inches.
			label.setPadding (SupportMath.inches(1f / 16), SupportMath.inches(1f / 16), SupportMath.inches(1f / 16), SupportMath.inches(1f / 16));

		LinearLayout view = new LinearLayout(context);
			view.setOrientation(LinearLayout.VERTICAL);
			view.setGravity(Gravity.CENTER);
			view.addView(icon);
			view.addView(label);
			view.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout container = new RelativeLayout(context);
			container.setGravity(Gravity.CENTER);
			container.addView(view);
			// The container uses LinearLayout params, so it is sized to fill a LinearLayout
			// parent.
			container.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return container;
	}
}

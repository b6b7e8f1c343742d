/*
 * Builds a round, raised button from a LinearLayout. Its oval GradientDrawable background is
 * filled with the theme accent, and it stacks a tinted icon above a small bold label made from the
 * icon's resource entry name. fg and bg start as the theme background and accent. setColors
 * recolours the circle and label and, once an icon is set, reloads the icon so its tint follows
 * fg. show and hide switch visibility, optionally through the pop_in and pop_out animations, and
 * setAction sets what a click runs.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;

/**
 * A round button holding a tinted icon over a small word taken from the icon's name. The setters
 * return this so they can be chained. Its tag, set with setTag, is what hasTag compares.
 */
public class SupportFloatingActionButton extends LinearLayout
{
	private Context context;
	private int fg;
	private int bg;
	private int icon;

	private GradientDrawable circle;
	private ImageView image;
	private TextView word;

	public SupportFloatingActionButton(Context c)
	{
		super(c);
		context = c;
		fg = SupportTheme.get(c).getBackground();
		bg = SupportTheme.get(c).getAccent();

		circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		setBackground(circle);

		image = new ImageView(context);
		word = new TextView(context);
		{
			word.setTextSize(7);
			word.setTypeface(Typeface.DEFAULT_BOLD);
			word.setGravity(Gravity.CENTER);
			word.setSingleLine(true);
		}

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		addView(image);
		addView(word);

		// Equal width and height make the oval background draw as a circle.
		int size = SupportMath.inches(0.45f);
		int margin = SupportMath.inches(0.125f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);
		setElevation(SupportMath.inches(0.0625f));
		setClickable(true);

		// Runs after circle and word exist, since setColors touches both; icon is still 0 here, so
		// no icon is loaded.
		setColors(fg, bg);
	}

	/**
	 * fg tints the icon and word, bg fills the circle.
	 */
	public SupportFloatingActionButton setColors(int fg, int bg)
	{
		this.fg = fg;
		this.bg = bg;
		circle.setColor(bg);
		word.setTextColor(fg);
		// The tint is applied to the drawable when it is loaded, so the icon has to be loaded
		// again to pick up the new fg.
		if (icon != 0)
			setIcon(icon);
		return this;
	}

	public SupportFloatingActionButton setIcon(int icon)
	{
		this.icon = icon;
		image.setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResourceSmall(icon), fg));
		try
		{
			// ic_arrow_up gives "ARROW UP".
			word.setText(context.getResources().getResourceEntryName(icon).replaceFirst("^ic_", "").replace('_', ' ').toUpperCase());
		}
		catch (Resources.NotFoundException e)
		{
			// An id with no resource entry leaves the label empty instead of throwing.
			word.setText("");
		}
		return this;
	}

	public SupportFloatingActionButton setAction(final Runnable action)
	{
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (action != null)
					action.run();
			}
		});
		return this;
	}

	public boolean hasTag(String tag)
	{
		// A null tag never matches; String.equals is used against the view tag, so a tag that is
		// not a String never matches either.
		return tag != null && tag.equals(getTag());
	}

	/**
	 * When animated, the button pops in from its centre.
	 */
	public void show(boolean animated)
	{
		setVisibility(VISIBLE);

		if (animated)
			startAnimation(AnimationUtils.loadAnimation(context, R.anim.pop_in));
	}

	public void show()
	{
		show(false);
	}

	/**
	 * When animated, the button becomes GONE only once it has popped out.
	 */
	public void hide(boolean animated)
	{
		// A button that is already GONE is just set GONE again, with no animation.
		if (animated && getVisibility() != GONE)
		{
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					setVisibility(GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			startAnimation(animation);
		}

		else
		{
			setVisibility(GONE);
		}
	}

	public void hide()
	{
		hide(false);
	}
}

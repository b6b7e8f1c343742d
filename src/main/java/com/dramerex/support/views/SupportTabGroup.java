package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;

/**
 * A row of equally wide tabs in the theme colours. A selectable tab stays highlighted in the
 * accent colour after it is tapped, and at most one tab is highlighted at a time; other tabs are
 * plain buttons.
 */
public class SupportTabGroup extends LinearLayout
{
	private Context context;
	private int fg;
	private int bg;
	private int accent;

	public SupportTabGroup(Context c)
	{
		super(c);
		context = c;

		SupportTheme theme = SupportTheme.get(c);
		fg = theme.getForeground();
		bg = theme.getBackground();
		accent = theme.getAccent();

		setOrientation(HORIZONTAL);
		setBackgroundColor(bg);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public SupportTabGroup addTab(String label, final Runnable action, final boolean selectable)
	{
		final TextView tab = new TextView(context);
		{
			tab.setText(label.toUpperCase());
			tab.setTextSize(12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(fg);
			tab.setBackgroundColor(bg);
			tab.setPadding
			(
				SupportMath.inches(0.0625f),
				SupportMath.inches(0.125f),
				SupportMath.inches(0.0625f),
				SupportMath.inches(0.125f)
			);
			// Zero width with weight 1 makes every tab the same width, however long its label.
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			tab.setClickable(true);
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The index is looked up at tap time, so it stays right after earlier tabs are
					// removed.
					if (selectable)
						select(indexOfChild(tab));

					if (action != null)
						action.run();
				}
			});
		}

		addView(tab);
		// Each tab weighs 1, so a sum of the child count gives each tab an equal share: with three
		// tabs, each gets a third.
		setWeightSum(getChildCount());

		return this;
	}

	/**
	 * Only highlights the tab; its action does not run, so this is safe before the views are
	 * shown and off the UI thread.
	 */
	public SupportTabGroup select(int index)
	{
		// An index outside 0 to count - 1 leaves every tab plain.
		for (int i = 0; i < getChildCount(); i++)
		{
			// Every child is expected to be a TextView from addTab; any other child fails this
			// cast.
			TextView tab = (TextView) getChildAt(i);
			tab.setBackgroundColor(i == index ? accent : bg);
			tab.setTextColor(i == index ? bg : fg);
		}

		return this;
	}
}

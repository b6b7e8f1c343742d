/*
 * Builds a duration menu for a row view. The menu holds a "No duration" entry followed by num
 * entries spaced inc minutes apart. A tap writes the minutes, or an empty string for no duration,
 * to the "_duration" setting and updates the row. Call build before getChoices or
 * getSupportListView.
 */
package com.belvitro.hailrecon.choosers;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;

import java.util.ArrayList;

@SuppressWarnings({ "unused" })
public class TimespanChooser
{
	private ArrayList<SupportListItemView> choices;
	private Context context;
	private SupportListItemView mutable;

	public TimespanChooser(SupportListItemView mutable)
	{
		this.context = mutable.getContext();
		this.mutable = mutable;
	}

	public TimespanChooser build(int inc, int num)
	{
		choices = new ArrayList<SupportListItemView>();

		// The "No duration" entry always comes first, so the list holds num + 1 items; with num 0
		// only this entry exists.
		choices.add(new SupportListItemView(context)
				.setTitle("No duration")
				.setAction(new Runnable()
					{
						public void run()
						{
							HailRecon.setString("_duration", "");
							mutable.setTitle("No duration chosen").setRightIcon(R.drawable.ic_close, SupportColors.get("red"));
						}
					}));

		// Entries are multiples of inc: inc 15 and num 4 give 15, 30, 45 and 60 minutes.
		for (int k = 1; k <= num; ++k)
		{
			// These values are final so each entry's runnable keeps its own minutes and label.
			final int minutes = k * inc;
			final SupportDateTime timespan = new SupportDateTime().fromMinutes(minutes);

			choices.add(new SupportListItemView(context)
					.setTitle(timespan.toTimespan())
					.setAction(new Runnable()
						{
							public void run()
							{
								try
								{
									HailRecon.setString("_duration", "" + minutes);
									mutable.setTitle(timespan.toTimespan()).setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
								}
								catch (Exception e) { }
							}
						}));
		}

		return this;
	}

	public ArrayList<SupportListItemView> getChoices()
	{
		return choices;
	}

	// Every call makes a new SupportListView from the current choices, so build must have run
	// first.
	public SupportListView getSupportListView()
	{
		SupportListView menu = new SupportListView(context);

		for (SupportListItemView li : getChoices())
			menu.add(li);

		return menu;
	}
}

/*
 * Gives a row view a runnable that opens a time picker dialog. "Select" stores the time as minutes
 * since midnight in "_time" and shows the local time with a green check. "Clear" empties "_time"
 * and marks the row with a red cross.
 */
package com.belvitro.hailrecon.choosers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.dramerex.support.R;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;
import com.belvitro.hailrecon.HailRecon;

@SuppressWarnings({ "unused" })
public class TimeChooser
{
	private Context context;
	private SupportListItemView mutable;

	public TimeChooser(SupportListItemView mutable)
	{
		this.context = mutable.getContext();
		this.mutable = mutable;
	}

	public Runnable getRunnable()
	{
		return new Runnable()
		{
			public void run()
			{
				// A new picker is made each time the runnable runs, so it does not keep the last
				// chosen time.
				final TimePicker picker = new TimePicker(context);

				new AlertDialog.Builder(context)
					.setView(picker)
					.setPositiveButton("Select", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							SupportDateTime time = new SupportDateTime().fromTimePicker(picker);
							// The time is stored as minutes since midnight; 2:30 PM gives 14 × 60
							// + 30 = 870, stored as "870".
							HailRecon.setString("_time", "" + time.getMinutesSinceMidnight());
							mutable.setTitle(time.toLocalTime()).setRightIcon(R.drawable.ic_check, SupportColors.get("green"));

							dialog.dismiss();
						}
					})
					.setNegativeButton("Clear", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							// Clear stores an empty value, as the row's "No time chosen" says.
							HailRecon.setString("_time", "");
							mutable.setTitle("No time chosen").setRightIcon(R.drawable.ic_close, SupportColors.get("red"));

							dialog.dismiss();
						}
					})
					.create().show();
			}
		};
	}
}

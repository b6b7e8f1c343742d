/*
 * Gives a row view a runnable that opens a date picker dialog. Pressing "Select" stores the chosen
 * date in "_for_date" in short form, shows the long form on the row, and marks the row with a
 * green check.
 */
package com.belvitro.hailrecon.choosers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.dramerex.support.R;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;
import com.belvitro.hailrecon.HailRecon;

@SuppressWarnings({ "unused" })
public class DateChooser
{
	private Context context;
	private SupportListItemView mutable;

	public DateChooser(SupportListItemView mutable)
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
				final DatePicker picker = new DatePicker(context);

				// There is only a positive button, so closing the dialog any other way leaves the
				// stored date and the row unchanged.
				new AlertDialog.Builder(context)
					.setView(picker)
					.setPositiveButton("Select", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							SupportDateTime date = new SupportDateTime().fromDatePicker(picker);
							// The stored value and the row's title use two different formats of
							// the same date.
							HailRecon.setString("_for_date", date.toShortDateString());
							mutable.setTitle(date.toDateString()).setRightIcon(R.drawable.ic_check, SupportColors.get("green"));

							dialog.dismiss();
						}
					})
					.create().show();
			}
		};
	}
}

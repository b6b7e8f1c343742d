/*
 * Builds icon-only status rows from a JSON array of statuses for a row view to pick from. build
 * downloads each status icon, so it blocks until every download ends. Each row carries tags and
 * the status id as metadata. A tap stores the status id and icon path in settings and copies the
 * icon and description onto the row view. getChoices returns null until build has run.
 */
package com.belvitro.hailrecon.choosers;

import android.content.Context;
import android.graphics.Bitmap;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.views.SupportListItemView;
import com.belvitro.hailrecon.HailRecon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "unused" })
public class StatusChooser
{
	private ArrayList<SupportListItemView> choices;
	private Context context;
	private SupportListItemView mutable;

	public StatusChooser(SupportListItemView mutable)
	{
		this.context = mutable.getContext();
		this.mutable = mutable;
	}

	public StatusChooser build(JSONArray statuses)
	{
		choices = new ArrayList<SupportListItemView>();

		for (JSONObject status : SupportJSON.getJSONObjects(statuses))
		{
			try
			{
				// Each icon is downloaded at a size of a quarter inch; this is the only network
				// step, and it runs once per status.
				Bitmap icon = SupportBitmap.fromWeb(status.getString("IconFilePath"), SupportMath.inches(0.25F));

				// A status whose icon cannot be loaded is left out of the list, with no row.
				if (icon == null)
					continue;

				// The tags are "status", "status-" plus WorkflowTypeDescription, and "wflow" plus
				// WorkflowType_id, which is -1 if missing; an id of 3 gives "wflow3".
				SupportListItemView li = new SupportListItemView(context)
					.setPaddingSize(SupportMath.inches(0.0625F))
					.removeHorizontalDivider()
					.setLeftIcon(SupportDrawable.fromBitmap(icon))
					.addTag("status")
					.addTag("status-" + (String) SupportJSON.getValue(status, "WorkflowTypeDescription"))
					.addTag("wflow" + SupportJSON.getLong(status, "WorkflowType_id", -1L))
					.putMetadata("ReconMarkerStatus_id", "" + status.getLong("ReconMarkerStatus_id"))
					.setAsOnlyIcon();

				li.setAction(new Runnable()
					{
						public void run()
						{
							try
							{
								// Both settings are written before the row view changes, and any
								// missing field stops the rest of the update.
								HailRecon.setString("_status", "" + status.getLong("ReconMarkerStatus_id"));
								HailRecon.setString("_icon_file_path", status.getString("IconFilePath"));

								// The icon fetched by build() is reused, so the click action
								// makes no network call on the main thread.
								mutable.setLeftIcon(SupportDrawable.fromBitmap(icon))
									.setTitle(status.getString("StatusDescription"))
									.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
							}
							catch (Exception e) { }
						}
					});

				// A status with a missing ReconMarkerStatus_id throws above and is skipped by the
				// catch.
				choices.add(li);
			}
			catch (Exception e) { }
		}

		return this;
	}

	public ArrayList<SupportListItemView> getChoices()
	{
		return choices;
	}
}

/*
 * Builds the menu list of hail impact dates, each row showing its full UTC date, an impact-rating
 * dot and the impacted households in thousands. The dates come from the impact_dates array cached
 * in the HailRecon store. They are fetched from the ImpactDates endpoint with the session token
 * only when that cache is missing or empty. Tapping a row loads that date on the activity's map
 * fragment and closes the menu. The row matching the stored file_date gets a check mark instead,
 * and tapping it only closes the menu.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.views.ExceptionView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentHailEventsFragment
	extends SupportAsyncFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}
	
	public ReconActivity2 getReconActivity()
	{
		return (ReconActivity2)getSupportActivity();
	}
	
	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportColors.get("white"))
			.getWrapped("Loading recent hail events");
	}
	
	@Override
	public View onCreateView()
	{
		try
		{
			final SupportListView view = new SupportListView(getContext());
			
			// The header reads Recent Hail Events when the stored active flag is true and Sample
			// Hail Dates otherwise. The rows below are built the same way in both cases.
			if (HailRecon.getBoolean("active", false))
			{
				view.add(new SupportListItemView(getContext()).setAsHeader("Hail Recon",
					"Recent Hail Events",
					SupportColors.get("white"), SupportColors.get("orange")));
			}
			else
			{
				view.add(new SupportListItemView(getContext()).setAsHeader("Hail Recon",
					"Sample Hail Dates",
					SupportColors.get("white"), SupportColors.get("orange")));
			}
			
			JSONArray impact_dates = HailRecon.getJSONArray("impact_dates");
			
			// A missing cache and an empty cache both trigger the fetch. The reply is stored, so
			// later openings skip the network call.
			if (impact_dates == null || impact_dates.length() < 1)
			{
				impact_dates = new JSONArray(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ImpactDates",
					new String[][]{{"Token", HailRecon.getString("session_token", "")}}));
				HailRecon.setJSONArray("impact_dates", impact_dates);
			}
			
			for (final JSONObject o : SupportJSON.getJSONObjects(impact_dates))
			{
				int icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_0;
				
				// Ratings 0 to 5 pick the matching dot. Any other value keeps the ic_dot_0 default
				// set above.
				switch (o.getInt("ImpactRating"))
				{
					case 0:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_0;
						break;
					case 1:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_1;
						break;
					case 2:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_2;
						break;
					case 3:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_3;
						break;
					case 4:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_4;
						break;
					case 5:
						icon_resource = com.belvitro.hailrecon.R.drawable.ic_dot_5;
						break;
				}
				
				final SupportListItemView item = new SupportListItemView(getContext());
				// The short UTC date is kept for both the map load and the comparison with the
				// stored file_date below.
				final String file_date = new SupportDateTime().fromLong(o.getString("FileDate")).toShortDateStringUTC();
				
				item.setLeftIcon(icon_resource, SupportColors.get("white"))
					.setTitle(new SupportDateTime().fromLong(o.getString("FileDate")).toFullDateStringUTC())
					.setSubtitle(new DecimalFormat("#,##0").format(o.getInt("ImpactedHouseholds") / 1000) + "k impacted households")
					.setRightIcon(R.drawable.ic_chevron_right)
					.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								getReconActivity().getReconMapFragment().loadMapDate(file_date);
								getReconActivity().closeMenu();
							}
							catch (Exception ex)
							{
								
							}
						}
					});
				
				// When nothing is stored under file_date, today's short date is the default, so
				// today's row gets the check mark.
				if (file_date.equals(
					HailRecon.getString(
						"file_date",
						new SupportDateTime().fromToday().toShortDateString())))
				{
					item.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
					// Replaces the load action set above, so tapping the date that is already
					// shown only closes the menu.
					item.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							getReconActivity().closeMenu();
						}
					});
				}
				
				view.add(item);
			}
			
			return view.getAsSwipeRefreshLayout(
				SupportColors.get("material dark"),
				new Runnable()
				{
					@Override
					public void run()
					{
						// Refresh clears and re-shows the map fragment's recent hail events
						// instead of rebuilding this list.
						getReconActivity().getReconMapFragment().clearRecentHailEvents();
						getReconActivity().getReconMapFragment().showRecentHailEvents();
					}
				});
		}
		catch (final Exception ex)
		{
			// If the session has ended, the user sees a session-expired message instead of the
			// original exception.
			if (!HailRecon.stillSignedIn())
			{
				Exception session_expired = new Exception("Your session has expired. Please log back in.");
				return new ExceptionView(getSupportActivity(), session_expired).send();
			}
			
			return new ExceptionView(getSupportActivity(), ex).send();
		}
	}
}

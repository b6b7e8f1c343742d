/*
 * Builds a list screen of wind-event counts and distances by date for one recon marker, themed
 * white on dark with orange accents. onCreateView first reads the cached "am_wind_dates" array.
 * When that is null or empty, it posts the session token and marker id to the API and caches the
 * reply. It then adds a header, a legend for the abbreviations, and one tappable row per result.
 * Tapping a row passes the chosen date back through HailRecon.setString and closes a hosting
 * ReconMarkerActivity. Pulling to refresh clears the cached key and recreates the fragment, and
 * any failure while building falls back to an ExceptionView.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindDatesFragment extends SupportAsyncFragment
{
	/**
	 * Every view below is built from getContext(), so all of them pick up this white, dark and
	 * orange theme.
	 */
	@Override
	public Context getContext()
	{
		return SupportTheme.make(
			super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}
	
	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(
			getContext(),
			R.drawable.ic_settings,
			SupportColors.get("white")).getWrapped("Loading wind dates");
	}
	
	@Override
	public View onCreateView()
	{
		try
		{
			SupportListView list = new SupportListView(getContext());
			
			list.add(new SupportListItemView(getContext())
				.setAsHeader(
					"Hail Recon",
					"Address Marker Wind Dates",
					SupportColors.get("white"),
					SupportColors.get("orange")));
			
			
			list.add(new SupportListItemView(getContext())
				.setTitle("Legend")
				.setTable(new String[][]
				{
					{ "Trn", "Tornado" },
					{ "ST", "Severe Thunderstorm" },
					{ "Wnd", "Wind" },
					{ "Wrng", "Warning" },
					{ "Ct", "Count" },
					{ "Rprt", "Report" },
					{ "Dist", "Distance in mi." }
				}, SupportColors.get("orange")));
			
			
			JSONArray results = HailRecon.getJSONArray("am_wind_dates");
			
			// The check is on length, so an empty array cached by an earlier call also triggers a
			// fresh request.
			if (results == null || results.length() < 1)
			{
				try
				{
					String url = HailRecon.getAPILocation() + "mobile2g/ReconMarkerWindDates";
					
					// The token and the ReconMarker_id from the fragment's data each default to an
					// empty string when absent.
					String response = HailRecon.post(url,
						new String[] { "Token", HailRecon.getString("session_token", "") },
						new String[] { "ReconMarker_id", getData().getString("ReconMarker_id", "") });
					
					results = new JSONArray(response);
				}
				catch (Exception exception)
				{
					// Any network or parse failure becomes an empty array, which later yields the
					// single "No data found" row instead of an error view.
					results = new JSONArray("[]");
				}
				
				HailRecon.setJSONArray("am_wind_dates", results);
				HailRecon.setJSONArray("am_wind_dates_2", results);
			}
				
			for (JSONObject result : SupportJSON.getJSONObjects(results))
			{
				// The short date is captured as final for the row's click action, while the row
				// title uses the full date string.
				final String file_date = new SupportDateTime().fromLong(result.getString("FileDate")).toShortDateStringUTC();
				
				// Each cell defaults to an empty string so a missing or JSON-null field shows
				// blank, e.g. {"WindReportCount":3,"WindReportDistance":null} gives "3" and "".
				String trn_wrng_count = "";
				String trn_wrng_dist = "";
				String st_wrng_count = "";
				String st_wrng_dist = "";
				String wnd_rprt_count = "";
				String wnd_rprt_dist = "";
				
				if (result.has("TornadoWarningCount") && !result.isNull("TornadoWarningCount"))
					trn_wrng_count = "" + result.getInt("TornadoWarningCount");
				if (result.has("TornadoWarningDistance") && !result.isNull("TornadoWarningDistance"))
					trn_wrng_dist = "" + result.getDouble("TornadoWarningDistance");
				if (result.has("SevereThunderstormWarningCount") && !result.isNull("SevereThunderstormWarningCount"))
					st_wrng_count = "" + result.getInt("SevereThunderstormWarningCount");
				if (result.has("SevereThunderstormWarningDistance") && !result.isNull("SevereThunderstormWarningDistance"))
					st_wrng_dist = "" + result.getDouble("SevereThunderstormWarningDistance");
				if (result.has("WindReportCount") && !result.isNull("WindReportCount"))
					wnd_rprt_count = "" + result.getInt("WindReportCount");
				if (result.has("WindReportDistance") && !result.isNull("WindReportDistance"))
					wnd_rprt_dist = "" + result.getDouble("WindReportDistance");
				
				list.add(new SupportListItemView(getContext())
					.setLeftIcon(com.belvitro.hailrecon.R.drawable.ic_launcher_white, SupportColors.get("white"))
					.setTitle(new SupportDateTime().fromLong(result.getString("FileDate")).toFullDateStringUTC())
					.setRightIcon(R.drawable.ic_chevron_right)
					.setTable(new String[][]
					{
						{ "Trn Wrng Ct.", trn_wrng_count },
						{ "Trn Wrng Dist.", trn_wrng_dist },
						{ "ST Wrng Ct.", st_wrng_count },
						{ "ST Wrng Dist.", st_wrng_dist },
						{ "Wnd Rprt Ct.", wnd_rprt_count },
						{ "Wnd Rprt Dist.", wnd_rprt_dist }
					}, SupportColors.get("orange")).setAction(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The date and a "wind" stack value are stored before finishing,
								// so they are in place when control leaves this screen; any
								// exception here is swallowed.
								HailRecon.setString("goto_date", file_date);
								
								HailRecon.setString("stack", "wind");
								
								// Only a ReconMarkerActivity host is closed; under any other host
								// the values are stored but the screen stays open.
								if (getSupportActivity() instanceof ReconMarkerActivity)
									getSupportActivity().finish();
							}
							catch (Exception ignored)
							{
								
							}
						}
					}));
			}
			
			// Checked after the loop, so the placeholder appears only when the fetch or cache
			// produced no objects.
			if (results.length() < 1)
			{
				list.add(new SupportListItemView(getContext())
					.setLeftIcon(R.drawable.ic_info_outline)
					.setTitle("No data found"));
			}
			
			
			return list.getAsSwipeRefreshLayout(SupportColors.get("black"), new Runnable()
			{
				@Override
				public void run()
				{
					// The cached key is blanked through setString before recreate() runs
					// onCreateView again.
					HailRecon.setString("am_wind_dates", "");
					recreate();
				}
			});
		}
		catch (Exception exception)
		{
			// When the session has lapsed, the user sees a log-in message instead of the raw
			// exception that caused the failure.
			if (!HailRecon.stillSignedIn())
			{
				return new ExceptionView(getSupportActivity(),
					new Exception("Your session has expired. Please log back in."))
					.send();
			}
			else
			{
				return new ExceptionView(getSupportActivity(), exception).send();
			}
		}
	}
}

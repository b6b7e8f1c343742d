/*
 * Shows the impact dates for one recon marker, whose id comes from the fragment's data bundle.
 * Results are cached under "am_impact_dates" and copied to "am_impact_dates_2". When the cache is
 * missing or empty, the ReconMarkerImpactDates endpoint is posted and its reply stored; a failed
 * request is stored as an empty array. Each date becomes a row with a table of counts at four
 * distances. Tapping a row stores the date under "goto_date" and "impact" under "stack", then
 * finishes the host if it is a ReconMarkerActivity. Pulling down clears the cache and recreates
 * the fragment. Any other exception is turned into an ExceptionView.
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
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImpactDatesFragment extends SupportAsyncFragment
{
    /**
     * Applies the same white, material dark and orange theme used by the other menu fragments.
     */
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("white"),
                SupportColors.get("material dark"),
                SupportColors.get("orange"));
    }

    /**
     * Shown while the list is being built, labelled "Loading impact dates".
     */
    public View onCreateLoadingView()
    {
        return new SupportLoadingView2(
                this.getContext(),
                R.drawable.ic_settings,
                SupportColors.get("white")).getWrapped("Loading impact dates");
    }

    public View onCreateView()
    {
        try
        {
            SupportListView list_view =
                    new SupportListView(getContext());

            list_view.add(new SupportListItemView(getContext())
                    .setAsHeader("Hail Recon",
                            "Address Marker Impact Dates",
                            SupportColors.get("white"),
                            SupportColors.get("orange")));

            // A null or zero-length cache triggers the request. Because a failure caches "[]",
            // every later build of this view retries until the server returns something.
            JSONArray json_array = HailRecon.getJSONArray("am_impact_dates");

            if (json_array == null || json_array.length() < 1)
            {
                try
                {
                    // A missing "ReconMarker_id" in the bundle is sent as an empty string, not
                    // rejected here.
                    json_array = new JSONArray(HailRecon.post(
                            HailRecon.getAPILocation() + "mobile2g/ReconMarkerImpactDates", new String[][] {
                            {"Token", HailRecon.getString("session_token", "")},
                            {"ReconMarker_id", getData().getString("ReconMarker_id", "")}
                    }));
                }
                catch(Exception e)
                {
                    // Any network or parse failure becomes an empty list, so the view shows the
                    // "No data found" row instead of an error view.
                    json_array = new JSONArray("[]");
                }

                HailRecon.setJSONArray("am_impact_dates", json_array);
                // The refresh action clears only the first key, so this copy keeps the last
                // fetched array.
                HailRecon.setJSONArray("am_impact_dates_2", json_array);
            }

            for(JSONObject json_item : SupportJSON.getJSONObjects(json_array))
            {
                /**
                 *
                 * json_item = {
                 *      "AtLocation": "0",
                 *      "Within1Mile": "0",
                 *      "Within3Mile": "0",
                 *      "Within10Mile": "0",
                 *      "FileDate": "/Date(1471406400000)/"
                 * }
                 */

                int icon = com.belvitro.hailrecon.R.drawable.ic_launcher_white;

                final String file_date =
                        new SupportDateTime().fromLong(json_item.getString("FileDate")).toShortDateStringUTC();

                SupportListItemView list_item = new SupportListItemView(getContext());
                list_item.setLeftIcon(icon, SupportColors.get("white"))
                        .setTitle(new SupportDateTime().fromLong(json_item.getString("FileDate")).toFullDateStringUTC())
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setTable(new String[][] {
                                {"At Location",
                                        (String) SupportJSON.getValue(json_item, "AtLocation", "")},
                                {"Within 1 mi",
                                        (String) SupportJSON.getValue(json_item, "Within1Mile", "")},
                                {"Within 3 mi",
                                        (String) SupportJSON.getValue(json_item, "Within3Mile", "")},
                                {"Within 10 mi",
                                        (String) SupportJSON.getValue(json_item, "Within10Mile", "")}
                        }, SupportColors.get("orange"))
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Both values are stored before the host is checked. When the
                                    // host is not a ReconMarkerActivity, the values are still
                                    // saved but the screen stays open.
                                    HailRecon.setString("goto_date", file_date);
                                    HailRecon.setString("stack", "impact");

                                    if (getSupportActivity() instanceof ReconMarkerActivity)
                                        getSupportActivity().finish();
                                }
                                catch(Exception e)
                                { }
                            }
                        });

                list_view.add(list_item);
            }

            // Checked after the loop, so this row appears only when the server or the cache
            // produced no items.
            if (json_array.length() < 1)
                list_view.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_info_outline)
                        .setTitle("No data found"));

            return list_view.getAsSwipeRefreshLayout(SupportColors.get("black"), new Runnable()
            {
                @Override
                public void run()
                {
                    // Overwrites the cached array with an empty string before recreate() rebuilds
                    // the view, so the previous results are not reused.
                    HailRecon.setString("am_impact_dates", "");

                    recreate();
                }
            });
        }
        catch(Exception e)
        {
            // The session is checked first, so an expired sign-in shows a log-in message instead
            // of the original exception.
            if (!HailRecon.stillSignedIn())
                return new ExceptionView(getSupportActivity(), new Exception("Your session has expired. Please log back in.")).send();

            return new ExceptionView(getSupportActivity(), e).send();
        }
    }
}

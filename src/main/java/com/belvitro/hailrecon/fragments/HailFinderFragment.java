/*
 * Builds a list of hail events for the map's current viewport and date range, using the server
 * reply or a cached JSON array stored under "hail_finder". onCreateView either posts the viewport
 * corners and the "from"/"thru" dates to the HailFinder endpoint and caches the parsed reply, or
 * reads the cache when it is long enough. Each returned object becomes a row showing an
 * impact-rating dot, the date and a household count. Tapping a row makes the host activity's map
 * fragment load that date and installs a back action that returns to these results. Pulling down
 * clears the cache and replaces the menu fragment with a fresh instance, which forces a new
 * request.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HailFinderFragment extends SupportAsyncFragment
{
    /**
     * Wraps the base context in a theme of white, material dark and orange, so every view built
     * with getContext() here takes those colors.
     */
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("white"),
                SupportColors.get("material dark"),
                SupportColors.get("orange"));

    }

    /**
     * Unchecked cast: the host must be a ReconActivity2, and the row actions and the error handler
     * all go through it.
     */
    public ReconActivity2 getReconActivity()
    {
        return (ReconActivity2) getSupportActivity();
    }

    /**
     * Shown while the results are being produced, labelled "Finding hail".
     */
    public View onCreateLoadingView()
    {
        return new SupportLoadingView2(
                this.getContext(),
                R.drawable.ic_settings,
                SupportColors.get("white")).getWrapped("Finding hail");
    }

    /**
     * Holds the parsed results for this instance, taken either from the network reply or from the
     * cache.
     */
    JSONArray hail_finder;

    public View onCreateView()
    {
        final SupportListView list_view =
                new SupportListView(getActivity());

        list_view.add(new SupportListItemView(getContext()).setAsHeader(
                        "Hail Recon",
                        "Hail Finder Results",
                        SupportColors.get("white"),
                        SupportColors.get("orange")));

        // The request, the parsing and the building of every row share one catch. A failed post, a
        // malformed reply or a missing key in any item stops adding rows at that point. Rows
        // already added stay, and the footer is still appended.
        try
        {
            // Coordinates are sent rounded to two decimals with grouping commas, e.g. 41.2565
            // becomes "41.26", in the US form whatever the device's locale.
            DecimalFormat latlng_fmt = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

            // A cached value shorter than three characters counts as no cache. Both a cleared ""
            // and an empty "[]" (two characters) trigger a new request, while anything longer is
            // parsed as the cached array.
            if (HailRecon.getString("hail_finder", "").length() < 3)
            {
                // The reply is parsed before setJSONArray runs, so a non-JSON reply throws and
                // nothing is cached. The date defaults apply only when "from" or "thru" was never
                // stored: the last 24 months through today.
                HailRecon.setJSONArray("hail_finder", hail_finder = new JSONArray(HailRecon.post(
                        HailRecon.getAPILocation() + "mobile2g/HailFinder", new String[][] {
                        {"Token", HailRecon.getString("session_token", "")},
                        {"nElat", ""+latlng_fmt.format(HailRecon.getDouble("viewing_ne_lat"))},
                        {"nElng", ""+latlng_fmt.format(HailRecon.getDouble("viewing_ne_lon"))},
                        {"sWlat", ""+latlng_fmt.format(HailRecon.getDouble("viewing_sw_lat"))},
                        {"sWlng", ""+latlng_fmt.format(HailRecon.getDouble("viewing_sw_lon"))},
                        {"fromDate", HailRecon.getString("from", new SupportDateTime().fromToday().subtractMonths(24).toShortDateString())},
                        {"thruDate", HailRecon.getString("thru", new SupportDateTime().fromToday().toShortDateString())}
                })));
            }
            else
                hail_finder = HailRecon.getJSONArray("hail_finder");

            for(JSONObject item : SupportJSON.getJSONObjects(hail_finder))
            {
                /**
                 *
                 * item = {
                 *      "FileDate": "/Date(1505349600000)/",
                 *      "ImpactedHouseholds": 9328,
                 *      "ImpactRating": 3
                 * }
                 *
                 */

                int icon = com.belvitro.hailrecon.R.drawable.ic_dot_0;

                // Ratings 1 to 5 pick the matching dot. A rating of 0, or any other value such as
                // -1 or 7, keeps ic_dot_0.
                switch(item.getInt("ImpactRating"))
                {
                    case 1: icon = com.belvitro.hailrecon.R.drawable.ic_dot_1;
                        break;

                    case 2: icon = com.belvitro.hailrecon.R.drawable.ic_dot_2;
                        break;

                    case 3: icon = com.belvitro.hailrecon.R.drawable.ic_dot_3;
                        break;

                    case 4: icon = com.belvitro.hailrecon.R.drawable.ic_dot_4;
                        break;

                    case 5: icon = com.belvitro.hailrecon.R.drawable.ic_dot_5;
                        break;

                    case 0:
                    default:
                        break;
                }

                // UTC short date string. It is passed to the map when the row is tapped and
                // compared with the stored "file_date" below.
                final String file_date =
                        new SupportDateTime().fromLong(item.getString("FileDate")).toShortDateStringUTC();

                SupportListItemView list_item = new SupportListItemView(getContext());
                // Households are divided by 1000 in integer arithmetic before formatting. For
                // example, 9328 shows as "9k" and anything under 1000 shows as "0k".
                list_item.setLeftIcon(icon, SupportColors.get("white"))
                        .setTitle(new SupportDateTime().fromLong(item.getString("FileDate")).toFullDateStringUTC())
                        .setSubtitle(new DecimalFormat("#,##0").format(
                                item.getInt("ImpactedHouseholds") / 1000) + "k impacted households")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The map loads the date first, then the menu closes, then the
                                    // back action is set. That back action clears itself before
                                    // reopening the hail finder, so it fires only once.
                                    getReconActivity().getReconMapFragment().loadMapDate(file_date);
                                    getReconActivity().closeMenu();
                                    getReconActivity().getReconMapFragment().setBackAction(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getReconActivity().getReconMapFragment().setBackAction(null);
                                            getReconActivity().getReconMapFragment().showHailFinder();
                                        }

                                    }, "Back to Results");
                                }
                                catch(Exception e)
                                { }
                            }
                        });

                // The row whose date matches the one stored as "file_date" (today's short date if
                // unset) gets a green check. Its action is replaced so that tapping it only closes
                // the menu instead of reloading the map.
                if (file_date.equals(HailRecon.getString("file_date",
                        new SupportDateTime().fromToday().toShortDateString())))
                    list_item.setRightIcon(R.drawable.ic_check,
                            SupportColors.get("green")).setAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    getReconActivity().closeMenu();
                                }
                            });

                list_view.add(list_item);
            }
        }
        catch(Exception e)
        {
            // The dialog is posted to the UI thread. A signed-out session shows the expiry dialog
            // and skips the server message.
            getReconActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!HailRecon.stillSignedIn())
                    {
                        ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                        return;
                    }

                    getReconActivity().showDialog("Our server cannot handle this request. Either nothing was found or the request was too large for us to handle.");
                }
            });
        }

        // This footer row is added whether or not the fetch succeeded.
        list_view.add(new SupportListItemView(getContext()).setSubtitle("Pull down to refresh"));

        return list_view.getAsSwipeRefreshLayout(SupportColors.get("black"), new Runnable()
        {
            @Override public void run()
            {
                // Clearing the cache to "" makes the new instance's length check fall under three,
                // so it posts a fresh request.
                HailRecon.setString("hail_finder", "");

                getReconActivity().setMenuFragment
                        (new HailFinderFragment());
            }
        });
    }
}

/*
 * Presents a menu of preset date ranges for the hail finder. Each row writes a label to
 * "date_range_text", start and end dates to "from" and "thru", clears the "hail_finder" cache, and
 * swaps the menu to a new HailFinderFragment. Because the cache is empty, that fragment then
 * requests results for the chosen range. "from" and "thru" are the same keys HailFinderFragment
 * reads. When they were never set, that fragment falls back to its own 24-month default. The back
 * action installed while the view is built returns to MapOptionsFragment.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconActivity2;

public class HailFinderSettingsFragment extends SupportAsyncFragment
{
    /**
     * Uses the same white, material dark and orange theme as the results list, so the two menus
     * look alike.
     */
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("white"),
                SupportColors.get("material dark"),
                SupportColors.get("orange"));

    }

    /**
     * Unchecked cast: the host must be a ReconActivity2 for the back action and every row action.
     */
    public ReconActivity2 getReconActivity()
    {
        return (ReconActivity2) getSupportActivity();
    }

    public View onCreateView()
    {
        final SupportListView list_view =
                new SupportListView(this.getContext());

        // Set each time the view is built, replacing whatever back action the activity held, so
        // back from this menu opens the map options menu.
        this.getReconActivity().setBackAction(new Runnable()
        {
            @Override
            public void run()
            {
                getReconActivity().setMenuFragment(new MapOptionsFragment());
            }
        });

        list_view.add(new SupportListItemView(getContext())
                .setAsHeader("Hail Recon",
                        "Date Range",
                        SupportColors.get("white"),
                        SupportColors.get("orange")));

        // Rolling ranges: "from" is today minus N months and "thru" is today. The 24, 12, 6 and 3
        // month rows differ only in N and the label.
        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_view_comfy)
                .setTitle("Last 24 Months")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Last 24 Months");
                        // The months are subtracted before formatting. For example, N = 24 gives a
                        // start date two years before today.
                        HailRecon.setString("from", new SupportDateTime().fromToday().subtractMonths(24).toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toShortDateString());

                        // The cache must be emptied here. Otherwise the next HailFinderFragment
                        // finds the old results (longer than three characters) and shows them for
                        // the previous range.
                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_view_module)
                .setTitle("Last 12 Months")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Last 12 Months");
                        HailRecon.setString("from", new SupportDateTime().fromToday().subtractMonths(12).toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_view_compact)
                .setTitle("Last 6 Months")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Last 6 Months");
                        HailRecon.setString("from", new SupportDateTime().fromToday().subtractMonths(6).toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_view_stream)
                .setTitle("Last 3 Months")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Last 3 Months");
                        HailRecon.setString("from", new SupportDateTime().fromToday().subtractMonths(3).toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_event_note)
                .setTitle("This Year")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "This Year");
                        // Both ends derive from today's date, moved by toEarlyJanuary and
                        // toLateDecember respectively.
                        HailRecon.setString("from", new SupportDateTime().fromToday().toEarlyJanuary().toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toLateDecember().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_event)
                .setTitle("Last Year")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Last Year");
                        // Subtracting 12 months first puts the date in the previous calendar year
                        // whatever today's month is. The same January and December adjustments
                        // then give that year's bounds.
                        HailRecon.setString("from", new SupportDateTime().fromToday().subtractMonths(12).toEarlyJanuary().toShortDateString());
                        HailRecon.setString("thru", new SupportDateTime().fromToday().subtractMonths(12).toLateDecember().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        list_view.add(new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_view_comfy)
                .setTitle("Everything")
                .setRightIcon(R.drawable.ic_navigate_next)
                .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HailRecon.setString("date_range_text", "Everything");
                        // A fixed literal start instead of one computed from today; only "thru"
                        // moves with the current date.
                        HailRecon.setString("from", "2011-01-01");
                        HailRecon.setString("thru", new SupportDateTime().fromToday().toShortDateString());

                        HailRecon.setString("hail_finder", "");

                        getReconActivity().setMenuFragment(new HailFinderFragment());
                    }
                }));

        // Returned as a plain list with no pull-to-refresh, unlike the results screens.
        return list_view;
    }
}

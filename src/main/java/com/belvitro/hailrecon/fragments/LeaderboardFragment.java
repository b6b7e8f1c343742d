/*
 * Builds the canvassing leaderboard: two settings rows for the metric and the date range, then one
 * row per user score returned by the CanvassingLeaderboard endpoint. The chosen metric and range
 * live in HailRecon string preferences, each stored as a display label plus the value sent to the
 * server. The two pickers write these preferences and call recreate(), and onCreateView reads them
 * back when building the list. A row opens the detail screen through LeaderboardActivity when the
 * score is the viewer's own, or when it marks the viewer as account admin or able to see all
 * markers; before opening, it stores the user's name as that screen's title.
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
import com.belvitro.hailrecon.activities.LeaderboardActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardFragment extends SupportAsyncFragment
{
    /**
     * Holds the list built by the most recent onCreateView call; it is assigned there and returned
     * as the fragment's view.
     */
    private SupportListView list_view;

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
                SupportColors.get("white"))
                    .getWrapped("");
    }

    public LeaderboardActivity getLeaderboardActivity()
    {
        // Unchecked cast: the fragment only works inside a LeaderboardActivity.
        return (LeaderboardActivity) getSupportActivity();
    }

    @Override
    public View onCreateView()
    {
        getLeaderboardActivity()
                .setTitle("Canvassing Leaderboard");

        list_view = new SupportListView(
            getContext());

        // The label shown here and the metric code sent below are stored together by selectMetric,
        // so their defaults must agree: "Contact Attempts" is the label for code "0".
        list_view.add(
            new SupportListItemView(
                getContext())
                    .setRightIcon(
                        R.drawable.ic_info_outline)
                    .setTable(
                        new String[][]
                        {
                            { "Metric", HailRecon.getString("leaderboard_metric_label", "Contact Attempts") }
                        }, SupportColors.get("orange"))
                    .setAction(
                        selectMetric()));

        // The label defaults to "Today", matching the request below, whose From and Thru both
        // default to today's date.
        list_view.add(
            new SupportListItemView(
                getContext())
                    .setRightIcon(
                        R.drawable.ic_info_outline)
                    .setTable(
                        new String[][]
                        {
                            { "Date Range", HailRecon.getString("leaderboard_date_label", "Today") }
                        }, SupportColors.get("orange"))
                    .setAction(
                        selectDateRange()));

        // Posts synchronously with the stored range and metric; each element of the returned array
        // is one user's score.
        JSONArray user_score_array = SupportJSON.parseArray(
            HailRecon.post(
                HailRecon.getAPILocation() + "mobile2g/CanvassingLeaderboard",
                new String[][]
                {
                    { "Token", HailRecon.getString("session_token", "") },
                    { "From", HailRecon.getString("leaderboard_from", new SupportDateTime().fromToday().toShortDateString()) },
                    { "Thru", HailRecon.getString("leaderboard_thru", new SupportDateTime().fromToday().toShortDateString()) },
                    { "Metric", HailRecon.getString("leaderboard_metric", "0") },
                }));

        for (final JSONObject user_score : SupportJSON.getJSONObjects(user_score_array))
        {
            // Kept as the server's strings. MetricPercent is left empty when absent so the badge
            // can show "---", while the two counts default to "0".
            final String
            metric_percent = SupportJSON.getString(user_score, "MetricPercent", ""),
            metric_count = SupportJSON.getString(user_score, "MetricCount", "0"),
            total_count = SupportJSON.getString(user_score, "TotalCount", "0");

            Boolean meets_quota = true;

            // A user is shown grey rather than green when the percent is exactly "0.0" or the
            // count is "0". For example, percent "" with count "3" stays green, while percent
            // "12.5" with count "0" turns grey.
            if (
                (!metric_percent.isEmpty() && "0.0".equals(metric_percent)) ||
                "0".equals(metric_count))
            {
                meets_quota = false;
            }

            // Missing flags count as false, so a row is only tappable when the server sets at
            // least one of them to true.
            Boolean is_me = SupportJSON.getBoolean(user_score, "IsMe", false);
            Boolean can_see_all = SupportJSON.getBoolean(user_score, "CanSeeAllMarkers", false);
            Boolean is_admin = SupportJSON.getBoolean(user_score, "IsAccountAdmin", false);

            // The badge holds two lines, for example "12.5 %" over "3/24" for MetricPercent 12.5,
            // MetricCount 3 and TotalCount 24; its colour comes from meets_quota.
            final SupportListItemView user_row = new SupportListItemView(getContext())
                .setLeftIcon(R.drawable.ic_person)
                .setTitle(SupportJSON.getString(user_score, "UserName", ""))
                .setRightBadge(new String[][]
                {
                    { "", metric_percent.isEmpty() ? "---" : metric_percent + " %" },
                    { "", metric_count + "/" + total_count }
                }, SupportColors.get(meets_quota ? "green" : "grey"));

            // Rows that fail this test get no chevron and no action, so tapping them does nothing.
            if (is_me || is_admin || can_see_all)
            {
                user_row.addRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stored before navigating because LeaderboardDetailFragment reads this
                        // key as its title; "Leaderboard Detail" is used when the score has no
                        // UserName.
                        HailRecon.setString("leaderboard_detail_name",
                            SupportJSON.getString(user_score, "UserName", "Leaderboard Detail"));

                        getLeaderboardActivity()
                                .showLeaderboardDetail (SupportJSON.getString(user_score, "User_id", ""));
                    }
                });
            }

            list_view.add(user_row);
        }

        return list_view;
    }

    /**
     * Returns the action for the date-range row. It opens a menu of preset ranges; picking one
     * stores its label and its From and Thru dates, then rebuilds the screen.
     */
    private Runnable selectDateRange()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                SupportListView lv = new SupportListView(getContext());

                // Most ranges end today; "Yesterday" is that day alone. "Last Week" runs from seven
                // days before this week's first day to the day before it, and "Last Month" spans
                // the first to the last day of the previous month.
                String[][]
                pairs = new String[][]
                {
                    { "Today", new SupportDateTime().fromToday().toShortDateString(), new SupportDateTime().fromToday().toShortDateString() },
                    { "Yesterday", new SupportDateTime().fromToday().subtractDays(1).toShortDateString(), new SupportDateTime().fromToday().subtractDays(1).toShortDateString() },
                    { "This Week", new SupportDateTime().fromToday().toFirstOfWeek().toShortDateString(), new SupportDateTime().fromToday().toShortDateString() },
                    { "Last Week", new SupportDateTime().fromToday().toFirstOfWeek().subtractDays(7).toShortDateString(), new SupportDateTime().fromToday().toFirstOfWeek().subtractDays(1).toShortDateString() },
                    { "Last 7 Days", new SupportDateTime().fromToday().subtractDays(7).toShortDateString(), new SupportDateTime().fromToday().toShortDateString() },
                    { "This Month", new SupportDateTime().fromToday().toFirstOfMonth().toShortDateString(), new SupportDateTime().fromToday().toShortDateString() },
                    { "Last Month", new SupportDateTime().fromToday().subtractMonths(1).toFirstOfMonth().toShortDateString(), new SupportDateTime().fromToday().subtractMonths(1).toLastOfMonth().toShortDateString() },
                    { "Last 30 Days", new SupportDateTime().fromToday().subtractDays(30).toShortDateString(), new SupportDateTime().fromToday().toShortDateString() }
                };

                // Each entry is {label, From, Thru}, and the dates are computed when the menu
                // opens. Counting both ends, "Last 7 Days" covers eight dates and "Last 30 Days"
                // covers thirty-one.
                for (final String[] pair : pairs)
                {
                    lv.add(new SupportListItemView(getContext())
                        .setTitle(pair[0])
                        .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // All three keys are written before recreate() so the rebuilt screen
                            // shows the new label and requests the matching range.
                            HailRecon.setString("leaderboard_date_label", pair[0]);
                            HailRecon.setString("leaderboard_from", pair[1]);
                            HailRecon.setString("leaderboard_thru", pair[2]);

                            recreate();
                        }
                    }));
                }

                lv.showAsMenu();
            }
        };
    }

    /**
     * Returns the action for the metric row: a menu of five metrics, each pairing a label with the
     * numeric code sent as Metric.
     */
    private Runnable selectMetric()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                SupportListView lv = new SupportListView(getContext());

                // Codes run from "0" to "4" in menu order. Because label and code are stored as a
                // pair, adding a metric means adding one entry here.
                String[][]
                pairs = new String[][]
                {
                    { "Contact Attempts", "0" },
                    { "Contact Made", "1" },
                    { "Leads", "2" },
                    { "Qualified", "3" },
                    { "Sales", "4" }
                };

                for (final String[] pair : pairs)
                {
                    lv.add(new SupportListItemView(getContext())
                            .setTitle(pair[0])
                            .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The label is stored first for the row text and the code second for
                            // the request; both must be set before recreate() rebuilds the list.
                            HailRecon.setString("leaderboard_metric_label", pair[0]);
                            HailRecon.setString("leaderboard_metric", pair[1]);

                            recreate();
                        }
                    }));
                }

                lv.showAsMenu();
            }
        };
    }
}

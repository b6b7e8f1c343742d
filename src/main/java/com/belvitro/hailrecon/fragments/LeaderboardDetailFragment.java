/*
 * Shows the records behind one user's leaderboard entry. It posts the session token, the User_id
 * from the fragment's data, and the stored metric and date range to the
 * CanvassingLeaderboardDetail endpoint, then builds one list row per returned record. The screen
 * title comes from the "leaderboard_detail_name" string, which LeaderboardFragment stores just
 * before opening this screen. Each row shows the record's icon, its address as the title, its note
 * as the subtitle, and a small two-line table holding the status description and the formatted
 * creation time.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.LeaderboardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardDetailFragment extends SupportAsyncFragment
{
    /**
     * Wraps the base context in a theme built from white, material dark and orange. Every view in
     * this fragment is created from this themed context rather than the plain one.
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

    public LeaderboardActivity getLeaderboardActivity()
    {
        // The cast is unchecked, so this fragment can only be hosted by a LeaderboardActivity; any
        // other host throws ClassCastException here.
        return (LeaderboardActivity) getSupportActivity();
    }

    @Override
    public View onCreateLoadingView()
    {
        // Placeholder view returned for the loading state: a settings icon tinted white with an
        // empty caption.
        return new SupportLoadingView2(
            getContext(),
            R.drawable.ic_settings,
            SupportColors.get("white"))
                .getWrapped("");
    }

    @Override
    public View onCreateView()
    {
        // Falls back to "0" as the title if no user name has been stored under
        // "leaderboard_detail_name".
        getLeaderboardActivity()
                .setTitle(
                    HailRecon.getString("leaderboard_detail_name", "0"));

        final SupportListView
        list_view = new SupportListView(
            getContext());

        list_view.setLayoutParams(
            new ViewGroup
                .LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        // The request runs synchronously here. From and Thru reuse the range picked on the
        // leaderboard; with nothing stored, From defaults to the day before today and Thru
        // defaults to today.
        JSONArray marker_model_array = SupportJSON.parseArray(
            HailRecon.post(
                HailRecon.getAPILocation() + "mobile2g/CanvassingLeaderboardDetail",
                new String[][]
                {
                    { "Token", HailRecon.getString("session_token", "") },
                    { "User_id", getData().getString("User_id", "") },
                    { "Metric", HailRecon.getString("leaderboard_metric", "0") },
                    { "From", HailRecon.getString("leaderboard_from", new SupportDateTime().fromToday().subtractDays(1).toShortDateString()) },
                    { "Thru", HailRecon.getString("leaderboard_thru", new SupportDateTime().fromToday().toShortDateString()) },
                }));

        // Each element of the response becomes one row, shown in the order the server returns
        // them.
        for (final JSONObject marker_model : SupportJSON.getJSONObjects(marker_model_array))
        {
            // Stays null when the record has no readable "Created" value, and the row's time line
            // is then left empty instead of being parsed.
            String created_date = null;
            try
            {
                created_date = marker_model.getString("Created");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Inner list used only as a two-line table, with the status description over the
            // creation time. Its padding and background are cleared so it sits flush inside the
            // outer row.
            SupportListView table = new SupportListView(getContext());
            table.addRow(
                new SupportListItemView(
                        getContext())
                            .setLabel(
                                SupportJSON.getString(
                                    marker_model,
                                    "StatusDesc", ""))
                            .setPaddingSize(0)
                            .setBackground(0),
                new SupportListItemView(
                        getContext())
                            .setLabel(
                                created_date != null ?
                                    new SupportDateTime()
                                        .fromLong(created_date)
                                            .toFullDateStringWithTime()
                                                :
                                    "")
                            .setPaddingSize(0)
                            .setBackground(0));



            // Missing address parts become empty strings but the separators stay, so a record with
            // only City set reads ", City,  " as its title. The icon is fetched from IconFilePath
            // at a size given by SupportMath.inches(0.25f).
            list_view.add(
                new SupportListItemView(
                    getContext())
                        .addToCenterView(
                            table)
                        .setLeftIcon(
                            SupportDrawable
                                .fromBitmap(
                                    SupportBitmap
                                        .fromWeb(
                                            SupportJSON.getString(
                                                marker_model,
                                                "IconFilePath", ""),
                                            SupportMath.inches(0.25f))))
                        .setTitle(
                            SupportJSON.getString(
                                    marker_model,
                                    "Street", "") + ", " +
                                SupportJSON.getString(
                                    marker_model,
                                    "City", "") + ", " +
                                SupportJSON.getString(
                                    marker_model,
                                    "State", "") + " " +
                                SupportJSON.getString(
                                    marker_model,
                                    "ZipCode", ""))
                        .setSubtitle(
                            SupportJSON.getString(
                                    marker_model,
                                    "Note", "")));
        }

        return list_view;
    }
}

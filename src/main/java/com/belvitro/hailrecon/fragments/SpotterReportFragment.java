/*
 * Fetches storm report data for the point given in the fragment's arguments and lists it. An
 * optional demographics section comes from the reply's "Summary" object, followed by one row per
 * entry of its "Detail" array, shown either as a wind report or as a hail report whose icon
 * HeatFactor picks from the size. The request and the JSON parsing both run inside onCreateView,
 * so a network or parse failure, or a missing "Summary" or "Detail", replaces the whole list with
 * an ExceptionView.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.graphics.Color;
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
import com.belvitro.hailrecon.choosers.HeatFactor;
import com.belvitro.hailrecon.views.ExceptionView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotterReportFragment extends SupportAsyncFragment
{
  @Override
  public Context getContext()
  {
    return SupportTheme.make(super.getContext(),
      SupportColors.get("white"),
      SupportColors.get("material dark"),
      SupportColors.get("orange"));
  }

  @Override
  public View onCreateLoadingView()
  {
    // Builds the loading placeholder: the settings icon in white, wrapped with an empty caption.
    return
      new SupportLoadingView2(
        getContext(),
        R.drawable.ic_settings,
        SupportColors.get("white"))
      .getWrapped("");
  }

  /**
   * Holds the last parsed reply; within this file only onCreateView reads it.
   */
  private JSONObject spotter_report;

  @Override
  public View onCreateView()
  {
    try
    {
      SupportListView list_view = new SupportListView(getContext());

      // From and Thru both send the stored "file_date", or today's short date when none is stored,
      // so the query covers a single day. IncludeWind is "true", and the loop below treats reports
      // with no Size as wind reports.
      spotter_report =
        new JSONObject(
          HailRecon.post(

            HailRecon.getAPILocation() +
              "mobile2g/StormReportData",

            new String[][]
            {
              { "Token", HailRecon.getString("session_token", "") },
              { "Lat", getArguments().getString("Lat") },
              { "Long", getArguments().getString("Long") },
              { "From", HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()) },
              { "Thru", HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()) },
              { "IncludeWind", "true" },
            }));

      // getJSONObject and getJSONArray throw JSONException when their key is absent, and that
      // exception goes to the outer catch.
      JSONObject marker   = spotter_report.getJSONObject("Summary");
      JSONArray reports   = spotter_report.getJSONArray("Detail");

      // ##################################################################################

      try
      {
        // The section is added only when "PopDensity" is present. Because of the inner try, a
        // later missing field such as MedianAge stops the remaining demographic rows but keeps the
        // rows already added and the report list below.
        if (marker.has("PopDensity"))
        {
          list_view.add(new SupportListItemView(getContext()).setAsLabel("Demographics"));
          // The "#,##0.00" pattern groups thousands and always shows two decimals, so 12345.6 is
          // shown as "12,345.60". The two money rows add a "$ " prefix.
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_business).setTitle(new DecimalFormat("#,##0.00").format(marker.getDouble("PopDensity"))).setSubtitle("Population density"));
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_directions_walk).setTitle(new DecimalFormat("#,##0.00").format(marker.getDouble("MedianAge"))).setSubtitle("Median age"));
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_attach_money).setTitle("$ " + new DecimalFormat("#,##0.00").format(marker.getDouble("AverageHouseValue"))).setSubtitle("Average house value"));
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_satellite).setTitle(new DecimalFormat("#,##0.00").format(marker.getDouble("HouseholdsPerZipcode"))).setSubtitle("Households per zipcode"));
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_dashboard).setTitle(new DecimalFormat("#,##0.00").format(marker.getDouble("HouseholdDensity"))).setSubtitle("Household density"));
          list_view.add(new SupportListItemView(getContext()).setLeftIcon(R.drawable.ic_work).setTitle("$ " + new DecimalFormat("#,##0.00").format(marker.getDouble("IncomePerHousehold"))).setSubtitle("Income per household"));
        }
      }

      catch (Exception ignored) {}

      // ##################################################################################

      list_view.add(
        new SupportListItemView(getContext())
        .setAsLabel(
          "Spotter Reports"));

      // ##################################################################################

      for (JSONObject report : SupportJSON.getJSONObjects(reports))
      {
        // isNull is true both when "Size" is missing and when it is JSON null, and either case
        // makes the row a wind report.
        if (report.isNull("Size"))
        {
          list_view.add(
            new SupportListItemView(getContext())
            .setLeftIcon(com.belvitro.hailrecon.R.drawable.ic_spotter_wind, Color.WHITE)
            .setTitle("Wind Report")
            .setSubtitle(new SupportDateTime().fromLong(report.getString("ReportDateTime")).toFullDateStringWithTime())
            .setSubtitle(report.getString("Comments")));
        }

        else
        {
          // HeatFactor turns the size into an icon resource, and the title uses the same
          // two-decimal format, so a Size of 1.75 gives the title 1.75" Hail.
          list_view.add(
            new SupportListItemView(getContext())
            .setLeftIcon((new HeatFactor().fromSize(report.getDouble("Size"))).toSizeImageResource(), Color.WHITE)
            .setTitle(new DecimalFormat("#,##0.00").format(report.getDouble("Size")) + "\" Hail")
            .setSubtitle(new SupportDateTime().fromLong(report.getString("ReportDateTime")).toFullDateStringWithTime())
            .setSubtitle(report.getString("Comments")));
        }
      }

      // ##################################################################################

      return list_view;
    }

    // ##################################################################################

    catch (Exception oops)
    {
      // When the session is no longer valid, any failure is shown as a fixed session-expired
      // message instead.
      if (!HailRecon.stillSignedIn())
        oops = new Exception("Your session has expired. Please log back in.");

      return new ExceptionView(getSupportActivity(), oops).send();
    }
  }
};

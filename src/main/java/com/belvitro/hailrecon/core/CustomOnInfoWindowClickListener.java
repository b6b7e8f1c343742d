/*
 * Opens a detail screen when a marker's info window is tapped, choosing the screen by which of the
 * fragment's three marker maps holds the marker. Spotter reports open for any account. Address
 * markers and spot analysis requests open only when the stored "active" flag is true. Each launch
 * has its own try block, so its failure is reported with a message specific to that marker type,
 * while the outer catch reports anything else. The checks are separate ifs, so a marker found in
 * more than one map would start more than one activity.
 */
package com.belvitro.hailrecon.core;

import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.models.SupportDateTime;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.activities.SpotAnalysisActivity;
import com.belvitro.hailrecon.activities.SpotterReportActivity;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.views.ExceptionView;

public class CustomOnInfoWindowClickListener extends ReconMapFragmentModule
        implements GoogleMap.OnInfoWindowClickListener
{
    public CustomOnInfoWindowClickListener(ReconMapFragment fragment)
    {
        super(fragment);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try
        {
            /* Open the spotter report activity if the click'd marker was a spotter report. */
            if (getReconMapFragment().getSpotterReportMap().containsKey(marker))
            {
                try
                {
                    // The coordinates come from the report's JSON as doubles and are passed as
                    // strings.
                    HailRecon.startActivity(SpotterReportActivity.class,
                        new SupportBundle()
                            .addKeyValuePair("Lat", "" + getReconMapFragment().getSpotterReportMap().get(marker).getDouble("Lat"))
                            .addKeyValuePair("Long", "" + getReconMapFragment().getSpotterReportMap().get(marker).getDouble("Long"))
                        .create());
                }
                catch (Exception e)
                {
                    new ExceptionView(getReconMapFragment().getContext(), e)
                        .send().showDialog("There was a problem loading the details of this spotter report.");
                }
            }

            /* Do nothing else unless the account is active. */
            if (!HailRecon.getBoolean("active", false)) { return; }

            /* Open the details of the click'd address marker. */
            if (getReconMapFragment().getReconMarkerMap().containsKey(marker))
            {
                try
                {
                    // The id comes from the JSON that CustomClusterRenderer stored when the marker
                    // was rendered.
                    HailRecon.startActivity(ReconMarkerActivity.class,
                        new SupportBundle().addKeyValuePair("ReconMarker_id",
                            "" + getReconMapFragment().getReconMarkerMap().get(marker).getLong("ReconMarker_id")).create());
                }
                catch (Exception e)
                {
                    new ExceptionView(getReconMapFragment().getContext(), e)
                        .send().showDialog("There was a problem loading the details of this address marker.");
                }
            }

            /* Open a spot analysis request activity if the click'd marker is of this type. */
            if (getReconMapFragment().getSpotAnalysisMarkerMap().containsKey(marker))
            {
                try
                {
                    // FileDate falls back to today's short date when none is stored; the
                    // coordinates come from the marker's position rather than from the request
                    // JSON.
                    HailRecon.startActivity(SpotAnalysisActivity.class,
                        new SupportBundle()
                            .addKeyValuePair("SpotAnalysisRequest_id", "" + getReconMapFragment().getSpotAnalysisMarkerMap().get(marker).getString("SpotAnalysisRequest_id"))
                            .addKeyValuePair("FileDate", HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()))
                            .addKeyValuePair("Lat", "" + marker.getPosition().latitude)
                            .addKeyValuePair("Long", "" + marker.getPosition().longitude)
                        .create());
                }
                catch (Exception e)
                {
                    new ExceptionView(getReconMapFragment().getContext(), e)
                        .send().showDialog("There was a problem loading the spot analysis request.");
                }
            }
        }
        catch (Exception e)
        {
            // Catches anything outside the three per-type blocks, such as failures in the map
            // lookups themselves.
            new ExceptionView(getReconMapFragment().getContext(), e).send().showAsDialog();
        }
    }
}

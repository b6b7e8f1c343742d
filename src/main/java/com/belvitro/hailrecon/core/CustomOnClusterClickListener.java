/*
 * Handles taps on a drawn cluster by animating the camera to the smallest box that holds every
 * item in the cluster. The corners come from the minimum and maximum item latitudes and
 * longitudes, with a quarter-inch padding, and the tap is consumed.
 */
package com.belvitro.hailrecon.core;

import com.dramerex.support.utilities.SupportMath;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;

public class CustomOnClusterClickListener extends ReconMapFragmentModule
        implements ClusterManager.OnClusterClickListener<MarkerOptionsClusterItem>
{
    public CustomOnClusterClickListener(ReconMapFragment fragment)
    {
        super(fragment);
    }

    @Override
    public boolean onClusterClick(Cluster<MarkerOptionsClusterItem> cluster)
    {
        /*
         * Zoom to bounding box of cluster when clicked
         */

        double north_latitude = -1000d;
        // The starting values lie outside the valid coordinate ranges, so the first item replaces
        // all four bounds.
        double east_longitude = -1000d;
        double south_latitude = 1000d;
        double west_longitude = 1000d;

        for (MarkerOptionsClusterItem item : cluster.getItems())
        {
            double latitude = item.getPosition().latitude;
            double longitude = item.getPosition().longitude;

            // For example, items at (10, 20) and (12, 18) give north 12, south 10, west 18 and
            // east 20.
            if (latitude > north_latitude) { north_latitude = latitude; }
            if (longitude < west_longitude) { west_longitude = longitude; }
            if (latitude < south_latitude) { south_latitude = latitude; }
            if (longitude > east_longitude) { east_longitude = longitude; }
        }

        // The padding is SupportMath.inches(0.25f) around the box.
        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(
                        /* Southwest Corner */
                        new LatLng(
                                south_latitude,
                                west_longitude),

                        /* Northeast Corner*/
                        new LatLng(
                                north_latitude,
                                east_longitude)),

                SupportMath.inches(0.25f)));

        // Returning true consumes the click, so the cluster manager's own handling does not run.
        return true;
    }
}

/*
 * Handles taps on map polygons, reaching the map fragment through the module base class. Each tap
 * reads the stored "active" flag (default false) inside a try block, and any exception raised
 * there is sent through ExceptionView and shown as a dialog in the fragment's context.
 */
package com.belvitro.hailrecon.core;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.views.ExceptionView;

public class CustomOnPolygonClickListener

        extends ReconMapFragmentModule

        implements GoogleMap.OnPolygonClickListener
{
    @Override
    public void onPolygonClick(Polygon polygon)
    {
        /* Check for app activity */
        try { if (HailRecon.getBoolean("active", false)) {
        }} catch (final Exception exception) {
            /* Report the exception and show it as a dialog */
            new ExceptionView(getReconMapFragment().getContext(), exception)
                    .send()
                    .showAsDialog();
        }
    }

    /**
     * The error path reaches the fragment through the base getter, which throws if the fragment
     * passed here was null.
     */
    public CustomOnPolygonClickListener(ReconMapFragment reconMapFragment)
    { super(reconMapFragment); }
}

/*
 * Handles a long press for an account whose stored "active" flag is true by dropping an address
 * marker at the pressed point, through the fragment's dropAddressMarker with its flag set to true.
 * Long presses are ignored in canvassing mode, where taps add markers instead. Any failure is
 * reported and shown as a dialog.
 */
package com.belvitro.hailrecon.core;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.views.ExceptionView;

public class CustomOnMapLongClickListener extends ReconMapFragmentModule implements GoogleMap.OnMapLongClickListener {

    public CustomOnMapLongClickListener(ReconMapFragment fragment)
    {
        super(fragment);
    }

    @Override
    public void onMapLongClick(final LatLng point)
    {
        try
        {
            if (!HailRecon.getBoolean("active", false))
                return;

            // In canvassing mode, markers are added by plain taps in CustomOnMapClickListener
            // instead.
            if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
                return;

            /* Drop an address marker at the long-pressed point. */
            getReconMapFragment().dropAddressMarker(point, true);
        }
        catch (Exception e)
        {
            new ExceptionView(getReconMapFragment().getContext(), e).send().showAsDialog();
        }
    }
}

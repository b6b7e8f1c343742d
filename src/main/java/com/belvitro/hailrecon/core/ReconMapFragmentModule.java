/*
 * Base for the map fragment's modules: it keeps the fragment given at construction and supplies
 * it, or its map, to subclasses, throwing a RuntimeException on access if that fragment was null.
 */
package com.belvitro.hailrecon.core;

import com.google.android.gms.maps.GoogleMap;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

public class
ReconMapFragmentModule
{
    private ReconMapFragment        fragment;
    public ReconMapFragment         getReconMapFragment()
    {
        if (fragment == null)
        { throw new RuntimeException("ReconMapFragmentModule's fragment is null."); }
        return fragment;
    }

    public GoogleMap getMap()
    { return getReconMapFragment().getMap(); }

    public ReconMapFragmentModule(ReconMapFragment reconMapFragment)
    { fragment = reconMapFragment; }
}

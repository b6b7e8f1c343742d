// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline: a line placed on the map
// stand-in by GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline
{
    private final Collection<Polyline> map_polylines;

    /** Used by the map stand-in: map_polylines is the map's collection, left on remove(). */
    public Polyline(PolylineOptions options, Collection<Polyline> map_polylines)
    {
        // The options are dropped here, unlike Google Maps, where they style the line.
        this.map_polylines = map_polylines;
    }

    public void remove() { map_polylines.remove(this); }
}

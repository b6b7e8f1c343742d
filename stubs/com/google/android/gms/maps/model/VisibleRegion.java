// Stand-in for Google Maps' com.google.android.gms.maps.model.VisibleRegion: the part of the world
// the map view shows, read through its public latLngBounds field.
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
    /**
     * Only the bounds are kept here; Google Maps' class also has the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds)
    {
        this.latLngBounds = latLngBounds;
    }
}

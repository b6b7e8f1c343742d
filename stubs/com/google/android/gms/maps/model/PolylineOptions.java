// Stand-in for Google Maps' com.google.android.gms.maps.model.PolylineOptions: the fluent
// description of a line (points, colour, width, z-index) that GoogleMap.addPolyline turns into a
// Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private boolean clickable;
    private float z_index;
    private float width = 10f;

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public PolylineOptions zIndex(float z_index) { this.z_index = z_index; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
}

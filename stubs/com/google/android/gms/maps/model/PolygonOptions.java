// Stand-in for Google Maps' com.google.android.gms.maps.model.PolygonOptions: the fluent
// description of a polygon (outline, holes, colours, width, z-index) that GoogleMap.addPolygon
// turns into a Polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the fill colour can be read back here; Google Maps' class has getters for every option.
 */
public final class PolygonOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private boolean clickable;
    private int stroke_color = 0xFF000000;
    private float stroke_width = 10f;
    private int fill_color = 0x00000000;
    private float z_index;

    public PolygonOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng point : points) { this.points.add(point); }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points)
    {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) { hole.add(point); }
        holes.add(hole);
        return this;
    }

    public PolygonOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public PolygonOptions strokeColor(int color) { this.stroke_color = color; return this; }
    public PolygonOptions strokeWidth(float width) { this.stroke_width = width; return this; }
    public PolygonOptions fillColor(int color) { this.fill_color = color; return this; }
    public PolygonOptions zIndex(float z_index) { this.z_index = z_index; return this; }

    /** Read by the map stand-in when it places the polygon. */
    public int getFillColor() { return fill_color; }
}

// Stand-in for Google Maps' com.google.android.gms.maps.model.Polygon: a polygon placed on the map
// stand-in by GoogleMap.addPolygon, with the fill colour and visibility the app reads and changes.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon
{
    private final Collection<Polygon> map_polygons;
    private volatile int fill_color;
    private volatile boolean visible = true;

    /** Used by the map stand-in: map_polygons is the map's collection, left on remove(). */
    public Polygon(PolygonOptions options, Collection<Polygon> map_polygons)
    {
        this.map_polygons = map_polygons;
        this.fill_color = options.getFillColor();
    }

    public void remove() { map_polygons.remove(this); }

    public int getFillColor() { return fill_color; }
    public void setFillColor(int color) { this.fill_color = color; }

    /**
     * No isVisible getter here, unlike Google Maps.
     */
    public void setVisible(boolean visible) { this.visible = visible; }
}

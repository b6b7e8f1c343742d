// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker placed on the map
// stand-in, made by GoogleMap.addMarker from a snapshot of its MarkerOptions. At most one marker
// of a map shows its info window at a time.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker
{
    private final Collection<Marker> map_markers;
    private final LatLng position;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible = true;
    private volatile boolean info_window_shown;
    private volatile boolean removed;

    /**
     * Used by the map stand-in: map_markers is the map's collection of placed markers, which this
     * marker leaves on remove().
     */
    public Marker(MarkerOptions options, Collection<Marker> map_markers)
    {
        if (options.getPosition() == null) { throw new IllegalArgumentException("no position in MarkerOptions"); }
        this.map_markers = map_markers;
        // Title and snippet are dropped, so this marker has no getTitle or getSnippet, unlike
        // Google Maps.
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public void remove()
    {
        removed = true;
        info_window_shown = false;
        map_markers.remove(this);
    }

    /** Stand-in plumbing: true once remove() or GoogleMap.clear() took the marker off the map. */
    public boolean isRemoved() { return removed; }

    public LatLng getPosition() { return position; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public BitmapDescriptor getIcon() { return icon; }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        if (!visible) { info_window_shown = false; }
    }

    public boolean isVisible() { return visible; }

    /** Shows this marker's info window and hides any other of the same map. */
    public void showInfoWindow()
    {
        if (removed || !visible) { return; }
        synchronized (map_markers)
        {
            for (Marker other : map_markers) { other.info_window_shown = false; }
        }
        info_window_shown = true;
    }

    public void hideInfoWindow() { info_window_shown = false; }
    public boolean isInfoWindowShown() { return info_window_shown; }
}

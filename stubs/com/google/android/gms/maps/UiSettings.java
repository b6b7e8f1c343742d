// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: which gestures and buttons the
// map allows. The map stand-in's view honours the scroll and zoom gesture flags.
package com.google.android.gms.maps;

public final class UiSettings
{
    private volatile boolean rotate_gestures = true;
    private volatile boolean tilt_gestures = true;
    private volatile boolean zoom_gestures = true;
    private volatile boolean scroll_gestures = true;
    private volatile boolean map_toolbar = true;
    private volatile boolean my_location_button = true;
    private volatile boolean zoom_controls;

    UiSettings() {}

    /**
     * The rotate, tilt, toolbar and my-location flags are only stored here, with no getters, and
     * change nothing, while on the real map they switch those gestures and buttons.
     */
    public void setRotateGesturesEnabled(boolean enabled) { rotate_gestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt_gestures = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { map_toolbar = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { my_location_button = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoom_gestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom_gestures; }

    public void setScrollGesturesEnabled(boolean enabled) { scroll_gestures = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll_gestures; }

    public void setZoomControlsEnabled(boolean enabled) { zoom_controls = enabled; }
    public boolean isZoomControlsEnabled() { return zoom_controls; }
}

// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: where the camera
// looks (target) and how close (zoom), read through public fields.
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    public final LatLng target;
    /**
     * No tilt or bearing, unlike Google Maps.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom)
    {
        if (target == null) { throw new NullPointerException("camera target must not be null"); }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom)
    {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString()
    {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}

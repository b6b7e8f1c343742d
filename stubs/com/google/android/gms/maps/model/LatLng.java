// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (Play services maps is not
// usable here): an immutable latitude/longitude pair read through its public fields.
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    /**
     * Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180).
     */
    public LatLng(double latitude, double longitude)
    {
        this.latitude = Math.max(-90d, Math.min(90d, latitude));
        this.longitude = (-180d <= longitude && longitude < 180d) ? longitude : ((longitude - 180d) % 360d + 360d) % 360d - 180d;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof LatLng)) { return false; }
        return Double.compare(latitude, ((LatLng) other).latitude) == 0 && Double.compare(longitude, ((LatLng) other).longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString()
    {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

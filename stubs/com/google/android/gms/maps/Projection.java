// Stand-in for Google Maps' com.google.android.gms.maps.Projection: converts between screen pixels
// of the map view and LatLng for the camera at the time it was made (spherical Mercator, 256 dp
// world tiles, as the real map).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
    static final double TILE_DP = 256d;

    private final double centre_x;
    private final double centre_y;
    private final double world_px;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density)
    {
        this.centre_x = worldX(camera.target.longitude);
        this.centre_y = worldY(camera.target.latitude);
        this.world_px = TILE_DP * density * Math.pow(2d, camera.zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point)
    {
        double x = centre_x + (point.x - width / 2d) / world_px;
        double y = centre_y + (point.y - height / 2d) / world_px;
        return new LatLng(latitude(y), longitude(x));
    }

    /** Stand-in plumbing: the screen pixel of a LatLng, used to hit-test taps on markers. */
    Point toScreenLocation(LatLng location)
    {
        // This is package-private in this stub, whereas Google Maps makes toScreenLocation public.
        double dx = worldX(location.longitude) - centre_x;
        // The nearer copy of the world across the 180th meridian.
        if (dx > 0.5d) { dx -= 1d; } else if (dx < -0.5d) { dx += 1d; }
        double dy = worldY(location.latitude) - centre_y;
        return new Point((int) Math.round(width / 2d + dx * world_px), (int) Math.round(height / 2d + dy * world_px));
    }

    public VisibleRegion getVisibleRegion()
    {
        LatLng north_west = fromScreenLocation(new Point(0, 0));
        LatLng south_east = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(
            new LatLng(south_east.latitude, north_west.longitude),
            new LatLng(north_west.latitude, south_east.longitude)));
    }

    /** Longitude to world x in [0, 1). */
    static double worldX(double longitude)
    {
        return longitude / 360d + 0.5d;
    }

    /** Latitude to world y in [0, 1], north at 0. */
    static double worldY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude))));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    static double longitude(double world_x)
    {
        return (world_x - 0.5d) * 360d;
    }

    static double latitude(double world_y)
    {
        double y = Math.max(0d, Math.min(1d, world_y));
        return 90d - Math.toDegrees(2d * Math.atan(Math.exp((y - 0.5d) * 2d * Math.PI)));
    }
}

// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory: the camera moves the
// app asks for (to a point, a point and zoom, a position, or a box fitted into the view).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(final LatLng target)
    {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom)
    {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(target, zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position)
    {
        return new CameraUpdate(map -> position);
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map view less padding
     * (pixels) on every side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
    {
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) { east += 1d; }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);

            // Before layout this falls back to the screen size, whereas on the real map moving the
            // camera with newLatLngBounds(bounds, padding) throws IllegalStateException.
            int[] size = map.getViewSize();
            double tile = Projection.TILE_DP * map.getDensity();
            double width = Math.max(1d, size[0] - 2d * padding);
            double height = Math.max(1d, size[1] - 2d * padding);
            double zoom_x = (east - west) > 0 ? Math.log(width / ((east - west) * tile)) / Math.log(2) : GoogleMap.MAX_ZOOM;
            double zoom_y = (south - north) > 0 ? Math.log(height / ((south - north) * tile)) / Math.log(2) : GoogleMap.MAX_ZOOM;

            LatLng centre = new LatLng(Projection.latitude((north + south) / 2d), Projection.longitude((west + east) / 2d));
            return CameraPosition.fromLatLngZoom(centre, (float) Math.min(zoom_x, zoom_y));
        });
    }
}

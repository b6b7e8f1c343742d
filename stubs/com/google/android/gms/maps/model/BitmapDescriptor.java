// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: an opaque handle
// on a marker icon, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** The icon's pixels; the map stand-in uses their size to hit-test taps on a marker. */
    public Bitmap getBitmap()
    {
        // Google Maps exposes no getBitmap.
        return bitmap;
    }
}

// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move made by
// CameraUpdateFactory, worked out against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
    interface Move
    {
        CameraPosition from(GoogleMap map);
    }

    private final Move move;

    CameraUpdate(Move move)
    {
        this.move = move;
    }

    CameraPosition positionFor(GoogleMap map)
    {
        return move.from(map);
    }
}

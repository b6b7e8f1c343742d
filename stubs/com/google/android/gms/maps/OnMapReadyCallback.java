// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback: told once the map of a
// MapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap map);
}

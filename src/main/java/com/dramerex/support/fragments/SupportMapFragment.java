package com.dramerex.support.fragments;

import android.os.Bundle;

import com.dramerex.support.activities.SupportActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Map fragment of the support library. It asks for its map once, keeps it, and then calls the
 * no-argument onMapReady() hook that subclasses override; getMap() is null until then.
 */
public class SupportMapFragment extends MapFragment implements OnMapReadyCallback
{
    /**
     * Volatile because callers may wait on a background thread for the map to appear.
     */
    private volatile GoogleMap map;

    public GoogleMap getMap()
    {
        return map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only asked for once: a recreated view keeps the map already delivered.
        if (map == null)
        {
            // The map arrives later through onMapReady(GoogleMap).
            getMapAsync(this);
        }
    }

    @Override
    public final void onMapReady(GoogleMap google_map)
    {
        // Assigned before the hook runs, so getMap() inside the hook already returns the map.
        map = google_map;
        onMapReady();
    }

    /**
     * Runs on the UI thread once getMap() returns the map.
     */
    public void onMapReady()
    {
    }

    public SupportActivity getSupportActivity()
    {
        // Null while detached. A host of any other activity type throws ClassCastException.
        return (SupportActivity) getActivity();
    }
}

// Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (framework android.app.Fragment
// flavour): its view is a plain background (no tiles) that turns taps, long presses, drags and
// pinches into GoogleMap events, and it hands its GoogleMap to getMapAsync callbacks, on the main
// thread, once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment
{
    private final Handler main_handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance()
    {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (map == null) { map = new GoogleMap(inflater.getContext()); }
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.setView(surface);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    @Override
    public void onDestroyView()
    {
        if (map != null) { map.setView(null); }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback)
    {
        if (callback == null) { throw new NullPointerException("callback must not be null"); }
        synchronized (waiting) { waiting.add(callback); }
        deliverLater();
    }

    /** Callbacks are told on the main thread, and only while the map has a view. */
    private void deliverLater()
    {
        main_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (map == null || getView() == null) { return; }
                List<OnMapReadyCallback> ready;
                synchronized (waiting)
                {
                    ready = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (OnMapReadyCallback callback : ready) { callback.onMapReady(map); }
            }
        });
    }

    /** The map's view: a plain background that passes gestures to the GoogleMap stand-in. */
    private static final class MapSurface extends View
    {
        private final GoogleMap map;
        private final GestureDetector gestures;
        private final ScaleGestureDetector pinches;
        private boolean camera_moved;

        MapSurface(Context context, final GoogleMap map)
        {
            super(context);
            this.map = map;
            setClickable(true);
            // Only taps, long presses, one-finger drags and pinches reach the map. A double tap
            // does nothing here, and a fling stops as soon as the finger lifts, while the real map
            // zooms in on a double tap and keeps panning after a fling. There is also no rotate or
            // tilt gesture.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent event) { return true; }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event)
                {
                    map.onTap(Math.round(event.getX()), Math.round(event.getY()));
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event)
                {
                    map.onLongPress(Math.round(event.getX()), Math.round(event.getY()));
                }

                @Override
                public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy)
                {
                    map.onDrag(dx, dy);
                    camera_moved = true;
                    return true;
                }
            });
            pinches = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
            {
                @Override
                public boolean onScale(ScaleGestureDetector detector)
                {
                    map.onPinch(detector.getScaleFactor());
                    camera_moved = true;
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            pinches.onTouchEvent(event);
            if (!pinches.isInProgress()) { gestures.onTouchEvent(event); }

            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && camera_moved)
            {
                camera_moved = false;
                map.onGestureEnd();
            }
            return true;
        }
    }
}

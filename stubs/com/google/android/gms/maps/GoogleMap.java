// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the real one needs Google Play
// services on the phone). It keeps the camera, map type, UI settings, the markers, polygons and
// polylines placed on it, and calls the listeners the app sets: camera idle after each camera
// move, map click / long click and marker / info window clicks from taps on the MapFragment's
// view, and my-location changes from the LocationManager while my-location is enabled. Nothing
// is drawn but the view's plain background.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** Half the size, in dp, of the square around a marker's point that a tap hits. */
    private static final float MARKER_TOUCH_DP = 24f;
    /** Size, in dp, of the info window area above a marker that a tap sends to the listener. */
    private static final float INFO_WINDOW_WIDTH_DP = 200f;
    private static final float INFO_WINDOW_HEIGHT_DP = 64f;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    /**
     * No setter takes this listener here and polygon taps are never dispatched, unlike the real
     * map's setOnPolygonClickListener.
     */
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    private final Context context;
    private final Handler main_handler = new Handler(Looper.getMainLooper());
    private final UiSettings ui_settings = new UiSettings();

    private final Collection<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    private final Collection<Polygon> polygons = Collections.synchronizedList(new ArrayList<Polygon>());
    private final Collection<Polyline> polylines = Collections.synchronizedList(new ArrayList<Polyline>());

    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0d, 0d), MIN_ZOOM);
    private volatile int map_type = MAP_TYPE_NORMAL;
    private volatile View view;

    private volatile OnMapClickListener map_click_listener;
    private volatile OnMapLongClickListener map_long_click_listener;
    private volatile OnCameraIdleListener camera_idle_listener;
    private volatile OnMarkerClickListener marker_click_listener;
    private volatile OnInfoWindowClickListener info_window_click_listener;
    private volatile OnMyLocationChangeListener my_location_change_listener;

    private boolean my_location_enabled;
    private LocationListener location_updates;

    private final Runnable camera_idle = new Runnable()
    {
        @Override
        public void run()
        {
            OnCameraIdleListener listener = camera_idle_listener;
            if (listener != null) { listener.onCameraIdle(); }
        }
    };

    GoogleMap(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Called by MapFragment with the view the map is shown in (null once the view is gone). */
    void setView(View view)
    {
        this.view = view;
        applyBackground();
    }

    // ---------------------------------------------------------------------------------------
    // Camera

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    /**
     * This works from any thread here; the real map must be called on the main thread.
     */
    public void moveCamera(CameraUpdate update)
    {
        CameraPosition position = update.positionFor(this);
        // Only target and zoom are kept, so any tilt or bearing in the update is dropped, which
        // the real map would keep.
        camera = CameraPosition.fromLatLngZoom(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        cameraMoved();
    }

    /** The camera arrives at once; as after a real animation, the idle listener is told after. */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    /** Tells the idle listener once, on the main thread, after the latest of a burst of moves. */
    private void cameraMoved()
    {
        main_handler.removeCallbacks(camera_idle);
        main_handler.post(camera_idle);
    }

    public float getMaxZoomLevel()
    {
        // The maximum is fixed here; the real map's maximum depends on the map type and the place
        // shown.
        return MAX_ZOOM;
    }

    public Projection getProjection()
    {
        int[] size = getViewSize();
        return new Projection(camera, size[0], size[1], getDensity());
    }

    /** The map view's size in pixels, or the screen's while the view is not laid out. */
    int[] getViewSize()
    {
        View shown = view;
        if (shown != null && shown.getWidth() > 0 && shown.getHeight() > 0)
        {
            return new int[] { shown.getWidth(), shown.getHeight() };
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] { Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels) };
    }

    float getDensity()
    {
        return context.getResources().getDisplayMetrics().density;
    }

    // ---------------------------------------------------------------------------------------
    // Map type, settings, my location

    public int getMapType()
    {
        return map_type;
    }

    public void setMapType(int type)
    {
        map_type = type;
        applyBackground();
    }

    private void applyBackground()
    {
        final View shown = view;
        if (shown == null) { return; }
        final int color;
        switch (map_type)
        {
            case MAP_TYPE_NONE:      color = 0xFFFFFFFF; break;
            case MAP_TYPE_SATELLITE: color = 0xFF2E4A2E; break;
            case MAP_TYPE_TERRAIN:   color = 0xFFC9D8B0; break;
            case MAP_TYPE_HYBRID:    color = 0xFF4A4A3A; break;
            default:                 color = 0xFFE8E2D4; break;
        }
        main_handler.post(new Runnable() { @Override public void run() { shown.setBackgroundColor(color); } });
    }

    public UiSettings getUiSettings()
    {
        return ui_settings;
    }

    /** Throws SecurityException without a location permission, as the real map does. */
    public synchronized void setMyLocationEnabled(boolean enabled)
    {
        if (enabled
            && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        my_location_enabled = enabled;
        updateLocationUpdates();
    }

    public synchronized void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
    {
        my_location_change_listener = listener;
        updateLocationUpdates();
    }

    /** Listens to the device's location only while my-location is on and someone listens. */
    private void updateLocationUpdates()
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) { return; }

        boolean wanted = my_location_enabled && my_location_change_listener != null;
        if (wanted && location_updates == null)
        {
            location_updates = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    OnMyLocationChangeListener listener = my_location_change_listener;
                    if (listener != null) { listener.onMyLocationChange(location); }
                }
            };
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
            {
                try
                {
                    if (manager.isProviderEnabled(provider))
                    {
                        manager.requestLocationUpdates(provider, 1000L, 0f, location_updates, Looper.getMainLooper());
                    }
                }
                catch (SecurityException | IllegalArgumentException ignored)
                {
                    // No such provider or no permission for it: the other one may still report.
                }
            }
        }
        else if (!wanted && location_updates != null)
        {
            manager.removeUpdates(location_updates);
            location_updates = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shapes

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options)
    {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, polygon and polyline. */
    public void clear()
    {
        for (Marker marker : snapshot(markers)) { marker.remove(); }
        for (Polygon polygon : snapshot(polygons)) { polygon.remove(); }
        for (Polyline polyline : snapshot(polylines)) { polyline.remove(); }
    }

    private static <T> List<T> snapshot(Collection<T> shapes)
    {
        synchronized (shapes) { return new ArrayList<>(shapes); }
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void setOnMapClickListener(OnMapClickListener listener) { map_click_listener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { map_long_click_listener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { camera_idle_listener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { marker_click_listener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { info_window_click_listener = listener; }

    // ---------------------------------------------------------------------------------------
    // Gestures from the MapFragment's view (main thread)

    /**
     * A tap goes to the shown info window, else to the top-most visible marker under it (whose
     * default, when no listener consumes it, shows its info window and centres it), else to the
     * map click listener.
     */
    void onTap(int x, int y)
    {
        Projection projection = getProjection();
        float density = getDensity();

        List<Marker> placed = snapshot(markers);
        for (Marker marker : placed)
        {
            if (!marker.isInfoWindowShown()) { continue; }
            Point point = projection.toScreenLocation(marker.getPosition());
            int top = point.y - iconHeight(marker, density);
            // A fixed box stands for the info window here; the real one is as large as its
            // content.
            if (Math.abs(x - point.x) <= INFO_WINDOW_WIDTH_DP * density / 2f && y <= top && y >= top - INFO_WINDOW_HEIGHT_DP * density)
            {
                OnInfoWindowClickListener listener = info_window_click_listener;
                if (listener != null) { listener.onInfoWindowClick(marker); }
                return;
            }
        }

        for (int i = placed.size() - 1; i >= 0; i--)
        {
            Marker marker = placed.get(i);
            if (!marker.isVisible()) { continue; }
            Point point = projection.toScreenLocation(marker.getPosition());
            float half_width = Math.max(MARKER_TOUCH_DP * density, iconWidth(marker) / 2f);
            if (Math.abs(x - point.x) <= half_width && y <= point.y + MARKER_TOUCH_DP * density && y >= point.y - Math.max(MARKER_TOUCH_DP * density, iconHeight(marker, density)))
            {
                OnMarkerClickListener listener = marker_click_listener;
                if (listener == null || !listener.onMarkerClick(marker))
                {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }

        for (Marker marker : placed) { marker.hideInfoWindow(); }
        OnMapClickListener listener = map_click_listener;
        if (listener != null) { listener.onMapClick(projection.fromScreenLocation(new Point(x, y))); }
    }

    void onLongPress(int x, int y)
    {
        OnMapLongClickListener listener = map_long_click_listener;
        if (listener != null) { listener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y))); }
    }

    /** Moves the camera by a drag of (dx, dy) pixels; the idle listener is told when it stops. */
    void onDrag(float dx, float dy)
    {
        if (!ui_settings.isScrollGesturesEnabled()) { return; }
        int[] size = getViewSize();
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(size[0] / 2f + dx), Math.round(size[1] / 2f + dy)));
        camera = CameraPosition.fromLatLngZoom(target, camera.zoom);
    }

    /** Zooms by a pinch factor; the idle listener is told when the gesture stops. */
    void onPinch(float scale)
    {
        if (!ui_settings.isZoomGesturesEnabled() || scale <= 0f) { return; }
        float zoom = camera.zoom + (float) (Math.log(scale) / Math.log(2));
        camera = CameraPosition.fromLatLngZoom(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    void onGestureEnd()
    {
        cameraMoved();
    }

    private static int iconWidth(Marker marker)
    {
        BitmapDescriptor icon = marker.getIcon();
        return (icon != null && icon.getBitmap() != null) ? icon.getBitmap().getWidth() : 0;
    }

    private static int iconHeight(Marker marker, float density)
    {
        BitmapDescriptor icon = marker.getIcon();
        return (icon != null && icon.getBitmap() != null) ? icon.getBitmap().getHeight() : Math.round(MARKER_TOUCH_DP * density);
    }
}

/*
 * Shows hail data for a chosen date on a Google map and keeps the local data layers, the user's
 * markers, location tracking and map mode in step with the server. onMapReady restores the saved
 * camera, registers the click listeners and the clustering manager, and starts authentication. A
 * date load goes from loadMapDate through the location-permission prompt to a background fetch by
 * the load-data module, then the draw-data module draws it. The layers are held as JSON fields
 * that start empty when first read, next to maps from each drawn map object back to its JSON.
 * Other screens leave flags and pending values through HailRecon's getters and setters, and
 * checkNeedsRedrawContinued consumes them on each resume.
 */
package com.belvitro.hailrecon.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.DatePicker;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportMapFragment;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportTabGroup;
import com.dramerex.support.views.SupportToolbar2;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ExternalNotificationActivity;
import com.belvitro.hailrecon.activities.NearbyMarkerActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.activities.SignInActivity;
import com.belvitro.hailrecon.core.CustomOnInfoWindowClickListener;
import com.belvitro.hailrecon.core.CustomOnMapClickListener;
import com.belvitro.hailrecon.core.CustomOnMapLongClickListener;
import com.belvitro.hailrecon.core.CustomOnPolygonClickListener;
import com.belvitro.hailrecon.core.ReconMapFragmentCanvassingModule;
import com.belvitro.hailrecon.core.ReconMapFragmentClusteringModule;
import com.belvitro.hailrecon.core.ReconMapFragmentDrawDataModule;
import com.belvitro.hailrecon.core.ReconMapFragmentLoadDataModule;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen hosted by ReconActivity2 (getReconActivity casts the support activity to it), holding
 * the layer data and the map-object lookup tables that the load, draw, clustering and canvassing
 * modules read back through its getters.
 */
public class ReconMapFragment extends SupportMapFragment
{
    /**
     * Points recorded while tracking: startTracking resets it to the start point, the location
     * listener appends each new fix, and the "Yes" answer in stopTracking posts it to the server.
     */
    private ArrayList<LatLng> tracking_history = new ArrayList<>();
    private boolean draw_history = false;
    private boolean upload_history = false;

    /**
     * The four modules are created on first use by their getters and each is handed this fragment,
     * so there is at most one of each per fragment instance.
     */
    private ReconMapFragmentLoadDataModule ldm;
    private ReconMapFragmentDrawDataModule ddm;

    private ReconMapFragmentClusteringModule clustering_module;
    private ReconMapFragmentCanvassingModule canvassing_module;

    /**
     * Null until setMapMode is called; getMapMode reports null as DEFAULT, so read it through the
     * getter.
     */
    private MapMode map_mode;
    private MarkerOptionsClusterItem selected_marker;

    public long selected_status_id = -1;

    /**
     * Cached side-menu fragment; getRecentHailEventsFragment replaces it once it no longer has a
     * view.
     */
    private RecentHailEventsFragment recent_hail_events;

    /**
     * Filled from the TerritoryInfoPackage response in enterTerritoryMode; its TerritoryInfo
     * object supplies the temporary toolbar title.
     */
    private JSONObject territory_info_package;

    /**
     * Same as the two-argument form with no label, so the first tab reads "Go Back".
     */
    public void setBackAction(Runnable back_action)
    {
        setBackAction(back_action, null);
    }

    private Runnable back_action;

    /**
     * Always removes the activity's bottom views first, so a null action only clears the bar and a
     * repeated call replaces the bar instead of stacking a second one. A non-null action adds a
     * two-tab bar: the action itself and "Hide".
     */
    public void setBackAction(Runnable back_action, String label)
    {
        this.back_action = back_action;

        getReconActivity().removeBottomViews();

        if (back_action != null)
        {
            SupportTabGroup tabs = new SupportTabGroup(getContext());
            tabs.setMinimumHeight(SupportMath.inches(0.33f));

            // An empty or null label falls back to the default text, e.g. setBackAction(r, "")
            // shows "Go Back".
            tabs.addTab((label != null && label.length() > 0) ? label : "Go Back", back_action, false);
            tabs.addTab("Hide", new Runnable()
            {
                @Override
                public void run()
                {
                    // "Hide" only removes the bar and forgets the action; it does not run the back
                    // action.
                    setBackAction(null, "");
                }

            }, false);

            getReconActivity().setBottomViewElevation(1f / 16f);
            getReconActivity().addBottomView(tabs);
        }
    }

    /**
     * Every getContext call in this fragment returns a new themed wrapper of the real context
     * (white, material dark, orange), so the dialogs, tab groups and toolbars built here all get
     * that palette.
     */
    @Override
    public Context getContext()
    {
        return SupportTheme.make(
            super.getContext(),
            SupportColors.get("white"),
            SupportColors.get("material dark"),
            SupportColors.get("orange")
        );
    }

    /**
     * Same base context themed with the opposite palette: black, white and blue.
     */
    public Context getInvertedContext()
    {
        return SupportTheme.make(
            super.getContext(),
            SupportColors.get("black"),
            SupportColors.get("white"),
            SupportColors.get("blue")
        );
    }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    public ReconActivity2 getReconActivity()
    {
        return (ReconActivity2) getSupportActivity();
    }

    /**
     * Returns the cached fragment only while it still has a view; a null cache or one whose view
     * is gone is replaced by a fresh instance, so a detached instance is never reused.
     */
    public RecentHailEventsFragment getRecentHailEventsFragment()
    {
        if (recent_hail_events == null)
        {
            recent_hail_events = new RecentHailEventsFragment();
        }
        else
        {
            if (!recent_hail_events.hasView())
            {
                recent_hail_events = new RecentHailEventsFragment();
            }
        }

        return recent_hail_events;
    }

    /**
     * Dropping the cache and blanking impact_dates means the next getRecentHailEventsFragment call
     * builds a new fragment.
     */
    public void clearRecentHailEvents()
    {
        recent_hail_events = null;
        HailRecon.setString("impact_dates", "");
    }

    @Override
    public void onMapReady()
    {
        // A notification that started the app sets its date and place before the camera moves.
        getReconActivity().handleNotificationClick(null);

        // Zoom 3 is used when no zoom has been stored; the camera idle handler later stores the
        // current view, so the map reopens where the user left it.
        float viewing_zoom = HailRecon.getFloat("viewing_zoom", 3f);

        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(HailRecon.getDouble("viewing_lat", 39.53794), HailRecon.getDouble("viewing_lon", -96.591797)), viewing_zoom));
        // Rotation follows the user's setting; tilt, the map toolbar and the built-in my-location
        // button stay off.
        getMap().getUiSettings().setRotateGesturesEnabled(HailRecon.getBoolean("user_rotate_map"));
        getMap().getUiSettings().setTiltGesturesEnabled(false);
        getMap().getUiSettings().setMapToolbarEnabled(false);
        getMap().getUiSettings().setMyLocationButtonEnabled(false);

        // Listeners and authentication are set up only after the camera and UI settings are in
        // place.
        initializeReconMap();

        // Called for its side effect: a Handler built with the no-argument constructor binds to
        // the calling thread's Looper, so creating it here ties its messages to this callback's
        // thread.
        getCameraIdleHandler();
    }

    /**
     * Prefers the GPS provider when it is enabled, otherwise the network provider. It returns null
     * when neither is enabled, when the chosen provider has no cached fix, or when location
     * permission is missing (SecurityException). A fix is also saved as last_lat and last_lon,
     * which dropAddressMarker() and startTracking read.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation()
    {
        try
        {
            LocationManager lm = (LocationManager) getReconActivity().getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = null;

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                lastKnownLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // With no fix the previously stored last_lat and last_lon stay as they were, so later
            // readers get the last known or default values.
            if (lastKnownLocation != null)
            {
                HailRecon.setDouble("last_lat", lastKnownLocation.getLatitude());
                HailRecon.setDouble("last_lon", lastKnownLocation.getLongitude());
            }

            // Turns on the map's blue-dot layer whenever the map exists, whether or not a fix was
            // found.
            if (getMap() != null)
            {
                getMap().setMyLocationEnabled(true);
            }

            return lastKnownLocation;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /**
     * Asks for coarse and fine location, then continues with the caller's runnable, so location is
     * optional for every caller. On grant the location is refreshed and the runnable runs whether
     * or not a fix exists. On denial a warning offers Continue (the runnable) or Settings.
     */
    @SuppressLint("MissingPermission")
    public void getLastKnownLocationAsync(Runnable runnable)
    {
        // Opens this app's system details page, addressed with a package: URI built from the app's
        // package name.
        final Runnable open_settings = new Runnable()
        {
            @Override
            public void run()
            {
                Intent settings = new Intent();
                settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settings.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                startActivity(settings);

                // The runnable runs as soon as the settings screen is launched, not when the user
                // comes back, so the caller proceeds before any permission change.
                runnable.run();
            }
        };

        getReconActivity().requestPermissions(
            new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            },
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Both branches run the runnable when one is given; they differ only with no
                    // fix and no runnable, where the loading message is removed instead.
                    if (getLastKnownLocation() != null)
                    {
                        if (runnable != null)
                        {
                            runnable.run();
                        }
                    }
                    else
                    {
                        if (runnable != null)
                        {
                            runnable.run();
                        }
                        else
                        {
                            getReconActivity().removeLoadingMessage();
                        }
                    }
                }
            },
            new Runnable()
            {
                @Override
                public void run()
                {
                    getReconActivity().showDialog(
                        R.drawable.ic_warning,
                        "Warning",
                        "Although location services are not required, some features will not work with out them.",
                        "Continue",
                        runnable,
                        "Settings",
                        open_settings,
                        false,
                        true
                    );
                }
            }
        );
    }

    /**
     * The getters below share one pattern: create on first call with this fragment, then return
     * the same instance.
     */
    public ReconMapFragmentLoadDataModule getLoadDataModule()
    {
        if (ldm == null)
        {
            ldm = new ReconMapFragmentLoadDataModule(ReconMapFragment.this);
        }

        return ldm;
    }

    public ReconMapFragmentDrawDataModule getDrawDataModule()
    {
        if (ddm == null)
        {
            ddm = new ReconMapFragmentDrawDataModule(ReconMapFragment.this);

        }

        return ddm;
    }

    public ReconMapFragmentClusteringModule getClusteringModule()
    {
        if (clustering_module == null)
        {
            clustering_module = new ReconMapFragmentClusteringModule(ReconMapFragment.this);
        }

        return clustering_module;
    }

    public ReconMapFragmentCanvassingModule getCanvassingModule()
    {
        if (canvassing_module == null)
        {
            canvassing_module = new ReconMapFragmentCanvassingModule(ReconMapFragment.this);
        }

        return canvassing_module;
    }

    /**
     * Lazily turns a null mode into DEFAULT, so callers never see null.
     */
    public MapMode getMapMode()
    {
        if (map_mode == null)
        {
            map_mode = MapMode.DEFAULT;
        }

        return map_mode;
    }

    public void setMapMode(MapMode map_mode)
    {
        this.map_mode = map_mode;
    }

    /**
     * Only markers in the address-marker map are checked; an exception on one marker shows a
     * dialog and the loop moves on to the rest.
     */
    public void hideInfoWindows()
    {
        for(Marker m : getReconMarkerMap().keySet())
        {
            try
            {
                if (m.isInfoWindowShown())
                {
                    m.hideInfoWindow();
                }
            }
            catch (Exception e)
            {
                new ExceptionView(getContext(), e).showAsDialog();
            }
        }
    }

    /**
     * CANVASSING makes the camera idle handler skip saving the view and redrawing.
     */
    public enum MapMode
    {
        DEFAULT,
        CANVASSING
    }

    private Handler camera_idle_handler;

    /**
     * Message 0 saves the camera target, zoom and the visible region's north-east and south-west
     * corners as viewing_* values, then redraws dynamic data and re-clusters. The corner values
     * are what setCurrentMapFilter posts as the filter shape, and the target and zoom are what
     * onMapReady restores.
     */
    public Handler getCameraIdleHandler()
    {
        if (camera_idle_handler == null)
        {
            camera_idle_handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // The mode is checked when the message is handled, not when it was sent, so a
                    // message queued before entering canvassing is dropped.
                    if (getMapMode() == MapMode.CANVASSING)
                    {
                        return;
                    }

                    if (msg.what == 0)
                    {
                        HailRecon.setDouble("viewing_lat", getMap().getCameraPosition().target.latitude);
                        HailRecon.setDouble("viewing_lon", getMap().getCameraPosition().target.longitude);
                        // Zoom is widened from float to double for storage.
                        HailRecon.setDouble("viewing_zoom", (double) getMap().getCameraPosition().zoom);

                        HailRecon.setDouble("viewing_ne_lat", getMap().getProjection().getVisibleRegion().latLngBounds.northeast.latitude);
                        HailRecon.setDouble("viewing_ne_lon", getMap().getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
                        HailRecon.setDouble("viewing_sw_lat", getMap().getProjection().getVisibleRegion().latLngBounds.southwest.latitude);
                        HailRecon.setDouble("viewing_sw_lon", getMap().getProjection().getVisibleRegion().latLngBounds.southwest.longitude);

                        getDrawDataModule().redrawDynamicData();

                        getClusteringModule().cluster();
                    }
                }

            };
        }

        return camera_idle_handler;
    }

    /**
     * Debounces idle events: any pending message 0 is removed before a new one is queued 100 ms
     * out. For example, events at 0 ms and 60 ms yield one save-and-redraw at about 160 ms.
     */
    public void onCameraIdle()
    {
        getCameraIdleHandler().removeMessages(0);
        getCameraIdleHandler().sendEmptyMessageDelayed(0, 100);
    }

    private CustomOnInfoWindowClickListener info_window_click_listener;
    private CustomOnPolygonClickListener polygon_click_listener;
    private CustomOnMapClickListener map_click_listener;
    private CustomOnMapLongClickListener map_long_click_listener;

    /**
     * Each listener is created once, on first request, and receives this fragment.
     */
    public CustomOnInfoWindowClickListener getInfoWindowClickListener()
    {
        if (info_window_click_listener == null)
        {
            info_window_click_listener = new CustomOnInfoWindowClickListener(this);
        }

        return info_window_click_listener;
    }

    public CustomOnPolygonClickListener getPolygonClickListener()
    {
        if (polygon_click_listener == null)
        {
            polygon_click_listener = new CustomOnPolygonClickListener(this);
        }

        return polygon_click_listener;
    }

    public CustomOnMapClickListener getMapClickListener()
    {
        if (map_click_listener == null)
        {
            map_click_listener = new CustomOnMapClickListener(this);
        }

        return map_click_listener;
    }

    public CustomOnMapLongClickListener getMapLongClickListener()
    {
        if (map_long_click_listener == null)
        {
            map_long_click_listener = new CustomOnMapLongClickListener(this);
        }

        return map_long_click_listener;
    }

    /**
     * Registers the map's click, long-click and info-window listeners, then starts authentication.
     * Any failure is sent and shown through ExceptionView instead of propagating out of
     * onMapReady.
     */
    public void initializeReconMap()
    {
        try
        {
            getMap().setOnInfoWindowClickListener(getInfoWindowClickListener());
            getMap().setOnMapClickListener(getMapClickListener());
            getMap().setOnMapLongClickListener(getMapLongClickListener());
            // The clustering module's manager receives camera-idle and marker-click events
            // directly from the map.
            getMap().setOnCameraIdleListener(getClusteringModule().getClusterManager());
            getMap().setOnMarkerClickListener(getClusteringModule().getClusterManager());

            getReconActivity().startAuthentication();
        }
        catch (Exception e)
        {
            new ExceptionView(getSupportActivity(), e).send().showAsDialog();
        }
    }

    /**
     * Redraws from the data already held in the fields; nothing is fetched.
     */
    public void resumeLoading()
    {
        getDrawDataModule().drawMapDate();
    }

    private JSONObject hail_data_ol;

    /**
     * The layer getters share one pattern: a null field is replaced by an empty JSON object or
     * array on first read, so callers can iterate without null checks. The setters store the
     * reference as given, and a null stored there becomes empty again on the next read.
     */
    public JSONObject getHailDataOL()
    {
        try
        {
            if (hail_data_ol == null)
            {
                hail_data_ol = new JSONObject("{}");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return hail_data_ol;
    }

    public void setHailDataOL(JSONObject hail_data_ol)
    {
        this.hail_data_ol = hail_data_ol;
    }

    /**
     * Storm summary whose active, StormCount and RegionCount values choose the alert shown by
     * drawInfo.
     */
    private JSONObject storm_info;

    public JSONObject getStormInfo()
    {
        try
        {
            if (storm_info == null)
            {
                storm_info = new JSONObject("{}");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return storm_info;
    }

    public void setStormInfo(JSONObject storm_info)
    {
        this.storm_info = storm_info;
    }

    private JSONArray filter_data;

    public JSONArray getFilterData()
    {
        try
        {
            if (filter_data == null)
            {
                filter_data = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return filter_data;
    }

    public void setFilterData(JSONArray filter_data)
    {
        this.filter_data = filter_data;
    }

    private JSONArray swath_data;

    public JSONArray getSwathData()
    {
        try
        {
            if (swath_data == null)
            {
                swath_data = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return swath_data;
    }

    public void setSwathData(JSONArray swath_data)
    {
        this.swath_data = swath_data;
    }

    private JSONArray spotter_reports;

    public JSONArray getSpotterReports()
    {
        try
        {
            if (spotter_reports == null)
            {
                spotter_reports = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return spotter_reports;
    }

    public void setSpotterReports(JSONArray spotter_reports)
    {
        this.spotter_reports = spotter_reports;
    }

    /**
     * Cluster items, one per marker JSON passed through addReconMarker; setReconMarkers rebuilds
     * it and addUpdateReconMarker swaps single entries.
     */
    private List<MarkerOptionsClusterItem> mMarkerList = new ArrayList<>();

    /**
     * Returns the live list itself, so changes made by callers are seen here.
     */
    public List<MarkerOptionsClusterItem> getReconMarkerList()
    {
        return mMarkerList;
    }

    /**
     * Marker JSON array kept in step with mMarkerList; fixHailDataOL copies it into the stored
     * hail data under AddressMarkers.
     */
    private JSONArray recon_markers;

    public JSONArray getReconMarkers()
    {
        try
        {
            if (recon_markers == null)
            {
                this.recon_markers = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return this.recon_markers;
    }

    /**
     * Requires IconFilePath to be non-null and Lat, Long, Title and Subtitle to be present, since
     * the JSON getters throw on missing keys. It builds marker options, wraps them with the normal
     * and larger icon in a cluster item and appends it to mMarkerList. It neither adds the JSON to
     * recon_markers nor draws it; callers do that.
     */
    public MarkerOptionsClusterItem addReconMarker(JSONObject o) throws Exception
    {
        MarkerOptions opts = new MarkerOptions();


        if (o.isNull("IconFilePath"))
        {
            throw new Exception("ReconMapFragmentDrawDataModule o's IconFilePath is null.");
        }

        // The icon is asked for twice from the draw module, once for the options and once for the
        // cluster item.
        opts.icon(getDrawDataModule().getIcon(o.getString("IconFilePath")));
        opts.position(new LatLng(o.getDouble("Lat"), o.getDouble("Long")));
        opts.title(o.getString("Title"));
        opts.snippet(o.getString("Subtitle"));

        MarkerOptionsClusterItem markerOptsClusterItem = new MarkerOptionsClusterItem(opts, o);
        markerOptsClusterItem.setIcon(getDrawDataModule().getIcon(o.getString("IconFilePath")));
        markerOptsClusterItem.setLargeIcon(getDrawDataModule().getLargerIcon(o.getString("IconFilePath")));

        mMarkerList.add((markerOptsClusterItem));

        return markerOptsClusterItem;

    }

    /**
     * Replaces the array and rebuilds the cluster list from it. The first entry that fails stops
     * the loop and is only printed. For example, with five entries where the third lacks
     * IconFilePath, the list keeps two items while recon_markers still holds all five.
     */
    public void setReconMarkers(JSONArray recon_markers)
    {
        this.recon_markers = recon_markers;

        mMarkerList.clear();

        try
        {
            for (int i = 0; i < recon_markers.length(); i++)
            {
                addReconMarker(recon_markers.getJSONObject(i));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private JSONArray user_region;

    public JSONArray getUserRegion()
    {
        try
        {
            if (user_region == null)
            {
                user_region = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return user_region;
    }

    public void setUserRegion(JSONArray user_region)
    {
        this.user_region = user_region;
    }

    private JSONArray territories;

    /**
     * Territory outlines; getTerritoryMap links each drawn territory polygon to its JSON.
     */
    public JSONArray getTerritories()
    {
        try
        {
            if (territories == null)
            {
                territories = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return territories;
    }

    public void setTerritories(JSONArray territories)
    {
        this.territories = territories;
    }

    private JSONArray alert_perims;

    public JSONArray getAlertPerims()
    {
        try
        {
            if (alert_perims == null)
            {
                alert_perims = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return alert_perims;
    }

    public void setAlertPerims(JSONArray alert_perims)
    {
        this.alert_perims = alert_perims;
    }

    private JSONArray scouting_routes;

    /**
     * Stored routes; getScoutingRoutesMap links each drawn polyline to its JSON.
     */
    public JSONArray getScoutingRoutes()
    {
        try
        {
            if (scouting_routes == null)
            {
                scouting_routes = new JSONArray("[]");
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return scouting_routes;
    }

    public void setScoutingRoutes(JSONArray scouting_routes)
    {
        this.scouting_routes = scouting_routes;
    }

    /* User Actions */

    public void closeCanvassingMode()
    {
        // Exit is requested only while canvassing, so in DEFAULT mode this does nothing.
        if (getMapMode() == MapMode.CANVASSING)
        {
            getCanvassingModule().exitCanvassingMode();
        }
    }

    /**
     * When canvassing is true the map leaves canvassing mode first. The load itself waits for the
     * location-permission flow, which runs loadMapDateContinued on grant and on most denial paths.
     * filterCurrent makes the load save the current viewport as a filter shape before fetching.
     */
    public void loadMapDate(String file_date, boolean canvassing, boolean filterCurrent)
    {

        if (canvassing)
        {
            closeCanvassingMode();
        }

        getLastKnownLocationAsync(new Runnable()
        {
            @Override
            public void run()
            {
                loadMapDateContinued(file_date,filterCurrent);
            }
        });
    }
    /**
     * Default load: leave canvassing mode and do not save a filter.
     */
    public void loadMapDate(String file_date)
    {
        loadMapDate(file_date, true, false);
    }

    /**
     * Same as loadMapDate but first posts the current viewport as the filter shape.
     */
    public void setFilterAndLoadMapDate(String file_date)
    {
        loadMapDate(file_date, true, true);
    }

    /**
     * Runs on the background thread of loadMapDateContinued. It posts the session token and the
     * viewport corners saved by the camera idle handler, read back as strings, to SaveFilterShape
     * and logs the reply.
     */
    private void setCurrentMapFilter ()
    {
        ArrayList<String[]> parameters = new ArrayList<>();

        parameters.add(new String[]{"Token", HailRecon.getString("session_token")});

        parameters.add(new String[]{"nElat", HailRecon.getString("viewing_ne_lat")});
        parameters.add(new String[]{"nElng", HailRecon.getString("viewing_ne_lon")});
        parameters.add(new String[]{"sWlat", HailRecon.getString("viewing_sw_lat")});
        parameters.add(new String[]{"sWlng", HailRecon.getString("viewing_sw_lon")});

        String response = HailRecon.post
        (
                HailRecon.getAPILocation() + "mobile2g/SaveFilterShape",
                parameters
        );

        Log.d("SaveFilterShape", response);

        // Session state is checked after the request, so an expired token shows the session
        // dialog.
        if (!HailRecon.stillSignedIn())
        {
            ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
        }

    }

    /**
     * Loads the hail data for a date in the background and draws it.
     *
     * @param file_date Date of hail event
     */
    public void loadMapDateContinued(final String file_date, final boolean filter_current)
    {
        // The background step sets the loading message, optionally saves the filter, checks the
        // session and fetches the date's hail data. Any exception is handed to onPostExecute on
        // the UI thread instead of being thrown.
        new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    getReconActivity().setLoadingMessage(String.format("Loading %s", file_date));
                    if (filter_current)
                    {
                        setCurrentMapFilter();
                    }
                    getLoadDataModule().checkSessionStatus();
                    // The fetch must come after the session check so that it runs against a
                    // checked session.
                    getLoadDataModule().fetchHailDataOL(file_date);

                    return null;
                }
                catch (Exception e)
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e)
            {
                if (e != null)
                {
                    getReconActivity().removeLoadingMessage();
                    // Retry calls the one-argument loadMapDate, so it leaves canvassing and never
                    // re-saves a filter, even if the first attempt did.
                    getReconActivity().showRetryDialog(
                        "There was a problem getting the map data. Make sure you are connected to the Internet and try again.",
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadMapDate(file_date);
                            }
                        },
                        true
                    );
                }
                else
                {
                    // The date is saved only after a successful fetch, so a failed load leaves the
                    // previous file_date in place.
                    HailRecon.setString("file_date", file_date);
                    // Stores whatever the hail_data_ol field holds once the fetch has finished.
                    HailRecon.setJSONObject("hail_data_ol", hail_data_ol);

                    getDrawDataModule().drawMapDate();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the UI thread and shows the loaded date (today's date when none is stored) as
     * MM/dd/yyyy in the title, then picks an alert from the storm summary.
     */
    public void drawInfo()
    {
        getReconActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    getReconActivity().setTitle(
                            new SupportDateTime().fromString(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateStringWithFormat("MM/dd/yyyy"))).toShortDateStringWithFormat("MM/dd/yyyy")
                    );

                    // Missing keys throw here, before any alert is changed, and the catch only
                    // logs, so the previous alert stays.
                    boolean blnActive = storm_info.getBoolean("active");
                    int stormCount = storm_info.getInt("StormCount");
                    int regionCount = storm_info.getInt("RegionCount");

                    Runnable signin = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HailRecon.startActivity(SignInActivity.class);
                        }
                    };

                    getReconActivity().setAlert(null, null);
                    // StormCount 0 gives "No Hail Data". Active, or RegionCount equal to
                    // StormCount, gives "No Hail Data for your Region" when RegionCount is 0 and
                    // no alert otherwise. Any other case asks the user to sign in, e.g. inactive
                    // with 5 storms and 2 in the region.
                    if (stormCount < 1)
                    {
                        getReconActivity().setAlert("No Hail Data", null);
                    }
                    else if (blnActive || regionCount == stormCount)
                    {
                        if (regionCount < 1)
                        {
                            getReconActivity().setAlert("No Hail Data for your Region", null);
                        }
                        else
                        {
                            getReconActivity().setAlert(null, null);
                        }
                    }
                    else
                    {
                        getReconActivity().setAlert("Sign in to see Hail Data", signin);
                    }
                }
                catch (Exception e)
                {
                    HailRecon.log(e);
                }
            }
        });
    }

    /**
     * The lookup maps below are keyed by the drawn map object so that a tapped or listed shape or
     * marker can be traced to its source JSON; each one is created on first request.
     */
    public HashMap<Polygon, JSONObject> getSwathMap()
    {
        if (swath_map == null)
        {
            swath_map = new HashMap<>();
        }
        return swath_map;
    }

    public HashMap<Marker, JSONObject> getSpotterReportMap()
    {
        if (spotter_report_map == null)
        {
            spotter_report_map = new HashMap<>();
        }

        return spotter_report_map;
    }

    /**
     * Backs address_marker_map; hideInfoWindows walks its keys, and addUpdateReconMarker writes
     * into the field directly, so this getter must have created the map before then.
     */
    public HashMap<Marker, JSONObject> getReconMarkerMap()
    {
        if (address_marker_map == null)
        {
            address_marker_map = new HashMap<>();
        }

        return address_marker_map;
    }

    public HashMap<Polygon, JSONObject> getRegionMap()
    {
        if (region_map == null)
        {
            region_map = new HashMap<>();
        }
        return region_map;
    }

    public HashMap<Polygon, JSONObject> getTerritoryMap()
    {
        if (territory_map == null)
        {
            territory_map = new HashMap<>();
        }
        return territory_map;
    }

    public HashMap<Marker, JSONObject> getSpotAnalysisMarkerMap()
    {
        if (spot_analysis_marker_map == null)
        {
            spot_analysis_marker_map = new HashMap<>();
        }
        return spot_analysis_marker_map;
    }

    public HashMap<Polygon, JSONObject> getAlertPerimsMap()
    {
        if (alert_perims_map == null)
        {
            alert_perims_map = new HashMap<>();
        }
        return alert_perims_map;
    }

    public HashMap<Marker, JSONObject> getReplayRadarMarkerMap()
    {
        if (replay_radar_marker_map == null)
        {
            replay_radar_marker_map = new HashMap<>();
        }
        return replay_radar_marker_map;
    }

    public HashMap<Polyline, JSONObject> getScoutingRoutesMap()
    {
        if (scouting_routes_map == null)
        {
            scouting_routes_map = new HashMap<>();
        }
        return scouting_routes_map;
    }

    private HashMap<Polygon, JSONObject> swath_map;
    private HashMap<Marker, JSONObject> spotter_report_map;
    private HashMap<Marker, JSONObject> address_marker_map;
    private HashMap<Polygon, JSONObject> region_map;
    private HashMap<Marker, JSONObject> spot_analysis_marker_map;
    private HashMap<Polygon, JSONObject> alert_perims_map;
    private HashMap<Marker, JSONObject> replay_radar_marker_map;
    private HashMap<Polygon, JSONObject> territory_map;
    private HashMap<Polyline, JSONObject> scouting_routes_map;

    /**
     * The picker opens on the loaded date, split on "-" as year, month and day. One is subtracted
     * from the month because DatePickerDialog months count from 0, e.g. a stored month 6 opens at
     * index 5.
     */
    public void displayDatePicker()
    {
        DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                String date = new SupportDateTime().fromDatePicker(view).toShortDateString();

                // Picking the date that is already loaded does nothing, so no second fetch is
                // made.
                if (HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).equals(date))
                {
                    return;
                }

                loadMapDate(date);
            }

        },
                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[0]),
                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[1]) - 1,
                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[2])
        );

        datePicker.setCancelable(true);
        datePicker.setCanceledOnTouchOutside(true);

        // The dialog implements the click listener itself; passing it makes "Load Map" confirm the
        // picker and fire onDateSet.
        datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, "Load Map", datePicker);
        datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Today", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // "Today" skips the picker and loads today's date unless it is already the loaded
                // date.
                String date = new SupportDateTime().fromToday().toShortDateString();

                if (HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).equals(date))
                {
                    return;
                }

                loadMapDate(date);
            }

        });
        datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { }

        });

        datePicker.show();
    }

    public void showMapOptions()
    {
        // The menu helpers below swallow any exception, so a failed menu open does nothing
        // visible.
        try
        {
            getReconActivity().setMenuFragment(new MapOptionsFragment());
            getReconActivity().openMenu();
        }
        catch (Exception e) {}
    }

    public void showNotificationList()
    {
        try
        {
            // Passes the last address marker id, or an empty string when none is stored.
            HailRecon.startActivity(ExternalNotificationActivity.class, new SupportBundle().addKeyValuePair("ReconMarker_id", HailRecon.getString("last_address_marker", "")).create());
        }
        catch (Exception e) {}
    }

    public void showRecentHailEvents()
    {
        try
        {
            getReconActivity().setMenuFragment(getRecentHailEventsFragment());
            getReconActivity().openMenu();
        }
        catch (Exception e) {}
    }

    public void showSideMenu()
    {
        try
        {
            getReconActivity().setMenuFragment(new SideMenuFragment());
            getReconActivity().openMenu();
        }
        catch (Exception e) {}
    }

    public void showHailFinder()
    {
        try
        {
            getReconActivity().setMenuFragment(new HailFinderFragment());
            getReconActivity().openMenu();
        }
        catch (Exception e) {}
    }

    public void showCamera()
    {
        // Recon Pics needs an active session; without one the user only gets a message.
        if (!HailRecon.isSessionActive())
        {
            getReconActivity().showDialog("Please sign in to use Recon Pics");
            return;
        }

        HailRecon.startActivity(NearbyMarkerActivity.class);
    }

    public void dropAddressMarker()
    {
        // Uses last_lat and last_lon after the permission flow; with no new fix the marker goes to
        // the previously stored coordinates.
        getLastKnownLocationAsync(new Runnable()
        {
            @Override
            public void run()
            {
                dropAddressMarker(new LatLng(HailRecon.getDouble("last_lat"), HailRecon.getDouble("last_lon")), false);
            }
        });
    }

    /**
     * Creates a marker on the server at the given point for the loaded date and asks for
     * geocoding. is_pressed only changes the Source text. The marker JSON in the reply is added to
     * the cluster list and the marker array, then the camera moves to it and address markers are
     * redrawn.
     */
    public void dropAddressMarker(final LatLng ll, final boolean is_pressed)
    {
        new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    String response = HailRecon.post
                            (
                                    HailRecon.getAPILocation() + "mobile2g/AddUpdateReconMarkerWithSuccess",
                                    new String[][] {
                                            {"Token", HailRecon.getString("session_token", "")},
                                            {"Source", is_pressed ? "Pressing Map" : "Dropped at Current Location"},
                                            {"Lat", "" + ll.latitude},
                                            {"Long", "" + ll.longitude},
                                            {"FileDate", HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString())},
                                            {"Geocode", "true"}
                                    }
                            );

                    JSONObject feedback = new JSONObject(response);

                    // A non-empty Success passes. Otherwise a non-empty ErrorMessage is thrown,
                    // and with neither the code goes on to read Marker, which throws if the reply
                    // lacks it.
                    if (feedback.has("Success") && !feedback.isNull("Success") && feedback.getString("Success").length() > 0)
                    {
                        // OK, the marker was added.
                    }
                    else
                    {
                        if (feedback.has("ErrorMessage") && !feedback.isNull("ErrorMessage") && feedback.getString("ErrorMessage").length() > 0)
                        {
                            throw new RuntimeException(feedback.getString("ErrorMessage"));
                        }
                    }

                    JSONObject marker = feedback.getJSONObject("Marker");

                    addReconMarker(marker);

                    recon_markers.put(marker);

                    // Clearing the pending Recon Pic coordinates keeps checkReconPicAction from
                    // dropping the same marker again on the next resume.
                    HailRecon.setDouble("reconpics.newmarker.lon", null);
                    HailRecon.setDouble("reconpics.newmarker.lat", null);

                    // When the drop came from a Recon Pic, the new id is saved for
                    // checkNeedsRedrawContinued, which opens that marker's screen after the
                    // redraw.
                    if (HailRecon.getBoolean("reconpic.newmarker", false))
                    {
                        HailRecon.setString("reconpic.newmarker.id", marker.getString("ReconMarker_id"));
                        HailRecon.setBoolean("reconpic.newmarker", false);
                    }

                    return null;
                }
                catch (Exception e)
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e)
            {
                // An expired session shows its dialog and the camera still moves below; only an
                // error with a live session returns early.
                if (!HailRecon.stillSignedIn())
                {
                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                }
                else if (e != null)
                {
                    new ExceptionView(getSupportActivity(), e).showDialog("There was a problem dropping an address marker. Your session may be invalid, please sign out and sign back in and check that location services are available if you are dropping a marker at your location.");
                    return;
                }

                // The camera uses the larger of the stored marker-visibility zoom and the current
                // zoom, so dropping never zooms out. For example, a setting of 15 with the current
                // zoom at 17 stays at 17, and at 12 it goes to 15.
                float best_zoom_level_for_plotting = HailRecon.getFloat("marker_visibility_zl", ReconMapFragmentDrawDataModule.DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL);

                if (getMap().getCameraPosition().zoom > best_zoom_level_for_plotting)
                {
                    best_zoom_level_for_plotting = getMap().getCameraPosition().zoom;
                }
                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(ll, best_zoom_level_for_plotting)));

                // Setting the flag before checkNeedsRedraw makes that pass redraw address markers.
                HailRecon.setBoolean("redraw_address_markers", true);
                checkNeedsRedraw();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same server call as dropAddressMarker but located by street address with an empty FileDate.
     * The camera moves to the Lat and Long in the server's reply, posted to the UI thread from
     * inside the background step.
     */
    public void dropAddressMarkerAtAddress(final String street, final String city, final String state, final String zip)
    {
        new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    String response = HailRecon.post
                    (
                        HailRecon.getAPILocation() + "mobile2g/AddUpdateReconMarkerWithSuccess",
                        new String[][] {
                            {"Token", HailRecon.getString("session_token", "")},
                            {"Source", "Find Address via Hail Recon"},
                            {"address.Street", street},
                            {"address.City", city},
                            {"address.State", state},
                            {"address.Zip", zip},
                            {"FileDate", ""},
                            {"Geocode", "true"}
                        }
                    );

                    final JSONObject feedback = new JSONObject(response);

                    if (feedback.has("Success") && !feedback.isNull("Success") && feedback.getString("Success").length() > 0)
                    {
                        // OK, the marker was added.
                    }
                    else
                    {
                        if (feedback.has("ErrorMessage") && !feedback.isNull("ErrorMessage") && feedback.getString("ErrorMessage").length() > 0)
                        {
                            throw new RuntimeException(feedback.getString("ErrorMessage"));
                        }
                    }

                    JSONObject marker = feedback.getJSONObject("Marker");

                    // Here the JSON is added to the array before the cluster item is built, the
                    // reverse of dropAddressMarker.
                    recon_markers.put(marker);

                    addReconMarker(marker);

                    getReconActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Same zoom rule as dropAddressMarker: never zoom out from the
                                // current level.
                                float best_zoom_level_for_plotting = HailRecon.getFloat("marker_visibility_zl", ReconMapFragmentDrawDataModule.DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL);

                                if (getMap().getCameraPosition().zoom > best_zoom_level_for_plotting)
                                {
                                    best_zoom_level_for_plotting = getMap().getCameraPosition().zoom;
                                }

                                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(feedback.getJSONObject("Marker").getDouble("Lat"), feedback.getJSONObject("Marker").getDouble("Long")), best_zoom_level_for_plotting)));

                                HailRecon.setBoolean("redraw_address_markers", true);
                                checkNeedsRedraw();
                            }
                            catch (Exception e)
                            {
                                new ExceptionView(getSupportActivity(), e).send().showAsDialog();
                            }
                        }

                    });

                    return null;
                }
                catch (Exception e)
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e)
            {
                // Only session expiry and errors are handled here; the success work was already
                // posted from the background step.
                if (!HailRecon.stillSignedIn())
                {
                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                }
                else if (e != null)
                {
                    new ExceptionView(getSupportActivity(), e).send().showAsDialog();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears every drawn object, fetches the territory package in the background and draws
     * territories. On success it adds an orange temporary toolbar and a bottom "Exit Territory
     * Mode" bar, both of which call exitTerritoryMode.
     */
    public void enterTerritoryMode(final long territory_id)
    {
        getReconActivity().setLoadingMessage("Loading territory");
        // getMap().clear() removes all shapes and markers; exitTerritoryMode restores them by
        // redrawing the date.
        getMap().clear();

        new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    String response = HailRecon.post
                    (
                        HailRecon.getAPILocation() + "mobile2g/TerritoryInfoPackage",
                        new String[][] {
                            {"Token", HailRecon.getString("session_token", "")},
                            {"Territory_id", "" + territory_id},
                        }
                    );

                    territory_info_package = new JSONObject(response);

                    getDrawDataModule().drawTerritories();

                    return null;
                }
                catch (Exception e)
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e)
            {
                getReconActivity().removeLoadingMessage();

                if (!HailRecon.stillSignedIn())
                {
                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                }
                else if (e != null)
                {
                    new ExceptionView(getSupportActivity(), e).send().showDialog("There was a problem loading this territory.");
                    return;
                }

                try
                {
                    SupportToolbar2 toolbar = new SupportToolbar2(getContext());

                    toolbar.setTitle(territory_info_package.getJSONObject("TerritoryInfo").getString("Name"));
                    toolbar.setColor(SupportColors.get("orange"));
                    toolbar.setNavigationButton(R.drawable.ic_arrow_back, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            exitTerritoryMode();
                        }
                    });

                    getReconActivity().getToolbar().addTemporaryToolbar(toolbar);
                    setBackAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            exitTerritoryMode();
                        }

                    }, "Exit Territory Mode");

                    // The flag is set only after the toolbar and back bar are in place.
                    viewing_territory = true;
                }
                catch (Exception e2)
                {
                    // A missing TerritoryInfo or Name shows the message and leaves territory mode
                    // again.
                    getReconActivity().showDialog(e2.getMessage());
                    exitTerritoryMode();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops tracking first if it is running, then removes the temporary toolbars and the bottom
     * bar and redraws the date's layers that enterTerritoryMode cleared.
     */
    public void exitTerritoryMode()
    {
        if (actively_tracking)
        {
            stopTracking();
        }

        getReconActivity().getToolbar().removeAllTemporaryToolbars();
        setBackAction(null);

        viewing_territory = false;
        getDrawDataModule().drawMapDate();
    }

    public boolean viewing_territory = false;

    private boolean viewing_hail_replay = false;
    /**
     * Last map type set through toggleMapLook or setMapType; starts as NORMAL.
     */
    private int last_map_type = GoogleMap.MAP_TYPE_NORMAL;

    public int getLastMapType()
    {
        return last_map_type;
    }

    /**
     * NORMAL switches to HYBRID, and SATELLITE or HYBRID switch back to NORMAL. Any other type,
     * such as terrain, is left unchanged.
     */
    public void toggleMapLook()
    {
        int map_type = getMap().getMapType();

        if (map_type == GoogleMap.MAP_TYPE_NORMAL)
        {
            getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
            last_map_type = GoogleMap.MAP_TYPE_HYBRID;
        }
        else if (map_type == GoogleMap.MAP_TYPE_SATELLITE || map_type == GoogleMap.MAP_TYPE_HYBRID)
        {
            getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            last_map_type = GoogleMap.MAP_TYPE_NORMAL;
        }
    }

    public void setMapType(int map_type)
    {
        // Compares against the recorded type, not the map's current type, so a type changed by
        // other code is not seen.
        if (map_type == last_map_type)
        {
            return;
        }

        getMap().setMapType(map_type);
        last_map_type = map_type;
    }

    private boolean actively_tracking = false;
    /**
     * Camera centre and zoom captured by startTracking, restored after the save-route answer.
     */
    private LatLng saved_location = null;
    private float saved_zoom = 0f;

    /**
     * The options collect every tracked point, and the visible polyline is rebuilt from them on
     * each location update.
     */
    private PolylineOptions tracking_polyline_options = null;
    private Polyline tracking_polyline = null;

    public boolean isActivelyTracking()
    {
        return actively_tracking;
    }

    public void toggleTracking()
    {
        if (actively_tracking)
        {
            stopTracking();
        }
        else
        {
            getLastKnownLocationAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    startTracking();
                }
            });
        }
    }

    /**
     * when_done runs after either toggle; when starting, it waits for the permission flow.
     */
    public void toggleFollowing(final Runnable when_done)
    {
        if (isFollowing())
        {
            stopFollowing();

            if (when_done != null)
            {
                when_done.run();
            }
        }
        else
        {
            getLastKnownLocationAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    startFollowing();

                    if (when_done != null)
                    {
                        when_done.run();
                    }
                }
            });
        }
    }

    /**
     * Null until the first start or stop; isFollowing reports null as false.
     */
    private Boolean actively_following;

    /**
     * Centres the camera on each location update and, while tracking, records the point and
     * redraws the route. Tracking depends on this listener, which is why startTracking calls it
     * and stopTracking stops it.
     */
    public void startFollowing()
    {
        getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
        {
            @Override
            public void onMyLocationChange(Location location)
            {
                final LatLng center = new LatLng(location.getLatitude(), location.getLongitude());

                // Below zoom 18.25 the camera zooms in to 18.25; at or above it only pans. For
                // example, at zoom 15 it animates to 18.25, and at 19 it keeps 19.
                if (getMap().getCameraPosition().zoom < 18.25f)
                {
                    getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(center, 18.25f));
                }
                else
                {
                    getMap().animateCamera(CameraUpdateFactory.newLatLng(center));
                }

                // actively_tracking is read on each update, so following alone moves the camera
                // without recording.
                if (actively_tracking)
                {
                    tracking_history.add(center);

                    if (tracking_polyline != null)
                    {
                        // The previous polyline is removed before the new one is added, so only
                        // one route line is ever on the map.
                        tracking_polyline.remove();
                    }

                    tracking_polyline_options.add(center);
                    tracking_polyline = getMap().addPolyline(tracking_polyline_options);
                }
            }
        });

        actively_following = true;
    }

    public void stopFollowing()
    {
        getMap().setOnMyLocationChangeListener(null);
        actively_following = false;
    }

    public boolean isFollowing()
    {
        if (actively_following == null)
        {
            actively_following = false;
        }

        return actively_following;
    }

    public void applyFollowingState()
    {
        // Following is on by default when the setting has never been stored.
        if (HailRecon.getBoolean("follow_me_canvassing", true))
        {
            getLastKnownLocationAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    startFollowing();
                }
            });
        }
        else
        {
            stopFollowing();
        }
    }

    /**
     * Does nothing if already tracking. Otherwise it hides the canvassing accessory view, saves
     * the current camera, zooms to the last known location, resets the history to that point,
     * starts following and adds "Drop Marker" and "Stop Tracking" tabs. Any exception only shows
     * its message as a toast.
     */
    private void startTracking()
    {
        if (actively_tracking)
        {
            return;
        }

        try
        {
            getCanvassingModule().getAccessoryView().hide();

            LatLng center = new LatLng(HailRecon.getDouble("last_lat"), HailRecon.getDouble("last_lon"));
            saved_zoom = getMap().getCameraPosition().zoom;
            // The saved centre is the map point under the middle of the fragment's view, so the
            // view must already be laid out.
            saved_location = getMap().getProjection().fromScreenLocation(new Point(getView().getWidth() / 2, getView().getHeight() / 2));

            // Called only for its side effect of creating the draw module.
            getDrawDataModule();

            // Same never-zoom-out rule as marker drops, using the tracking zoom setting.
            float best_zoom_level_for_tracking = HailRecon.getFloat("location_tracking_zl", ReconMapFragmentDrawDataModule.DEFAULT_LOCATION_TRACKING_ZOOM_LEVEL);

            if (getMap().getCameraPosition().zoom > best_zoom_level_for_tracking)
            {
                best_zoom_level_for_tracking = getMap().getCameraPosition().zoom;
            }
            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(center, best_zoom_level_for_tracking));

            if (tracking_history == null)
            {
                tracking_history = new ArrayList<>();
            }

            tracking_history.clear();
            tracking_history.add(center);

            tracking_polyline_options = new PolylineOptions();
            tracking_polyline_options.color(Color.BLUE);
            tracking_polyline_options.add(center);

            startFollowing();

            getReconActivity().showToast("Tracking enabled");

            // The flag is set only after following has started; an exception earlier leaves
            // tracking off.
            actively_tracking = true;

            SupportTabGroup tabs = new SupportTabGroup(getContext());
            tabs.setMinimumHeight(SupportMath.inches(0.33f));

            tabs.addTab("Drop Marker", new Runnable()
            {
                @Override
                public void run()
                {
                    HailRecon.setBoolean("marker.droppedFromMenu", true);
                    dropAddressMarker();
                }

            }, false);

            tabs.addTab("Stop Tracking", new Runnable()
            {
                @Override
                public void run()
                {
                    stopTracking();
                }

            }, false);

            getReconActivity().setBottomViewElevation(1f / 16f);
            getReconActivity().addBottomView(tabs);
        }
        catch (Exception e)
        {
            getReconActivity().showToast(e.getMessage());
        }
    }

    /**
     * Does nothing unless tracking. It stops following, clears the route line, shows the accessory
     * view and asks whether to save the route. Either answer ends by restoring the camera saved in
     * startTracking.
     */
    private void stopTracking()
    {
        if (!actively_tracking)
        {
            return;
        }

        try
        {
            stopFollowing();

            actively_tracking = false;

            getCanvassingModule().getAccessoryView().show();

            if (tracking_polyline != null)
            {
                tracking_polyline.remove();

                tracking_polyline_options = null;
                tracking_polyline = null;
            }

            draw_history = false;

            // Shared by both answers; after a save it runs whether the request succeeded or
            // failed.
            final Runnable after_answer = new Runnable()
            {
                @Override
                public void run()
                {
                    if (saved_location != null)
                    {
                        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(saved_location, saved_zoom));
                    }
                }
            };

            getReconActivity().showDialog(
                    R.drawable.ic_location_on,
                    "Save Route",
                    "Do you want to save your most recently tracked route to your Interactive Hail Maps account?",
                    "Yes",
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getReconActivity().setLoadingMessage("Saving tracked path");

                            new AsyncTask<Void, Void, Exception>()
                            {
                                @Override
                                protected Exception doInBackground(Void... voids)
                                {
                                    try
                                    {
                                        // Each point adds a repeated lat and lng pair, formatted
                                        // to four decimals, e.g. (12.345678, -98.76543) becomes
                                        // "12.3457" and "-98.7654".
                                        ArrayList<String[]> parameters = new ArrayList<>();

                                        parameters.add(new String[]{"Token", HailRecon.getString("session_token", "")});
                                        parameters.add(new String[]{"FileDate", HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString())});

                                        DecimalFormat df = new DecimalFormat("#0.0000");

                                        // Following was stopped above, so the listener no longer
                                        // appends to tracking_history while this loop reads it.
                                        for (LatLng ll : tracking_history)
                                        {
                                            String lat = df.format(ll.latitude);
                                            String lng = df.format(ll.longitude);

                                            parameters.add(new String[]{"lat", lat});
                                            parameters.add(new String[]{"lng", lng});
                                        }

                                        // Copied into the two-column array form that post takes,
                                        // keeping the repeated keys in order.
                                        String[][] _parameters = new String[parameters.size()][2];

                                        for (int i = 0; i < parameters.size(); i++)
                                        {
                                            _parameters[i][0] = parameters.get(i)[0];
                                            _parameters[i][1] = parameters.get(i)[1];
                                        }

                                        HailRecon.post(HailRecon.getAPILocation() + "mobile2g/Annotation", _parameters);

                                        return null;
                                    }
                                    catch (Exception e)
                                    {
                                        return e;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Exception e)
                                {
                                    getReconActivity().removeLoadingMessage();

                                    if (!HailRecon.stillSignedIn())
                                    {
                                        ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                    }
                                    else if (e != null)
                                    {
                                        new ExceptionView(getContext(), e).send().showAsDialog();
                                    }

                                    after_answer.run();
                                }

                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                    },
                    "No",
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            after_answer.run();
                        }

                    },
                false,
                true
            );

            // The tracking tabs are removed as soon as the dialog opens, not after the answer.
            getReconActivity().setBottomViewElevation(0);
            getReconActivity().removeBottomViews();
        }
        catch (Exception e)
        {
            getReconActivity().showToast(e.getMessage());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume first applies pending work left by other screens, then checks for a pending
        // Recon Pic marker.
        checkNeedsRedraw();
        checkReconPicAction();

        if (!HailRecon.stillSignedIn())
        {
            getReconActivity().setAlert("Sign in to see Hail Data", new Runnable()
            {
                @Override
                public void run()
                {
                    HailRecon.startActivity(SignInActivity.class);
                }
            });
        }
    }

    /**
     * Treats both stored coordinates being non-zero as a pending Recon Pic location and drops a
     * marker there. A value of exactly 0 on either axis counts as none, so (0, 45) is ignored.
     */
    public void checkReconPicAction()
    {
        Double defaultVal = Double.valueOf(0d);
        Double lng = HailRecon.getDouble("reconpics.newmarker.lon", defaultVal);
        Double lat = HailRecon.getDouble("reconpics.newmarker.lat", defaultVal);

        if (lng.doubleValue() != 0 && lat.doubleValue() != 0)
        {
            LatLng latLng = new LatLng(lat, lng);
            // The flag tells dropAddressMarker to save the new marker id so the marker screen
            // opens after the redraw.
            HailRecon.setBoolean("reconpic.newmarker", true);
            dropAddressMarker(latLng,false);
        }
    }

    /**
     * Threading method to ensure drawings are executed on UI thread when necessary
     */
    public void checkNeedsRedraw()
    {
        // Spins on a new thread until getMap() returns non-null, then posts the real work to the
        // UI thread if the activity is still there.
        new Thread()
        {
            @Override
            public void run()
            {
                while (getMap() == null) {}
                if (getReconActivity() == null)
                {
                    return;
                }

                getReconActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkNeedsRedrawContinued();
                    }
                });
            }

        }.start();
    }

    /**
     * Checks which layers need drawing and draws them
     */
    public void checkNeedsRedrawContinued()
    {
        // If a single marker needs refreshing, do it
        String marker_to_refresh = HailRecon.getString("refresh_this_marker", null);

        // The steps run in a fixed order: one marker refresh, a deletion, a pending camera jump, a
        // pending date or reload (either returns early), a pending marker selection, then the
        // flagged layer redraws in the background.
        if (marker_to_refresh != null && !marker_to_refresh.equals(""))
        {
            // The value is cleared before parsing, so a value that fails to parse is not retried.
            HailRecon.setString("refresh_this_marker", null);

            try
            {
                JSONObject feedback = new JSONObject(marker_to_refresh);
                // The old entry is removed first, then the new cluster item is added, and
                // addUpdateReconMarker queues the array and cluster replacement with recenter so
                // that address markers are flagged for redraw.
                removeReconMarker(feedback.getLong("ReconMarker_id"));
                addReconMarker(feedback);
                addUpdateReconMarker(feedback, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Remove marker if it has been removed
        if (HailRecon.getString("delete_marker").length() > 0)
        {
            // Remove the previous marker if id matches
            long id = Long.parseLong(HailRecon.getString("delete_marker"));
            // Cleared before removal so that the deletion runs once.
            HailRecon.setString("delete_marker", null);
            removeReconMarker(id);
        }

        // Go to pending location
        if (HailRecon.getDouble("pending_lat", 0d) != 0)
        {
            Double pending_lat = HailRecon.getDouble("pending_lat");
            Double pending_lng = HailRecon.getDouble("pending_lon");

            // Resetting both to 0 makes the jump happen once; 0 latitude means no pending
            // location.
            HailRecon.setDouble("pending_lat", 0d);
            HailRecon.setDouble("pending_lon", 0d);

            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pending_lat, pending_lng), 21));

            getReconActivity().closeMenu();
        }

        // Change the date if one is pending
        if (HailRecon.getString("pending_date").length() > 0)
        {
            // The pending date is cleared before loading so that the next resume does not load it
            // again. Returning here skips the layer redraws because the new date triggers a full
            // draw, which also serves a requested reload.
            final String date = HailRecon.getString("pending_date");
            HailRecon.setString("pending_date", "");
            HailRecon.setBoolean("needs_reload", false);

            loadMapDate(date);

            // The menu is closed after the load has been queued.
            getReconActivity().closeMenu();
            return;
        }

        // Reload entire day if a reload was requested
        if (HailRecon.getBoolean("needs_reload", false))
        {
            // A reload redraws everything itself, so the redraws below are skipped by returning
            // early. The flag is cleared only after loadMapDate has been queued.
            loadMapDate(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()), false, false);
            HailRecon.setBoolean("needs_reload", false);
            return;
        }

        // Select a marker to pan towards it
        if (HailRecon.getDouble("pending_marker", 0d) != 0)
        {
            // A non-zero pending_marker makes the draw module select it.
            getDrawDataModule().selectPendingMarker();
        }

        // Continue refreshing everything
        if (getMap() != null)
        {
            // Each flag is cleared only after its layer draws. If a draw throws, that flag and
            // every later one stay set, so the next pass tries them again.
            new AsyncTask<Void, Void, Exception>()
            {
                @Override
                protected Exception doInBackground(Void... voids)
                {
                    try
                    {
                        if (HailRecon.getBoolean("redraw_swaths", false))
                        {
                            getDrawDataModule().drawSwaths();
                            HailRecon.setBoolean("redraw_swaths", false);
                        }

                        if (HailRecon.getBoolean("redraw_spotter_reports", false))
                        {
                            getDrawDataModule().drawSpotterReports();
                            HailRecon.setBoolean("redraw_spotter_reports", false);
                        }

                        if (HailRecon.getBoolean("redraw_address_markers", false))
                        {
                            getDrawDataModule().drawReconMarkers();
                            HailRecon.setBoolean("redraw_address_markers", false);
                        }

                        if (HailRecon.getBoolean("redraw_regions", false))
                        {
                            getDrawDataModule().drawRegions();
                            HailRecon.setBoolean("redraw_regions", false);
                        }

                        if (HailRecon.getBoolean("redraw_territories", false))
                        {
                            getDrawDataModule().drawTerritories();
                            HailRecon.setBoolean("redraw_territories", false);
                        }

                        if (HailRecon.getBoolean("redraw_alert_perims", false))
                        {
                            getDrawDataModule().drawAlertPerims();
                            HailRecon.setBoolean("redraw_alert_perims", false);
                        }

                        return null;
                    }
                    catch (Exception e)
                    {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception e)
                {
                    if (e != null)
                    {
                        new ExceptionView(getSupportActivity(), e).send().showDialog("Some map components cannot be redrawn at this time.");
                    }

                    // Re-clustering runs after the redraws whether or not they failed.
                    getClusteringModule().getClusterManager().cluster();

                    String from_recon_pic = HailRecon.getString("reconpic.newmarker.id", null);
                    // A marker id left by a Recon Pic drop opens that marker's screen.
                    if (from_recon_pic != null && !from_recon_pic.isEmpty())
                    {
                        HailRecon.startActivity(ReconMarkerActivity.class, new SupportBundle().addKeyValuePair("ReconMarker_id", from_recon_pic).create());
                    }

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Keeps the stored hail data's AddressMarkers equal to the current marker array, so data read
     * back from storage includes marker edits. Any failure, such as nothing stored yet, is
     * ignored.
     */
    private void fixHailDataOL()
    {
        try
        {
            JSONObject hail_data_ol = HailRecon.getJSONObject("hail_data_ol");
            hail_data_ol.remove("AddressMarkers");
            hail_data_ol.put("AddressMarkers", getReconMarkers());

            HailRecon.setJSONObject("hail_data_ol", hail_data_ol);
            setHailDataOL(hail_data_ol);
        }
        catch (Exception e) {}
    }

    /**
     * Runs on the UI thread. It rebuilds the array without the marker's id and appends the new
     * JSON, so the updated marker moves to the end. For example, ids [4, 7, 9] updated with 7
     * become [4, 9, 7], and an unknown id is simply appended.
     */
    public void addUpdateReconMarker(final JSONObject feedback, final boolean recenter)
    {
        getReconActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONArray original = getReconMarkers();
                    JSONArray modified = new JSONArray("[]");

                    // Replace the marker's entry in the list with the modified version.
                    for (JSONObject o : SupportJSON.getJSONObjects(original))
                    {
                        if (o.getLong("ReconMarker_id") != feedback.getLong("ReconMarker_id"))
                        {
                            modified.put(o);
                        }
                    }

                    modified.put(feedback);

                    int markerPos = -1;

                    // Finds the first cluster item with the same id and removes its drawn marker,
                    // if any.
                    for (int i = 0, _cnt = mMarkerList.size(); i < _cnt; ++i)
                    {
                        MarkerOptionsClusterItem clusterItem = mMarkerList.get(i);
                        if (clusterItem.getMarkerJSON().getLong("ReconMarker_id") == feedback.getLong("ReconMarker_id"))
                        {
                            markerPos = i;
                            if (clusterItem.getMarker() != null)
                            {
                                clusterItem.getMarker().remove();
                            }

                            break;
                        }
                    }

                    // With a match, the item is replaced by a newly drawn marker and swapped in
                    // the address map, cluster items and torchables. Without one, only the JSON
                    // array changes.
                    if (markerPos > -1)
                    {
                        MarkerOptionsClusterItem oldMarkerClusterItem = mMarkerList.get(markerPos);
                        mMarkerList.remove(markerPos);

                        MarkerOptionsClusterItem newMarkerClusterItem = addReconMarker(feedback);

                        Marker marker = getMap().addMarker(newMarkerClusterItem.getMarkerOptions());
                        newMarkerClusterItem.setMarker(marker);
                        address_marker_map.put(marker, newMarkerClusterItem.getMarkerJSON());

                        getClusteringModule().getClusterItems().remove(oldMarkerClusterItem);
                        getClusteringModule().addClusterItem(newMarkerClusterItem);

                        getClusteringModule().getTorchables().remove(oldMarkerClusterItem.getMarker());
                        getClusteringModule().getTorchables().add(marker);

                        Long statusId =  SupportJSON.getLong(newMarkerClusterItem.getMarkerJSON(), "ReconMarkerStatus_id", null);
                        System.out.println("statusId " + statusId);
                    }

                    recon_markers = modified;
                    fixHailDataOL();

                    // Only sets the redraw flag; the redraw happens on the next checkNeedsRedraw
                    // pass.
                    if (recenter)
                    {
                        HailRecon.setBoolean("redraw_address_markers", true);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        });
    }
	
	/**
	 * Runs on the caller's thread. It applies the same array replacement as addUpdateReconMarker
	 * but rebuilds the whole cluster list, then draws only this marker and returns what the draw
	 * module returns, or null on any exception.
	 */
	public MarkerOptionsClusterItem addUpdateReconMarkerAlt(final JSONObject feedback)
	{
		try
		{
			JSONArray original = getReconMarkers();
            JSONArray modified = new JSONArray("[]");

            // Replace the marker's entry in the list with the modified version.
            for (JSONObject o : SupportJSON.getJSONObjects(original))
            {
                if (o.getLong("ReconMarker_id") != feedback.getLong("ReconMarker_id"))
                {
                    modified.put(o);
                }
            }
            modified.put(feedback);
			setReconMarkers(modified);
            fixHailDataOL();

            // Draw only the updated marker
            return getDrawDataModule().drawSingleReconMarkerAlt(feedback);
		}
		catch (Exception e) { }

        return null;
	}

    /**
     * In canvassing mode the open control view is collapsed first, with errors ignored. Then the
     * marker is filtered out, the cluster list and stored hail data are rebuilt, and address
     * markers are redrawn.
     */
    public void removeReconMarker(long id)
    {
        try
        {
            if (getMapMode() == MapMode.CANVASSING)
            {
                getCanvassingModule().getAccessoryView().getControlView().deleteAndCollapse();
            }
        }
        catch (Exception e) { }

        try
        {
            JSONArray original = getReconMarkers();
            JSONArray modified = new JSONArray("[]");

            // Remove the item and refresh the entire list
            for (JSONObject o : SupportJSON.getJSONObjects(original))
            {
                // An id that matches nothing leaves the array unchanged, but the rebuild and
                // redraw still happen.
                if (o.getLong("ReconMarker_id") != id)
                {
                    modified.put(o);
                }
            }

            setReconMarkers(modified);
            fixHailDataOL();

            HailRecon.setBoolean("redraw_address_markers", true);
            checkNeedsRedraw();
        }
        catch (Exception e) { }
    }

}

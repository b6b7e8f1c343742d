/*
 * Draws one stored storm-data snapshot onto the fragment's Google Map: hail swaths, spotter
 * reports, address markers, user regions, territories, scouting routes, filter outlines and alert
 * perimeters, plus the screen title and alert banner. drawMapDate is the entry point. It reads the
 * stored "hail_data_ol" JSON, copies its arrays into the fragment on a background AsyncTask, and
 * then calls the draw methods in turn. Polygon and polyline layers decode their encoded point
 * strings with decodePolygon and build shape options off the UI thread. They then post UI tasks
 * that remove the previous shapes and add the new ones, recording each shape with its JSON in a
 * fragment map. After drawing, redrawDynamicData and the update methods set visibility and swath
 * opacity from the zoom and stored preferences, while web icons are cached per URL in two sizes.
 */
package com.belvitro.hailrecon.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.activities.SignInActivity;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Works on the fragment passed to its constructor, reaching the map and fragment through the
 * inherited getMap and getReconMapFragment.
 */
public class ReconMapFragmentDrawDataModule extends ReconMapFragmentModule
{
    /**
     * True after the last marker refresh switched to the shown state. redrawDynamicData compares
     * it with the zoom so that it refreshes only when the zoom crosses the threshold, and
     * drawMapDate presets it to the opposite state.
     */
    private boolean m_bMarkersShown = false;


    public static final float DEFAULT_LOCATION_TRACKING_ZOOM_LEVEL  = 18.0f;

    /**
     * Fallback for the "marker_visibility_zl" preference: above this zoom spotter markers may
     * show, and below it they are hidden.
     */
    public static final float DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL  = 8.4f;
    /**
     * Zoom at or below which swaths keep their maximum opacity in updateSwathOpacity.
     */
    public static final int DEFAULT_CLUSTER_TO_ZOOM_LEVEL           = 7;

    /**
     * Fallbacks for the "min_swath_opacity" and "max_swath_opacity" preferences, as fractions of
     * full alpha.
     */
    private static final float DEFAULT_MIN_SWATH_OPACITY            = 0.05f;
    private static final float DEFAULT_MAX_SWATH_OPACITY            = 0.5f;

    /**
     * Fallback for "spotter_report_marker_size", passed with each spotter icon to
     * SupportBitmap.descriptor.
     */
    private static final float DEFAULT_SPOTTER_REPORT_MARKER_SIZE   = 0.21f;
    private static final float DEFAULT_SELECTED_ADDRESS_MARKER_SIZE = 0.0f;
    /**
     * Fallback for "address_marker_size", shared by the address icons and the failsafe icon.
     */
    public static final float DEFAULT_ADDRESS_MARKER_SIZE           = 0.25f;
    public static final float DEFAULT_SPOT_ANALYSIS_MARKER_SIZE     = 0.25f;
    private static final float DEFAULT_TERRITORY_MARKER_SIZE        = 19.0f / 100.0f;

    /**
     * Fallback fill colours for swath levels 0 to 9. Each is opaque ARGB with full red, and green
     * steps down from 0xcc to 0x00, so higher levels draw redder.
     */
    private static final int DEFAULT_SWATH_LEVEL_0_COLOR            = 0xffffcc00;
    private static final int DEFAULT_SWATH_LEVEL_1_COLOR            = 0xffffb500;
    private static final int DEFAULT_SWATH_LEVEL_2_COLOR            = 0xffff9f00;
    private static final int DEFAULT_SWATH_LEVEL_3_COLOR            = 0xffff8800;
    private static final int DEFAULT_SWATH_LEVEL_4_COLOR            = 0xffff7100;
    private static final int DEFAULT_SWATH_LEVEL_5_COLOR            = 0xffff5b00;
    private static final int DEFAULT_SWATH_LEVEL_6_COLOR            = 0xffff4400;
    private static final int DEFAULT_SWATH_LEVEL_7_COLOR            = 0xffff2d00;
    private static final int DEFAULT_SWATH_LEVEL_8_COLOR            = 0xffff1700;
    private static final int DEFAULT_SWATH_LEVEL_9_COLOR            = 0xffff0000;

    /**
     * Failsafe icon in descriptor form and bitmap form, each built lazily and shared by all
     * instances.
     */
    private static BitmapDescriptor bmd_failsafe_icon;
    private static Bitmap bmp_failsafe_icon;

    /**
     * Per-URL icon cache holding both sizes; see getBitmapDescriptorMap.
     */
    private HashMap<String, BitmapDescriptor> m_mapBitmapDescriptors;



    /**
     * Decodes the encoded polyline format into points; decodePolygon reads the same format by a
     * different route.
     */
    private static List<LatLng> polydecode(String encoded)
    {
        List<LatLng> positions = new ArrayList<LatLng>();

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len)
        {
            int b, shift = 0, result = 0;

            do
            {
                // Subtracting 63 leaves 5 data bits plus a continuation bit 0x20. Chunks fill the
                // result from the low bits upward until a chunk without 0x20 ends the value.
                b = encoded.charAt (index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            // The lowest bit is the sign: odd results become the bitwise NOT of the halved value,
            // so 3 decodes to -2 and 4 decodes to 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Values are deltas from the previous point, so lat and lng are running totals across
            // the whole string.
            lat += dlat;
            shift = 0;
            result = 0;

            do
            {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // Totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            positions.add(new LatLng(lat / 100000d, lng /100000d));
        }

        return positions;
    }

    // Decodes an encoded polyline; each value starts at 1 and accumulates the chunks offset by one
    public static List<LatLng> decodePolygon(String coordinates)
    {
        int len = coordinates.length();
        List<LatLng> decoded = new ArrayList<LatLng>();

        int index = 0;
        int lat = 0, lng = 0;

        // Each pass reads one latitude and then one longitude. An empty string yields an empty
        // list. A string that ends mid-value or between the two values makes charAt throw
        // StringIndexOutOfBoundsException.
        while (index < len)
        {
            // calculate next latitude
            int sum = 1;
            int shifter = 0;
            int next5bits;
            do
            {
                // Here "@" (64) gives 0, so a lone "@" leaves sum at 1, which decodes to -1. "A"
                // gives sum 2, which decodes to 1, and "?" gives -1 and sum 0, which decodes to 0.
                // A chunk of 31 or more means another chunk follows.
                next5bits = coordinates.charAt(index++) - 64;
                sum += next5bits << shifter;
                shifter += 5;
            } while (next5bits >= 31);

            lat += ((sum & 1) != 0 ? ~(sum >> 1) : (sum >> 1));

            //calculate next longitude
            sum = 1;
            shifter = 0;

            do
            {
                next5bits = coordinates.charAt(index++) - 64;
                sum += next5bits << shifter;
                shifter += 5;
            } while (next5bits >= 31);

            lng += ((sum & 1) != 0 ? ~(sum >> 1) : (sum >> 1));

            // Uses the same 1e-5 degree scaling as polydecode, so for well-formed strings both
            // decoders yield the same points.
            decoded.add(new LatLng(lat * 1.0 * 1e-05, lng * 1.0 * 1e-05));
        }

        return decoded;
    }


    public ReconMapFragmentDrawDataModule(ReconMapFragment reconMapFragment)
    {
        super(reconMapFragment);
    }

    /**
     * Draws each filter perimeter from the fragment's filter data as an unfilled, non-clickable
     * outline 30 pixels wide. It posts no removal step, so earlier outlines stay unless the map is
     * cleared, as drawMapDate does.
     */
    public void drawFilter() throws Exception
    {
        ArrayList<JSONObject> oFilterPerims = SupportJSON.getJSONObjects(getReconMapFragment().getFilterData());

        for (final JSONObject o : oFilterPerims)
        {
            System.out.println(o);
            final PolygonOptions options = new PolygonOptions();

            for (LatLng pt : decodePolygon(o.getString("EncodedRing")))
                options.add(pt);

            options.clickable(false);
            options.strokeColor(Color.rgb(152, 200, 176));
            options.strokeWidth(30);
            options.fillColor(Color.TRANSPARENT);

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Polygon p = getMap().addPolygon(options);
                    // Filter outlines are stored in the region map, so the next drawRegions call
                    // removes them together with the region outlines. drawMapDate calls
                    // drawRegions before drawFilter, so that pass keeps them.
                    getReconMapFragment().getRegionMap().put(p, o);


                }
            });
        }

    }

    /**
     * Rebuilds the swath layer from entries that each have a time "s", a level "l" and an encoded
     * ring "p". Consecutive entries sharing time and level form one polygon: the first ring is the
     * outline and later rings become holes. For entries (s5,l2),(s5,l2),(s5,l3),(s6,l3) this draws
     * three polygons, the first with one hole.
     */
    public void drawSwaths() throws Exception
    {
        // Remove all old swath polygons
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getSwathMap().size() > 0)
                {
                    for (Map.Entry<Polygon, JSONObject> m : getReconMapFragment().getSwathMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getSwathMap().clear();
            }
        });

        // The removal task is posted before any addition. runOnUiThread runs a task at once on the
        // UI thread and queues tasks in order from other threads, so old swaths go before new ones
        // appear. Starting at level -1 keeps a first entry with a real level from matching.
        long lPreviousSecond = 0;
        int nPreviousLevel = -1;

        PolygonOptions options = null;
        boolean firstloop = true;
        JSONObject o = null;
        JSONObject oPolygonObject = null;

        ArrayList<JSONObject> oSwathData = SupportJSON.getJSONObjects(getReconMapFragment().getSwathData());

        for (Iterator<JSONObject> i = oSwathData.iterator(); i.hasNext();)
        {
            o = i.next();

            long lSecond = o.getLong("s");
            int nLevel = o.getInt("l");

            // If same second and level as last, make it a part of same polygon
            if ((lSecond == lPreviousSecond) && (nLevel == nPreviousLevel))
            {
                // options is null only before any group has begun, so a first entry with time 0
                // and level -1 is skipped here instead of being added as a hole.
                if (options != null)
                    options.addHole(decodePolygon(o.getString("p")));
            }

            // otherwise, draw last polygon, start new
            else
            {
                // A finished group is drawn only when the next one starts. firstloop stops the
                // very first entry from posting options that are still null.
                if (!firstloop)
                {
                    // Copies are needed because the anonymous Runnable can capture only
                    // effectively final locals. A group's PolygonOptions is not touched again once
                    // a new one is created below, so the posted task sees it complete.
                    final PolygonOptions tmpOptions = options;
                    final JSONObject tmpObject = oPolygonObject;



                    getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Polygon p = getMap().addPolygon(tmpOptions);
                            getReconMapFragment().getSwathMap().put(p, tmpObject);


                        }
                    });
                }

                oPolygonObject = o;
                lPreviousSecond = o.getLong("s");
                nPreviousLevel = o.getInt("l");

                int fillColor = 0;

                options = new PolygonOptions();
                options.strokeWidth(2.0f);
                // Higher levels get a higher z-index, 100 to 109 for levels 0 to 9, so they draw
                // over lower ones. All swaths stay below territories at 20000.
                options.zIndex(100 + nLevel);

                // Each level's colour comes from a stored preference, with the matching constant
                // as fallback.
                switch (nLevel)
                {
                    case 0:
                        fillColor = HailRecon.getInt("swath_level_0_color", DEFAULT_SWATH_LEVEL_0_COLOR);
                        break;

                    case 1:
                        fillColor = HailRecon.getInt("swath_level_1_color", DEFAULT_SWATH_LEVEL_1_COLOR);
                        break;

                    case 2:
                        fillColor = HailRecon.getInt("swath_level_2_color", DEFAULT_SWATH_LEVEL_2_COLOR);
                        break;

                    case 3:
                        fillColor = HailRecon.getInt("swath_level_3_color", DEFAULT_SWATH_LEVEL_3_COLOR);
                        break;

                    case 4:
                        fillColor = HailRecon.getInt("swath_level_4_color", DEFAULT_SWATH_LEVEL_4_COLOR);
                        break;

                    case 5:
                        fillColor = HailRecon.getInt("swath_level_5_color", DEFAULT_SWATH_LEVEL_5_COLOR);
                        break;

                    case 6:
                        fillColor = HailRecon.getInt("swath_level_6_color", DEFAULT_SWATH_LEVEL_6_COLOR);
                        break;

                    case 7:
                        fillColor = HailRecon.getInt("swath_level_7_color", DEFAULT_SWATH_LEVEL_7_COLOR);
                        break;

                    case 8:
                        fillColor = HailRecon.getInt("swath_level_8_color", DEFAULT_SWATH_LEVEL_8_COLOR);
                        break;

                    case 9:
                        fillColor = HailRecon.getInt("swath_level_9_color", DEFAULT_SWATH_LEVEL_9_COLOR);
                        break;

                    default:
                        fillColor = 0x30FF0000;
                        break;
                }

                // The addition is on the whole ARGB int, so with an opaque fill the alpha byte
                // wraps: 0xffffcc00 gives 0x1fffcc00, a faint stroke with the same RGB. The
                // 0x30FF0000 fallback gives 0x50FF0000.
                options.strokeColor(0x20000000 + fillColor);
                // updateSwathOpacity later replaces this alpha and keeps only the RGB channels.
                options.fillColor(fillColor);
                options.addAll(decodePolygon(o.getString("p")));
            }

            firstloop = false;
        }

        // The last group never meets a following entry, so it is drawn here. With empty swath data
        // options stays null and nothing is added.
        if (options != null)
        {
            final PolygonOptions tmpLastOptions = options;
            final JSONObject tmpLastObject = oPolygonObject;

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Polygon p = getMap().addPolygon(tmpLastOptions);
                    getReconMapFragment().getSwathMap().put(p, tmpLastObject);
                }
            });
        }
    }

    /**
     * Rebuilds spotter markers. Reports with a "Size" get a hail icon chosen by size, reports
     * without one get the wind icon, and each marker is stored with its JSON for later visibility
     * updates.
     */
    public void drawSpotterReports() throws Exception
    {
        // Remove all old spotter reports
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getSpotterReportMap().size() > 0)
                {
                    for (Map.Entry<Marker,JSONObject> m : getReconMapFragment().getSpotterReportMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getSpotterReportMap().clear();

            }
        });

        ArrayList<JSONObject> oSpotterReports = SupportJSON.getJSONObjects(getReconMapFragment().getSpotterReports());

        for (final JSONObject o : oSpotterReports)
        {
            final MarkerOptions options = new MarkerOptions();

            float marker_size = HailRecon.getFloat("spotter_report_marker_size", DEFAULT_SPOTTER_REPORT_MARKER_SIZE);

            // The thresholds pick the last icon that applies: Size 1.0 keeps ic_spotter_0, 1.75
            // ends with ic_spotter_1, and 2.5 ends with ic_spotter_2.
            if (!o.isNull("Size"))
            {
                options.icon(SupportBitmap.descriptor(R.drawable.ic_spotter_0, marker_size));

                if (o.getDouble("Size") > 1.49)
                    options.icon(SupportBitmap.descriptor(R.drawable.ic_spotter_1, marker_size));

                if (o.getDouble("Size") > 2.24)
                    options.icon(SupportBitmap.descriptor(R.drawable.ic_spotter_2, marker_size));
            }

            // Wind spotter report
            else options.icon(SupportBitmap.descriptor(R.drawable.ic_spotter_wind, marker_size));

            options.position(new LatLng(o.getDouble("Lat"), o.getDouble("Long")));

            // Title and snippet follow "Comments" independently of the icon choice, so a report
            // with a Size but no Comments shows a hail icon titled as a wind report.
            if (!o.isNull("Comments"))
            {
                // Comments hold the size, then after "\r\n" the place and remarks. A comment with
                // no "\r\n" gets an empty snippet.
                String comment[] = o.getString("Comments").split("\r\n");

                options.title(comment[0] + " Hail");
                options.snippet(comment.length > 1 ? comment[1] : "");
            }

            else
            {
                options.title("Wind Spotter Report");

                // getInt throws JSONException when "Speed" is absent. The exception leaves this
                // method, markers already posted stay, and drawMapDate reports the failure.
                if (o.getInt("Speed") > 0)
                    options.snippet(String.format("%s mph winds", o.getInt("Speed")));

                else
                    options.snippet("Click to view");
            }

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Marker m = getMap().addMarker(options);
                    getReconMapFragment().getSpotterReportMap().put(m, o);
                }
            });
        }
    }

    /**
     * Lazily creates the icon cache shared by getIcon and getLargerIcon. Keys are the icon URL
     * with "-1x" or "-2x" appended.
     */
    public HashMap<String, BitmapDescriptor> getBitmapDescriptorMap()
    {
        if (m_mapBitmapDescriptors == null)
            m_mapBitmapDescriptors = new HashMap<>();

        return m_mapBitmapDescriptors;
    }

    /**
     * Returns the normal-size icon for a URL and fetches both sizes on the first request. fromWeb
     * receives the failsafe bitmap along with the URL and size.
     */
    public BitmapDescriptor getIcon(String url)
    {
        if (getBitmapDescriptorMap().containsKey(url + "-1x"))
            return getBitmapDescriptorMap().get(url + "-1x");

        float marker_size = HailRecon.getFloat("address_marker_size", DEFAULT_ADDRESS_MARKER_SIZE);

        Bitmap bmp_icon = SupportBitmap.fromWeb
                (
                        url, SupportMath.inches(marker_size),
                        getFailsafeIconBitmap()
                );

        // The large size is marker_size times 4/3, about 0.333 with the default 0.25, before it is
        // passed through SupportMath.inches together with "lg".
        Bitmap bmp_icon_lg = SupportBitmap.fromWeb
                (
                        url, SupportMath.inches(marker_size *  2.0f * (2.0f/3.0f)), "lg",
                        getFailsafeIconBitmap()
                );

        BitmapDescriptor bmd_icon = BitmapDescriptorFactory.fromBitmap(bmp_icon);
        BitmapDescriptor bmd_icon_lg = BitmapDescriptorFactory.fromBitmap(bmp_icon_lg);
        getBitmapDescriptorMap().put(url + "-1x", bmd_icon);
        getBitmapDescriptorMap().put(url + "-2x", bmd_icon_lg);
        // Both keys were just stored, so this recursive call returns from its first check. A call
        // to either method also fills the other's entry.
        return getIcon(url);
    }

    /**
     * Mirror of getIcon that returns the "-2x" entry; a miss fetches and caches both sizes the
     * same way.
     */
    public BitmapDescriptor getLargerIcon(String url)
    {
        if (getBitmapDescriptorMap().containsKey(url + "-2x"))
            return getBitmapDescriptorMap().get(url + "-2x");

        float marker_size = HailRecon.getFloat("address_marker_size", DEFAULT_ADDRESS_MARKER_SIZE);

        Bitmap bmp_icon = SupportBitmap.fromWeb
                (
                        url, SupportMath.inches(marker_size),
                        getFailsafeIconBitmap()
                );

        Bitmap bmp_icon_lg = SupportBitmap.fromWeb
                (
                        url, SupportMath.inches(marker_size *  2.0f * (2.0f/3.0f)), "lg",
                        getFailsafeIconBitmap()
                );

        BitmapDescriptor bmd_icon = BitmapDescriptorFactory.fromBitmap(bmp_icon);
        BitmapDescriptor bmd_icon_lg = BitmapDescriptorFactory.fromBitmap(bmp_icon_lg);
        getBitmapDescriptorMap().put(url + "-1x", bmd_icon);
        getBitmapDescriptorMap().put(url + "-2x", bmd_icon_lg);
        return getLargerIcon(url);
    }

    /**
     * Builds the fallback descriptor once from ic_recon_0 at the address marker size read on that
     * first call. Later changes to that preference do not resize it.
     */
    public static BitmapDescriptor getFailsafeIcon()
    {
        if (bmd_failsafe_icon == null)
        {
            float marker_size = HailRecon.getFloat("address_marker_size", DEFAULT_ADDRESS_MARKER_SIZE);

            bmd_failsafe_icon = BitmapDescriptorFactory.fromBitmap
                    (
                            SupportBitmap.fromResource
                                    (
                                            R.drawable.ic_recon_0,
                                            SupportMath.inches(marker_size)
                                    )
                    );
        }

        return bmd_failsafe_icon;
    }

    /**
     * Bitmap form of the same fallback icon, cached separately. getIcon, getLargerIcon and
     * drawSingleReconMarkerAlt pass it to SupportBitmap.fromWeb.
     */
    public static Bitmap getFailsafeIconBitmap()
    {
        if (bmp_failsafe_icon == null)
        {
            float marker_size = HailRecon.getFloat("address_marker_size", DEFAULT_ADDRESS_MARKER_SIZE);

            bmp_failsafe_icon = SupportBitmap.fromResource
                    (
                            R.drawable.ic_recon_0,
                            SupportMath.inches(marker_size)
                    );
        }

        return bmp_failsafe_icon;
    }

    /**
     * Builds a cluster item for one address marker from "IconFilePath", "Lat", "Long", "Title" and
     * "Subtitle", and registers it with the clustering module on the UI thread. A null
     * "IconFilePath" throws before anything is built.
     */
    public MarkerOptionsClusterItem drawSingleReconMarker(final JSONObject o) throws Exception
    {
        final MarkerOptions options = new MarkerOptions();

        if(o.isNull("IconFilePath"))
            throw new Exception("ReconMapFragmentDrawDataModule o's IconFilePath is null.");

        // This call runs on the caller's thread and fills both cache entries for the URL. The
        // getIcon and getLargerIcon calls inside the UI task below are therefore cache hits and
        // fetch nothing there.
        options.icon(getIcon(o.getString("IconFilePath")));
        options.position(new LatLng(o.getDouble("Lat"), o.getDouble("Long")));
        options.title(o.getString("Title"));
        options.snippet(o.getString("Subtitle"));

        // The cluster item is created here and registered on the UI thread, so the item returned
        // below is the one that is registered.
        final MarkerOptionsClusterItem item = new MarkerOptionsClusterItem(options, o);

        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Failures inside the UI task are logged, not thrown, because the caller has
                // already received the item.
                try
                {
                    getReconMapFragment().getClusteringModule().addClusterItem(item);
                    item.setIcon(getIcon(o.getString("IconFilePath")));
                    item.setLargeIcon(getLargerIcon(o.getString("IconFilePath")));
                }

                catch (Exception e) { HailRecon.log(e); }
            }
        });

        return item;
    }

    /**
     * Registers an existing cluster item with the clustering module on the UI thread. Unlike the
     * JSON overload, it sets no icons.
     */
    public MarkerOptionsClusterItem drawSingleReconMarker(final  MarkerOptionsClusterItem item) throws Exception
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    getReconMapFragment().getClusteringModule().addClusterItem(item);
                }

                catch (Exception e) { HailRecon.log(e); }
            }
        });

        return item;
    }




    /**
     * Builds an address marker that bypasses clustering. Both icon sizes are fetched directly
     * without the cache, and the marker is added to the map on the UI thread. The returned item
     * gets its Marker only once that task runs.
     */
    public MarkerOptionsClusterItem drawSingleReconMarkerAlt(JSONObject o) throws Exception
    {
        final MarkerOptions options = new MarkerOptions();

        float marker_size = HailRecon.getFloat("address_marker_size", DEFAULT_ADDRESS_MARKER_SIZE);

        if (o.isNull("IconFilePath"))
            throw new Exception("ReconMapFragmentDrawDataModule o's IconFilePath is null.");

        Bitmap bmp_icon = SupportBitmap.fromWeb
                (
                        o.getString("IconFilePath"), SupportMath.inches(marker_size),
                        getFailsafeIconBitmap()
                );

        Bitmap bmp_icon_lg = SupportBitmap.fromWeb
                (
                        o.getString("IconFilePath"), SupportMath.inches(marker_size *  2.0f * (2.0f/3.0f)), "lg",
                        getFailsafeIconBitmap()
                );

        final BitmapDescriptor bmd_icon = BitmapDescriptorFactory.fromBitmap(bmp_icon);
        final BitmapDescriptor bmd_icon_lg = BitmapDescriptorFactory.fromBitmap(bmp_icon_lg);

        // The map marker shows the large icon, while the item keeps both sizes.
        options.icon(bmd_icon_lg);
        options.position(new LatLng(o.getDouble("Lat"), o.getDouble("Long")));
        options.title(o.getString("Title"));
        options.snippet(o.getString("Subtitle"));

        final MarkerOptionsClusterItem item = new MarkerOptionsClusterItem(options, o);
        item.setIcon(bmd_icon);
        item.setLargeIcon(bmd_icon_lg);

        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Marker m = getReconMapFragment().getMap().addMarker(options);

                item.setMarker(m);

                 // Since it is not added to the clustering set, we must add the Marker here
                getReconMapFragment().getClusteringModule().getTorchables().add(m);
            }
        });

        return item;
    }

    /**
     * On the UI thread, clears the address marker map and every cluster item and reclusters. It
     * then re-registers each item from the fragment's recon marker list unless address markers are
     * turned off.
     */
    public void drawReconMarkers() throws Exception
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                getReconMapFragment().getReconMarkerMap().clear();

                getReconMapFragment().getClusteringModule().clearClusterItems();
                getReconMapFragment().getClusteringModule().cluster();
            }
        });

        boolean show = HailRecon.getBoolean("show_address_markers", true);

        // When the preference is off, the method returns after posting the clearing task, so no
        // address markers remain.
        if (!show)
            return;

        // Each registration is posted after the clearing task, so the clearing does not wipe it.
        for (MarkerOptionsClusterItem item : getReconMapFragment().getReconMarkerList())
            drawSingleReconMarker(item);
    }

    /**
     * Rebuilds user region outlines from each "EncodedRing", drawn unfilled, non-clickable and 6
     * pixels wide, and records each polygon with its JSON in the region map.
     */
    public void drawRegions() throws Exception
    {
        // Remove all old region polygons
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getRegionMap().size() > 0)
                {
                    for (Map.Entry<Polygon, JSONObject> m : getReconMapFragment().getRegionMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getRegionMap().clear();
            }
        });

        ArrayList<JSONObject> oUserRegions = SupportJSON.getJSONObjects(getReconMapFragment().getUserRegion());

        for (final JSONObject o : oUserRegions)
        {
            final PolygonOptions options = new PolygonOptions();

            for (LatLng pt : decodePolygon(o.getString("EncodedRing")))
                options.add(pt);

            options.clickable(false);
            // The alpha byte 0x7F is about half opacity.
            options.strokeColor(0x7F071A71);
            options.strokeWidth(6);
            options.fillColor(Color.TRANSPARENT);

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Polygon p = getMap().addPolygon(options);
                    getReconMapFragment().getRegionMap().put(p, o);


                }
            });
        }
    }

    /**
     * Rebuilds territory polygons, taking every colour, opacity and width from the territory's own
     * JSON.
     */
    public void drawTerritories() throws Exception
    {
        // Remove all old territory polygons
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getTerritoryMap().size() > 0)
                {
                    for (Map.Entry<Polygon, JSONObject> m : getReconMapFragment().getTerritoryMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getTerritoryMap().clear();
            }
        });

        ArrayList<JSONObject> oTerritoryPerims = SupportJSON.getJSONObjects(getReconMapFragment().getTerritories());

        for (final JSONObject o : oTerritoryPerims)
        {
            final PolygonOptions options = new PolygonOptions();

            for (LatLng pt : decodePolygon(o.getString("p")))
                options.add(pt);

            options.clickable(false);
            // Territories draw above swaths (z 100 to 109) and below scouting routes (z 30000).
            options.zIndex(20000);

            // The opacity fields "lo" and "fo" are fractions scaled to 0 to 255 and rounded, so
            // 0.5 gives round(127.5) = 128.
            options.strokeColor(Color.argb((int) Math.round(o.getDouble("lo") * 255), o.getInt("lcr"), o.getInt("lcg"), o.getInt("lcb")));
            // The width is "lw" times 4, so lw 2 draws an 8-pixel outline.
            options.strokeWidth((float) o.getDouble("lw") * 4.0f);

            options.fillColor(Color.argb((int) Math.round(o.getDouble("fo") * 255), o.getInt("fcr"), o.getInt("fcg"), o.getInt("fcb")));

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Polygon p = getMap().addPolygon(options);
                    getReconMapFragment().getTerritoryMap().put(p, o);
                }
            });
        }
    }

    /**
     * Rebuilds alert perimeter polygons from "p" rings; updateAlertPerimsVisibility sets their
     * visibility afterwards.
     */
    public void drawAlertPerims() throws Exception
    {
        // Remove all old alert perimeter polygons
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getAlertPerimsMap().size() > 0)
                {
                    for (Map.Entry<Polygon, JSONObject> m : getReconMapFragment().getAlertPerimsMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getAlertPerimsMap().clear();
            }
        });

        ArrayList<JSONObject> oAlertPerimeters = SupportJSON.getJSONObjects(getReconMapFragment().getAlertPerims());

        for (final JSONObject o : oAlertPerimeters)
        {
            final PolygonOptions options = new PolygonOptions();

            for (LatLng pt : decodePolygon(o.getString("p")))
                options.add(pt);

            // The stroke is opaque yellow by default and becomes opaque red when "t" is present
            // and true. has() guards entries without "t".
            options.strokeColor(Color.argb((int) Math.round(255.0), 255, 255, 0));

            if (o.has("t") && o.getBoolean("t"))
                options.strokeColor(Color.argb((int) Math.round(255.0), 255, 0, 0));

            options.strokeWidth(6);

            // The fill is black at alpha round(12.75) = 13 of 255, about 5% opacity.
            options.fillColor(Color.argb((int) Math.round(12.75), 0, 0, 0));

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Polygon p = getMap().addPolygon(options);
                    getReconMapFragment().getAlertPerimsMap().put(p, o);
                }
            });
        }
    }

    /**
     * Rebuilds scouting route polylines from "p" strings, styled from each route's "lo", "lcr",
     * "lcg", "lcb" and "lw" fields as territories are.
     */
    private void drawScoutingRoutes() throws Exception
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (getReconMapFragment().getScoutingRoutesMap().size() > 0)
                {
                    for (Map.Entry<Polyline, JSONObject> m : getReconMapFragment().getScoutingRoutesMap().entrySet())
                        m.getKey().remove();
                }

                getReconMapFragment().getScoutingRoutesMap().clear();
            }
        });

        ArrayList<JSONObject> oScoutingRoutes = SupportJSON.getJSONObjects(getReconMapFragment().getScoutingRoutes());

        for (final JSONObject o : oScoutingRoutes)
        {
            final PolylineOptions options = new PolylineOptions();

            for (LatLng pt : decodePolygon(o.getString("p")))
                options.add(pt);

            options.clickable(false);
            // Routes draw above territories (20000) and swaths.
            options.zIndex(30000);

            options.color(Color.argb((int) Math.round(o.getDouble("lo") * 255), o.getInt("lcr"), o.getInt("lcg"), o.getInt("lcb")));
            options.width((float) o.getDouble("lw") * 4.0f);

            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Polyline p = getMap().addPolyline(options);
                    getReconMapFragment().getScoutingRoutesMap().put(p, o);
                }
            });
        }
    }

    /**
     * On the UI thread, sets the title to the stored file date and picks the alert banner from the
     * storm info. Any exception, such as a missing storm info key, is logged and leaves the title
     * already set.
     */
    public void drawInfo()
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // With no "file_date" stored, today's date is used. The value is parsed and
                    // reformatted as MM/dd/yyyy.
                    getReconMapFragment().getReconActivity().setTitle(new SupportDateTime().fromString(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateStringWithFormat("MM/dd/yyyy"))).toShortDateStringWithFormat("MM/dd/yyyy"));

                    final boolean active = getReconMapFragment().getStormInfo().getBoolean("active");
                    final int storm_count = getReconMapFragment().getStormInfo().getInt("StormCount");
                    final int region_count = getReconMapFragment().getStormInfo().getInt("RegionCount");

                    // Opens the sign-in screen from the alert
                    Runnable sign_in = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HailRecon.startActivity(SignInActivity.class);
                        }
                    };

                    getReconMapFragment().getReconActivity().setAlert(null, null);

                    // The checks run in order. storm_count 0 gives "No Hail Data". Inactive with
                    // region_count 2 of storm_count 5 gives the sign-in prompt. Active with 3
                    // storms and region_count 0 gives the region message. Inactive with 5 of 5
                    // shows no alert.
                    if (storm_count < 1)
                        getReconMapFragment().getReconActivity().setAlert("No Hail Data", null);

                    else if (!active && region_count != storm_count)
                        getReconMapFragment().getReconActivity().setAlert("Sign in to see Hail Data", sign_in);

                    else if (region_count < 1)
                        getReconMapFragment().getReconActivity().setAlert("No Hail Data for your Region", null);

                    else
                        getReconMapFragment().getReconActivity().setAlert(null, null);
                }

                catch (Exception e) { HailRecon.log(e); }
            }
        });
    }

    /**
     * Draws the stored date's data. A "hail_data_ol" object with "StormInfo", together with a
     * non-empty "file_date", is drawn in the background. Otherwise the fragment is asked to load
     * the date.
     */
    public void drawMapDate()
    {
        // Start in the opposite state so the next redraw updates marker visibility
        m_bMarkersShown = (getMap().getCameraPosition().zoom < HailRecon.getFloat("marker_visibility_zl", DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL));

        getReconMapFragment().setHailDataOL(HailRecon.getJSONObject("hail_data_ol"));

        if (getReconMapFragment().getHailDataOL() != null
                && getReconMapFragment().getHailDataOL().has("StormInfo")
                && HailRecon.getString("file_date").length() >= 1)
        {
            // Removes every shape from the map at once. Each layer method's first UI task then
            // empties its own fragment map.
            getMap().clear();

            // JSON reading and icon fetching happen off the UI thread, and each draw method posts
            // its map changes to the UI thread itself.
            new AsyncTask<Void, Void, Exception>()
            {
                @Override
                public Exception doInBackground(Void... params)
                {

                    try
                    {
                        // Every key in this block is required: getJSONObject and getJSONArray
                        // throw when one is missing. That ends the task, and the exception becomes
                        // its result.
                        getReconMapFragment().setStormInfo(getReconMapFragment().getHailDataOL().getJSONObject("StormInfo"));
                        getReconMapFragment().setSwathData(getReconMapFragment().getHailDataOL().getJSONArray("SwathData"));
                        getReconMapFragment().setSpotterReports(getReconMapFragment().getHailDataOL().getJSONArray("SpotterReports"));
                        getReconMapFragment().setReconMarkers(getReconMapFragment().getHailDataOL().getJSONArray("AddressMarkers"));
                        getReconMapFragment().setUserRegion(getReconMapFragment().getHailDataOL().getJSONArray("UserRegion"));
                        getReconMapFragment().setTerritories(getReconMapFragment().getHailDataOL().getJSONArray("Territories"));
                        getReconMapFragment().setScoutingRoutes(getReconMapFragment().getHailDataOL().getJSONArray("ScoutingRoutes"));
                        getReconMapFragment().setFilterData(getReconMapFragment().getHailDataOL().getJSONArray("FilterPerims"));

                        // The setters run before any draw call because the draw methods read these
                        // arrays back from the fragment.
                        drawInfo();
                        drawSwaths();
                        drawSpotterReports();
                        drawReconMarkers();
                        drawRegions();
                        drawTerritories();
                        drawScoutingRoutes();
                        drawFilter();

                        // Alert perimeters are optional. When the key is absent or null,
                        // setAlertPerims and drawAlertPerims are both skipped.
                        if(getReconMapFragment().getHailDataOL().has("AlertPerims") && !getReconMapFragment().getHailDataOL().isNull("AlertPerims"))
                        {
                            getReconMapFragment().setAlertPerims(getReconMapFragment().getHailDataOL().getJSONArray("AlertPerims"));
                            drawAlertPerims();
                        }
                    }

                    catch (Exception e) { return e; }

                    return null;
                }

                @Override
                public void onPostExecute(Exception e)
                {
                    // onPostExecute runs on the UI thread, and the loading message is removed on
                    // success and failure alike.
                    getReconMapFragment().getReconActivity().removeLoadingMessage();

                    if (e != null)
                    {
                        // On failure the exception is reported and a dialog offers sign-in. The
                        // return then skips the visibility, clustering and camera steps.
                        new ExceptionView(getReconMapFragment().getSupportActivity(), e).send();

                        getReconMapFragment().getSupportActivity().showDialog
                                (
                                        com.dramerex.support.R.drawable.ic_error,
                                        "Error",
                                        "There was a problem drawing the map data. Your session may have expired.",
                                        "Cancel", null, "Sign in",
                                        new Runnable() {
                                            public void run() { HailRecon.startActivity(SignInActivity.class); }
                                        }, false, false
                                );

                        return;
                    }

                    // m_bMarkersShown was preset to the opposite of the zoom state, so with an
                    // unchanged camera this call runs updateMarkerVisibility once, unless the zoom
                    // sits exactly at the threshold.
                    redrawDynamicData();

                    getReconMapFragment().getCanvassingModule().updateCanvassingAccessoryVisibility();
                    getReconMapFragment().getClusteringModule().cluster();
                    // A search result's marker is selected once its date is drawn.
                    selectPendingMarker();

                    // Pans once to the stored viewing position at zoom 13, using the fallback
                    // coordinates when none is stored, and then clears the flag.
                    if (HailRecon.getBoolean("needs_pan", false))
                    {
                        getMap().animateCamera
                                (
                                        CameraUpdateFactory.newCameraPosition
                                                (
                                                        CameraPosition.fromLatLngZoom
                                                                (
                                                                        new LatLng
                                                                                (
                                                                                        HailRecon.getDouble("viewing_lat", 39.53794),
                                                                                        HailRecon.getDouble("viewing_lon", -96.591797)
                                                                                ),
                                                                        13.0f
                                                                )
                                                )
                                );

                        HailRecon.setBoolean("needs_pan", false);
                    }

                    // Like "needs_pan" and "show_recent", this one-shot flag is reset after its
                    // action so later redraws skip it. "show_recent" counts as true when never
                    // set.
                    if (HailRecon.getBoolean("first_run", false))
                    {
                        getReconMapFragment().getLastKnownLocation();
                        HailRecon.setBoolean("first_run", false);
                    }

                    if (HailRecon.getBoolean("show_recent", true))
                    {
                        getReconMapFragment().showRecentHailEvents();
                        HailRecon.setBoolean("show_recent", false);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        else
        {
            // loadMapDate receives the stored date, or today's date in short format when none is
            // stored.
            getReconMapFragment().loadMapDate(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()));
        }
    }

    /**
     * Re-applies zoom- and preference-based display state. Marker visibility is refreshed only on
     * a crossing: with threshold 8.4 and shown false, zoom 10 refreshes and sets shown, zoom 9
     * then does nothing, and zoom 8 refreshes and clears it. A zoom exactly at the threshold never
     * refreshes.
     */
    public void redrawDynamicData()
    {
        // Check if this is the first run after the markers were made visible
        if (m_bMarkersShown)
        {
            if (getMap().getCameraPosition().zoom < HailRecon.getFloat("marker_visibility_zl", DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL))
            {
                updateMarkerVisibility();
                m_bMarkersShown = false;
            }
        }

        // We know now that the markers weren't shown before
        else if (getMap().getCameraPosition().zoom > HailRecon.getFloat("marker_visibility_zl", DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL))
        {
            updateMarkerVisibility();
            m_bMarkersShown = true;
        }

        // Swaths, alert perimeters and territories are refreshed on every call, whatever the zoom.
        updateSwathOpacity();
        updateAlertPerimsVisibility();
        updateTerritoryVisibility();
    }

    /**
     * Redraws address markers, sets marker visibility from the zoom and preferences, and finishes
     * with a recluster. Failures from drawReconMarkers are printed and do not stop the visibility
     * pass.
     */
    public void updateMarkerVisibility()
    {
        try{
            drawReconMarkers();
        }
        catch(Exception e){
            // could not draw markers, catch here to prevent crash
            e.printStackTrace();
        }
        // If zoomed in past minimum level, show marker
        boolean show = (getMap().getCameraPosition().zoom > HailRecon.getFloat("marker_visibility_zl", DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL));
        boolean hide_markers = !HailRecon.getBoolean("show_address_markers", true);

        // Above the threshold, spotter markers follow the hail or wind preference according to
        // "FileType". A missing FileType counts as 0, and 0 or any other type leaves the marker's
        // visibility unchanged.
        if (show)
        {
            for (Marker m : getReconMapFragment().getSpotterReportMap().keySet())
            {
                int nFileType = 0;

                try { nFileType = getReconMapFragment().getSpotterReportMap().get(m).getInt("FileType"); }
                catch (Exception e) { }

                if (nFileType == 1)
                    m.setVisible(HailRecon.getBoolean("show_hail_spotter_reports", true));

                else if (nFileType == 2)
                    m.setVisible(HailRecon.getBoolean("show_wind_spotter_reports", true));
            }

            // In both branches, address marker visibility follows only "show_address_markers"; the
            // zoom does not affect it here.
            for (MarkerOptionsClusterItem item : getReconMapFragment().getClusteringModule().getClusterItems())
            {
                if (item != null && item.getMarker() != null)
                {
                    item.getMarker().setVisible(!hide_markers);

                }
            }
        }

        else
        {
            // Below the threshold, every spotter marker is hidden whatever the preferences say.
            for (Marker m : getReconMapFragment().getSpotterReportMap().keySet())
                m.setVisible(false);

            for (MarkerOptionsClusterItem item : getReconMapFragment().getClusteringModule().getClusterItems())
            {
                if (item != null && item.getMarker() != null)
                {
                    item.getMarker().setVisible(!hide_markers);
                }
            }
        }

        getReconMapFragment().getClusteringModule().cluster();
    }

    /**
     * Hides every swath when "show_swaths" is off. Otherwise it shows each swath and rewrites its
     * fill alpha from the zoom.
     */
    public void updateSwathOpacity()
    {
        for (Polygon p : getReconMapFragment().getSwathMap().keySet())
        {
            if (!HailRecon.getBoolean("show_swaths", true))
            {
                p.setVisible(false);
                continue;
            }

            else p.setVisible(true);

            // RGB is read back from the polygon, so repeated calls rewrite only the alpha and the
            // colour chosen in drawSwaths survives.
            int swathColor = p.getFillColor();
            int red = Color.red(swathColor);
            int green = Color.green(swathColor);
            int blue = Color.blue(swathColor);

            float currentZoom = getMap().getCameraPosition().zoom;
            float min_opacity = HailRecon.getFloat("min_swath_opacity", DEFAULT_MIN_SWATH_OPACITY);
            float max_opacity = HailRecon.getFloat("max_swath_opacity", DEFAULT_MAX_SWATH_OPACITY);

            float opacity = max_opacity;

            // At zoom 7 or below swaths keep max opacity. Just above 7, with max zoom 21, t is
            // already about 0.5, so opacity drops at once to about 0.275.
            if (currentZoom > DEFAULT_CLUSTER_TO_ZOOM_LEVEL)
            {
                float delta_opacity = max_opacity - min_opacity;
                // Opacity falls linearly with t = zoom / (maxZoom / 1.5) and is floored at the
                // minimum. With max zoom 21 and the defaults: zoom 8 gives opacity 0.243 and alpha
                // 62, zoom 10 gives 0.179 and alpha 46, and zoom 14 or above gives 0.05 and alpha
                // 13.
                float t = currentZoom / (getMap().getMaxZoomLevel() / 1.5f);

                opacity = max_opacity - (delta_opacity * t);

                if (opacity < min_opacity)
                    opacity = min_opacity;
            }

            int fadedColor = Color.argb(Math.round(255 * opacity), red, green, blue);
            p.setFillColor(fadedColor);
        }
    }

    /**
     * Alert perimeters stay hidden unless "show_severe_alerts" is set.
     */
    public void updateAlertPerimsVisibility()
    {
        for (Polygon p : getReconMapFragment().getAlertPerimsMap().keySet())
            p.setVisible(HailRecon.getBoolean("show_severe_alerts", false));
    }

    /**
     * Territories are shown unless "show_territories" is turned off.
     */
    public void updateTerritoryVisibility()
    {
        for (Polygon p : getReconMapFragment().getTerritoryMap().keySet())
            p.setVisible(HailRecon.getBoolean("show_territories", true));
    }

    // Shows the info window of the marker stored as pending, then clears it
    public void selectPendingMarker()
    {
        // The search runs on a new thread and posts only the info-window call to the UI thread.
        // The preference is reset to 0 whether or not a match was found or an exception occurred,
        // so an unmatched pending id is dropped.
        new Thread()
        {
            public void run()
            {
                if (HailRecon.getLong("pending_marker", 0l) != 0)
                {
                    final Long pending_id = HailRecon.getLong("pending_marker", 0l);

                    try
                    {
                        for (final MarkerOptionsClusterItem clusterItem : getReconMapFragment().getClusteringModule().getClusterItems())
                        {
                            // Items without "ReconMarker_id" read as 0 and never match, because a
                            // pending id of 0 was filtered out above. Long.equals compares the
                            // values.
                            Long item_id = SupportJSON.getLong(clusterItem.getMarkerJSON(), "ReconMarker_id", 0l);

                            if (item_id.equals(pending_id))
                            {
                                getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {


                                        // An item whose Marker does not exist yet gets no info
                                        // window.
                                        if(clusterItem != null && clusterItem.getMarker() != null)
                                        {

                                            clusterItem.getMarker().showInfoWindow();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    catch (Exception e) {}

                    HailRecon.setLong("pending_marker", 0l);
                }
            }
        }.start();
    }


}

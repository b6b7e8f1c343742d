/*
 * Handles plain map taps, and only for an account whose stored "active" flag is true. In
 * canvassing mode, with a status chosen and a known device location, a tap places a temporary
 * marker and geocodes the point in the background. It then posts a quick-add to the server,
 * registers the returned marker through addUpdateReconMarkerAlt and selects it. In other modes,
 * with at least one swath loaded, a tap replaces any spot analysis marker with a new request whose
 * marker is titled with the swath size. Both background tasks run on the thread pool executor and
 * check the session in onPostExecute.
 */
package com.belvitro.hailrecon.core;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportSound;
import com.dramerex.support.utilities.SupportText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CustomOnMapClickListener extends ReconMapFragmentModule
        implements GoogleMap.OnMapClickListener
{
    public CustomOnMapClickListener(ReconMapFragment fragment)
    {
        super(fragment);
    }

    @Override
    public void onMapClick(final LatLng point)
    {
        try
        {
            if (!HailRecon.getBoolean("active", false)) { return; }

            if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
            {
                // If backOut reports that it closed something, the tap only dismisses open
                // canvassing UI and adds no marker.
                if (getReconMapFragment().getCanvassingModule().backOut()) { return; }

                // Without a chosen status there is nothing to assign to a new marker.
                if (getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().getSelectedStatusId() == null)
                {
                    return;
                }

                final Location location = getReconMapFragment().getLastKnownLocation();
                // The device location is required because it is sent as UserLat and UserLong,
                // separately from the tapped point.
                if (location == null) { return; }

                MarkerOptions marker_options = new MarkerOptions();

                // The icon is built from the selected status's icon file path at a quarter-inch
                // size.
                marker_options.icon(BitmapDescriptorFactory.fromBitmap(
                        SupportBitmap.fromWeb(
                                getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().getSelectedStatusIconFilePath(),
                                SupportMath.inches(0.25f))));

                marker_options.position(point);

                // This placeholder marker gives immediate feedback and is removed in onPostExecute
                // whatever the outcome.
                final Marker dummy = getReconMapFragment().getMap().addMarker(marker_options);
                SupportSound.play("sounds/pop.wav");

                getReconMapFragment().getReconActivity().setLoadingMessage("Loading");
                new AsyncTask<Void, Void, Exception>()
                {
                    MarkerOptionsClusterItem item;
                    JSONObject o;

                    // The user's position is captured as strings when the task is created, not
                    // when it runs.
                    String lat = "" + location.getLatitude();
                    String lon = "" + location.getLongitude();

                    @Override
                    protected Exception doInBackground(Void... nothing)
                    {
                        List<Address> addresses;

                        try
                        {
                            /* Obtain an address from the geocoder. */
                            addresses = new Geocoder(getReconMapFragment().getContext(), Locale.getDefault())
                                    .getFromLocation(point.latitude, point.longitude, 1);
                        }
                        catch (Exception e)
                        {
                            // A geocoder failure is not fatal; it falls through to the
                            // empty-result path.
                            addresses = new ArrayList<>();
                        }

                        try
                        {
                            // When there is no result, an empty Address is used, so its fields are
                            // null and SupportText.getStringOrEmpty sends them as empty strings.
                            if (addresses.size() < 1) { addresses.add(new Address(Locale.US)); }

                            Address address = addresses.get(0);
                            String address_string = String.format("%s %s, %s %s",
                                    address.getAddressLine(0), address.getLocality(),
                                    address.getAdminArea(), address.getPostalCode());

                            /* Create the marker. */

                            o = SupportJSON.parse(HailRecon.post(
                                    HailRecon.getAPILocation() + "mobile2g/ReconMarkerCanvassingQuickAdd", new String[][]
                                    {
                                            {"Token", HailRecon.getString("session_token", "")},
                                            {"FileDate", HailRecon.getString("file_date", "")},
                                            {"Source", "Canvassing Tap"},
                                            {"Lat", "" + point.latitude},
                                            {"Long", "" + point.longitude},
                                            {"Street", SupportText.getStringOrEmpty(address.getAddressLine(0))},
                                            {"City", SupportText.getStringOrEmpty(address.getLocality())},
                                            {"State", SupportText.getStringOrEmpty(address.getAdminArea())},
                                            {"ZipCode", SupportText.getStringOrEmpty(address.getPostalCode())},
                                            {"ReconMarkerStatus_id", "" + getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().getSelectedStatusId()},
                                            {"PropertyID", ""},
                                            {"UserLat", lat},
                                            {"UserLong", lon}
                                    })).getJSONObject("Marker");

                            /* Use the selected status's icon for the new marker. */
                            o.remove("IconFilePath");
                            // The server's icon path is replaced with the selected status's path,
                            // so the new marker matches the status the user chose.
                            o.put("IconFilePath", getReconMapFragment().getCanvassingModule().getAccessoryView()
                                    .getControlView().getSelectedStatusIconFilePath());

                            // Any failure in the post, the parse or the "Marker" lookup returns
                            // the exception, and item stays null.
                            item = getReconMapFragment().addUpdateReconMarkerAlt(o);

                            return null;
                        }
                        catch (Exception e)
                        {
                            return e;
                        }
                    }

                    @Override
                    public void onPostExecute(Exception e)
                    {
                        // The loading message and placeholder marker are cleared first, on every
                        // path.
                        getReconMapFragment().getReconActivity().removeLoadingMessage();
                        dummy.remove();

                        // An expired session takes precedence over an error. After its dialog,
                        // execution still continues to the item check below.
                        if (!HailRecon.stillSignedIn())
                        {
                            ((HailRecon) HailRecon.getInstance())
                                    .showSessionExpiredDialog(getReconMapFragment()
                                            .getContext());
                        }
                        else if (e != null)
                        {
                            // Geocoder failures are caught earlier, so the exception here comes
                            // from the quick-add request or its JSON, even though the message
                            // mentions geocoding.
                            new ExceptionView(getReconMapFragment().getContext(), e)
                                    .showDialog("The chosen location could not be geocoded, please try again.");
                            return;
                        }

                        /* Jump into the ReconMarker's canvassing mode chooser. */
                        if (item != null)
                        {
                            // Selects the new marker through the click listener, which enlarges
                            // its icon and opens its status controls.
                            getReconMapFragment().getClusteringModule().getClusterItemClickListener().selectMarkerInCanvassingMode(item);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Spot analysis requests are made only while at least one swath is loaded.
                if (getReconMapFragment().getSwathMap().size() < 1) { return; }

                // Only one spot analysis marker is kept: earlier ones are taken off the map and
                // out of the fragment's map before the new request is sent.
                for (Marker existing_request : getReconMapFragment().getSpotAnalysisMarkerMap().keySet())
                {
                    existing_request.remove();
                }

                getReconMapFragment().getSpotAnalysisMarkerMap().clear();

                new AsyncTask<Void, Void, Exception>()
                {
                    @Override
                    public Exception doInBackground(Void... nothing)
                    {
                        JSONObject request;
                        MarkerOptions options;

                        try
                        {
                            JSONObject json = new JSONObject(HailRecon.post(
                                    HailRecon.getAPILocation() + "mobile2g/SpotAnalysisRequest", new String[][]
                                    {
                                            {"Token", HailRecon.getString("session_token", "")},
                                            {"FileDate", HailRecon.getString("file_date",
                                                    new SupportDateTime().fromToday().toShortDateString())},
                                            {"Lat", "" + point.latitude},
                                            {"Long", "" + point.longitude},
                                    }));

                            // A null Request with a non-empty ErrorMessage is thrown and shown to
                            // the user; with no message, the task ends quietly and adds no marker.
                            if (json.isNull("Request"))
                            {
                                if (json.has("ErrorMessage") && !json.isNull("ErrorMessage")
                                        && json.getString("ErrorMessage").length() > 0)
                                {
                                    throw new Exception("mobile2g/SpotAnalysisRequest: " +
                                            json.getString("ErrorMessage"));
                                }

                                return null;
                            }

                            request = json.getJSONObject("Request");

                            /* Set up a marker for the spot analysis request. */
                            options = new MarkerOptions();
                            options.position(point);
                            options.icon(SupportBitmap.descriptor(R.drawable.ic_spot_analysis,
                                    HailRecon.getFloat("spot_analysis_marker_size", ReconMapFragmentDrawDataModule.DEFAULT_SPOT_ANALYSIS_MARKER_SIZE)));

                            // This placeholder title is overwritten below when SwathSize is
                            // present.
                            options.title("Unknown Hail Size");
                        }
                        catch (Exception e)
                        {
                            return e;
                        }

                        try
                        {
                            /* Without a swath size no marker is added. */
                            options.title(new DecimalFormat("#,##0.00")
                                    .format(request.getDouble("SwathSize")) + "\" Hail");

                            // With the pattern "#,##0.00", a SwathSize of 1.75 becomes 1.75" Hail
                            // and 1234.5 becomes 1,234.50" Hail.
                            options.snippet("Click to view");
                        }
                        catch (Exception e)
                        {
                            // A missing or non-numeric SwathSize ends the task with no marker and
                            // no error dialog.
                            return null;
                        }

                        try
                        {
                            /* Run this on the UI thread. */
                            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The runnable is only queued, so the null returned below does
                                    // not mean the marker has been added yet.
                                    Marker marker = getMap().addMarker(options);
                                    SupportSound.play("sounds/pop.wav");

                                    /* Register it with the fragment. */
                                    getReconMapFragment().getSpotAnalysisMarkerMap().put(marker, request);

                                    // The camera never zooms out here. With a minimum of 15, a
                                    // current zoom of 10 moves to 15, while a current zoom of 17
                                    // stays at 17.
                                    float min_zoom_level = HailRecon.getFloat("marker_visibility_zl", ReconMapFragmentDrawDataModule.DEFAULT_MARKER_VISIBILITY_ZOOM_LEVEL);
                                    float max_zoom_level = getMap().getCameraPosition().zoom > min_zoom_level ?
                                            getMap().getCameraPosition().zoom : min_zoom_level;

                                    getMap().animateCamera(CameraUpdateFactory
                                            .newCameraPosition(CameraPosition.fromLatLngZoom(point, max_zoom_level)));

                                    // The info window shows the hail size and "Click to view", and
                                    // tapping it opens the request through the info window
                                    // listener.
                                    marker.showInfoWindow();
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
                    public void onPostExecute(Exception e)
                    {
                        if (!HailRecon.stillSignedIn())
                        {
                            ((HailRecon) HailRecon.getInstance())
                                    .showSessionExpiredDialog(getReconMapFragment()
                                            .getContext());
                        }
                        else if (e != null)
                        {
                            // The dialog includes the exception's own message, for example the
                            // server's ErrorMessage.
                            new ExceptionView(getReconMapFragment().getContext(), e)
                                    .send().showDialog("There was a problem creating a spot analysis request here. (" +
                                    e.getMessage() + ")");
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            // Covers only the synchronous part of the tap; background failures arrive through
            // onPostExecute.
            new ExceptionView(getReconMapFragment().getContext(), e).send().showAsDialog();
        }
    }
}

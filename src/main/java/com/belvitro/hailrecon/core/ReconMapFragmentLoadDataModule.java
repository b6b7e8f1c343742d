/*
 * Fetches data for the recon map from the app's API. fetchHailDataOL() posts the session token, a
 * file date, the last known position and a wind flag, then hands the parsed reply to the fragment.
 * checkSessionStatus() posts the session and device tokens and stores the returned active, device
 * and silence states. Both make their request on the calling thread and let request errors
 * propagate as Exception.
 */
package com.belvitro.hailrecon.core;

import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportNetwork;
import com.dramerex.support.utilities.SupportNetworkRequest;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

import org.json.JSONObject;

public class
ReconMapFragmentLoadDataModule

        extends ReconMapFragmentModule
{
    /**
     * A stored latitude or longitude of exactly 0.0, the default when unset, is sent as an empty
     * string: last_lat 0.0 sends "", while 41.5 sends "41.5".
     */
    public void fetchHailDataOL(final String file_date)
            throws Exception
    {
        /* Update the loading message */
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            public void run() { getReconMapFragment().getReconActivity().setLoadingMessage(String.format("Loading %s", file_date)); }
        });

        /* Download the data */
        String response_string =
                new SupportNetworkRequest()
                        .setAddress(HailRecon.getAPILocation() + "mobile2g/HailDataOL")
                        .setContentType("application/x-www-form-urlencoded")
                        .setMethod("POST")
                        .setContentBody(SupportNetwork.encode(
                                new String[] { "Token", HailRecon.getString("session_token", "") },
                                new String[] { "FileDate", file_date },
                                new String[] { "Lat", HailRecon.getDouble("last_lat", 0.0d) != 0.0d ? "" + HailRecon.getDouble("last_lat", 0.0d) : "" },
                                new String[] { "Long", HailRecon.getDouble("last_lon", 0.0d) != 0.0d ? "" + HailRecon.getDouble("last_lon", 0.0d) : "" },
                                new String[] { "IncludeWind", "" + HailRecon.getBoolean("include_wind", true) }))
                        .getResponse();

        /* Process the data, falling back to an empty object */
        JSONObject response;
        // A reply that fails to parse becomes an empty object, so setHailDataOL() always receives
        // a non-null JSONObject.
        try { response = new JSONObject(response_string); } catch (final Exception exception) { response = new JSONObject("{}"); }
        getReconMapFragment().setHailDataOL(response);
    }

    /**
     * Unlike fetchHailDataOL(), a reply that is not valid JSON throws here. Missing keys default
     * to false, 0 and false. This method sets "was_active" only to true and never clears it.
     */
    public void checkSessionStatus()
            throws Exception
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() { public void run() { }});

        /* Check the session status */
        String response = HailRecon.post(
                HailRecon.getAPILocation() + "mobile2g/SessionStatus",
                new String[] { "Token", HailRecon.getString("session_token", "") },
                new String[] { "DeviceToken", HailRecon.getString("gcm_device_id", "") });

        /* Decode the JSON string */
        JSONObject object = new JSONObject(response);

        /* Parse active status */
        HailRecon.setBoolean("active", SupportJSON.getBoolean(object, "active", false));

        /* Set was active flag */
        if (SupportJSON.getBoolean(object, "active", false))
        { HailRecon.setBoolean("was_active", true); }

        /* Parse device status */
        HailRecon.setInt("device_status", SupportJSON.getInt(object, "DeviceStatus", 0));

        /* Parse the silence status */
        HailRecon.setBoolean("alerts_silenced", SupportJSON.getBoolean(object, "AlertsSilenced", false));
    }

    public void registerForPushNotifications()
            throws Exception
    {
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public ReconMapFragmentLoadDataModule(ReconMapFragment reconMapFragment)
    { super(reconMapFragment); }
}

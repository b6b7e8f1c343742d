/*
 * Reports an exception to the server as soon as the view's onException hook runs. send() reads the
 * superclass's long message on the calling thread, then builds a device description and a redacted
 * JSON snapshot of the preferences on a pooled background thread. It posts all three, with the
 * stored session token, to the SessionException endpoint. The exception is passed to HailRecon.log
 * after the upload has been queued, so logging does not wait on the network.
 */
package com.belvitro.hailrecon.views;

import android.content.Context;
import android.os.AsyncTask;

import com.dramerex.support.views.SupportExceptionView;
import com.belvitro.hailrecon.HailRecon;

import org.json.JSONObject;

public class ExceptionView
    extends SupportExceptionView
{
    public ExceptionView(Context context, Exception exception)
    {
        super(context, exception);
    }

    /**
     * Starts the upload before logging; send() only queues a background task, so the log call runs
     * at once and does not wait for the post.
     */
    @Override
    public void onException()
    {
        //  Send the exception over the network.
        //
        send();
        HailRecon.log(getException());
    }

    public ExceptionView send()
    {
        // Read on the calling thread and captured as final, so the background task uploads the
        // text as it was when send() was called.
        final String stacktrace = getLongMessage();

        //  Send the exception over the network.
        //
        new AsyncTask<Void, Void, Void>() {

            // These fields are filled inside doInBackground; if the try block throws, any not yet
            // set stay null and are formatted as the text "null" in the message.
            String  preference_json;
            String  device_info;
            String  network_request;

            @Override
            public Void doInBackground(Void... params)
            {
                try
                {
                    // Snapshot of the preferences; the keys below are blanked in it only, so the
                    // stored preferences are never changed.
                    JSONObject prefs = HailRecon.getPreferencesAsJSON();
                    {
                        // The nine arguments fill the placeholders in order, giving one sentence
                        // that describes the device, its Android level and the app's name, package
                        // and version.
                        device_info = String.format
                            (
                                "%s model %s running Android %s (API Level %s)" +
                                " identifying as %s running %s (%s) version %s (%s)",
                                HailRecon.getDeviceProductName(),
                                HailRecon.getDeviceModel(),
                                HailRecon.getAndroidVersion(),
                                HailRecon.getAPILevel(),
                                "",
                                HailRecon.getApplicationName(),
                                HailRecon.getApplicationPackageName(),
                                HailRecon.getApplicationVersionName(),
                                HailRecon.getApplicationVersionCode()
                            );

                        prefs.put("hail_data_ol", "*snipped*");
                        prefs.put("impact_dates", "*snipped*");
                        prefs.put("hail_finder", "*snipped*");
                        prefs.put("am_impact_dates", "*snipped*");
                        prefs.put("am_wind_dates", "*snipped*");
                        prefs.put("password", "*snipped*");
                        prefs.put("notifications", "*snipped*");

                        // An indent of 4 spaces per nesting level gives a readable multi-line
                        // block in the report.
                        preference_json = prefs.toString(4);
                    }
                }
                catch (Exception e)
                {
                    //  *GULP*
                }

                // Three sections separated by blank lines: the stack text, the device line and the
                // preference JSON.
                String message = String.format("%s\n\n%s\n\n%s", stacktrace, device_info, preference_json);
                       // Every newline becomes CRLF, e.g. "a\nb" becomes "a\r\nb".
                       message = message.replaceAll("\n", "\r\n");

                // Runs on the worker thread; the token falls back to an empty string when none is
                // stored, and the endpoint path is joined to the API base by plain concatenation.
                HailRecon.post
                (
                    HailRecon.getAPILocation() +  "mobile2g/SessionException",
                    new String[][]
                    {
                        { "Token", HailRecon.getString("session_token", "") },
                        { "ExceptionData", message }
                    }
                );

                return (null);
            }
        }
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returns this so a caller can chain further calls.
        return (this);
    }
}

/*
 * Builds the app's account side menu as a SupportListView whose items depend on stored flags.
 * "active" picks sign-in or sign-out, "was_active" adds the pause and silence alert toggles, and
 * "debug_mode" adds a debugging section. Each server-backed item runs an AsyncTask that posts with
 * the stored session token and copies fields of the JSON reply back into preferences. The item set
 * is fixed when onCreateView runs, so turning debug mode on or off hands the activity a new
 * ReconMenuFragment to rebuild the list. The host activity must be a ReconActivity2, because
 * closing the menu, reloading the map and swapping the menu all go through it.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportNetwork;
import com.dramerex.support.utilities.SupportNetworkRequest;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.SignInActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONObject;

public class ReconMenuFragment
		extends SupportAsyncFragment
{
    /**
     * Applies the same white, material dark and orange theme to every item built with this
     * context.
     */
    @Override
    public Context getContext()
    {
        return SupportTheme.make(
                super.getContext(),
                SupportColors.get("white"),
                SupportColors.get("material dark"),
                SupportColors.get("orange"));
    }

    /**
     * The cast throws ClassCastException unless the host is a ReconActivity2; every action that
     * needs the activity goes through this method.
     */
    public ReconActivity2 getReconActivity()
    {
        return (ReconActivity2)getSupportActivity();
    }

    @Override
    public View onCreateView()
    {
        try
        {
            final SupportListView menu = new SupportListView(getContext());

            menu.add(new SupportListItemView(getContext())
                    .setAsHeader(
                            "Hail Recon",
                            "Account Options",
                            SupportColors.get("white"),
                            SupportColors.get("orange")));

            // "active" defaults to false, so a device with no stored value is offered sign-in.
            if (!HailRecon.getBoolean("active", false))
            {
                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_person)
                        .setTitle("Sign into Hail Recon")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The menu is closed before the sign-in screen is started.
                                getReconActivity().closeMenu();
                                HailRecon.startActivity(SignInActivity.class);
                            }
                        }));
            }

            else
            {
                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_power_settings_new)
                        .setTitle("Sign out of Hail Recon")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AsyncTask<Void, Void, Exception>()
                                {
                                    @Override
                                    public Exception doInBackground(Void... parameters)
                                    {
                                        try
                                        {
                                            // The server's reply carries a new SessionToken that
                                            // replaces the stored one; if the post fails or the
                                            // key is missing, the exception skips both writes,
                                            // leaving the old token and "active" as they were.
                                            JSONObject response = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/SignOut", new String[][]{
                                                    {"Token", HailRecon.getString("session_token", "")}
                                            }));

                                            HailRecon.setString("session_token", response.getString("SessionToken"));
                                            HailRecon.setBoolean("active", false);

                                            return null;
                                        }

                                        catch (Exception e)
                                        {
                                            return e;
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(Exception exception)
                                    {
                                        // The session check runs first; other errors are only
                                        // passed to send() here, with no dialog.
                                        if (!HailRecon.stillSignedIn())
                                            ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                        else if (exception != null)
                                            new ExceptionView(getSupportActivity(), exception).send();

                                        // The map is reloaded in every outcome, using the stored
                                        // "file_date" or, when none is stored, today's date as a
                                        // short date string.
                                        getReconActivity().getReconMapFragment().loadMapDate(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()));
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // The menu is closed as soon as the task starts, without waiting
                                // for the server.
                                getReconActivity().closeMenu();
                            }
                        }));
            }

            // The alert controls appear only when "was_active" is set.
            if (HailRecon.getBoolean("was_active", false))
            {
                menu.add(new SupportListItemView(getContext())
                        .setAsLabel("Hail Alerts"));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_notifications_paused)
                        .setTitle("Pause Alerts")
                        .setBooleanPreference("alerts_paused", HailRecon.getInt("device_status", 0) == 2, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AsyncTask<Void, Void, Exception>()
                                {
                                    @Override
                                    public Exception doInBackground(Void... parameters)
                                    {
                                        try
                                        {
                                            // PauseDevice sends whatever string is stored under
                                            // "alerts_paused", or an empty string when none is.
                                            JSONObject response = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/AlertPause", new String[][]{
                                                    {"Token", HailRecon.getString("session_token", "")},
                                                    {"DeviceToken", HailRecon.getString("gcm_device_id", "")},
                                                    {"PauseDevice", HailRecon.getString("alerts_paused", "")}
                                            }));

                                            // The reply overwrites three preferences in order. If
                                            // a key is missing, getBoolean or getInt throws part
                                            // way: for example, with "active" present but
                                            // "DeviceStatus" absent, only "active" is updated.
                                            HailRecon.setBoolean("active", response.getBoolean("active"));
                                            HailRecon.setInt("device_status", response.getInt("DeviceStatus"));
                                            HailRecon.setBoolean("alerts_silenced", response.getBoolean("AlertsSilenced"));

                                            return null;
                                        }

                                        catch (Exception e)
                                        {
                                            // doInBackground runs off the UI thread, so the expiry
                                            // dialog is posted through runOnUiThread; this task
                                            // has no onPostExecute, so the returned exception is
                                            // not used further.
                                            getReconActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (!HailRecon.stillSignedIn())
                                                        ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                                }
                                            });

                                            return e;
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_notifications_off)
                        .setTitle("Silence Alerts")
                        .setBooleanPreference("alerts_silenced", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AsyncTask<Void, Void, Exception>()
                                {
                                    @Override
                                    public Exception doInBackground(Void... parameters)
                                    {
                                        try
                                        {
                                            JSONObject response = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/AlertSilence", new String[][]{
                                                  {"Token", HailRecon.getString("session_token", "")},
                                                  {"DeviceToken", HailRecon.getString("gcm_device_id", "")},
                                                  {"SilenceDevice", HailRecon.getBoolean("alerts_silenced", false) ? "true" : "false"}
                                            }));

                                            HailRecon.setBoolean("active", response.getBoolean("active"));
                                            HailRecon.setInt("device_status", response.getInt("DeviceStatus"));
                                            // The stored flag takes the reply's AlertsSilenced
                                            // value, so if the reply differs from what the user
                                            // toggled, the reply wins.
                                            HailRecon.setBoolean("alerts_silenced", response.getBoolean("AlertsSilenced"));

                                            return null;
                                        }

                                        catch (Exception e)
                                        {
                                            getReconActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (!HailRecon.stillSignedIn())
                                                        ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                                }
                                            });

                                            return e;
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }));
            }

            menu.add(new SupportListItemView(getContext())
                    .setAsLabel("About"));

            // The tap counter restarts at zero each time the menu is built, so the ten taps have
            // to land on one built menu.
            HailRecon.setInt("debug_mode_taps", 0);

            menu.add(new SupportListItemView(getContext())
                    .setLeftIcon(com.belvitro.hailrecon.R.drawable.ic_launcher, SupportColors.get("white"))
                    .setTitle("Hail Recon v" + HailRecon.getInstance().getPackageManager().getPackageInfo(HailRecon.getInstance().getPackageName(), 0).versionName)
                    .setSubtitle("© 2018 Interactive Hail Maps")
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Taps are ignored once debug mode is on. Starting from 0, each tap
                            // adds 1, and the tap that raises the count to 10 (> 9) turns debug
                            // mode on.
                            if (!HailRecon.getBoolean("debug_mode", false))
                            {
                                HailRecon.setInt("debug_mode_taps", HailRecon.getInt("debug_mode_taps", 0) + 1);
                                if (HailRecon.getInt("debug_mode_taps", 0) > 9)
                                {
                                    HailRecon.setBoolean("debug_mode", true);
                                    HailRecon.setInt("debug_mode_taps", 0);
                                    // Giving the activity a new fragment rebuilds the menu, so the
                                    // debugging section appears right away.
                                    getReconActivity().setMenuFragment(new ReconMenuFragment());
                                    getReconActivity().showToast("Debug mode enabled");
                                }
                            }
                        }
                    }));

            menu.add(new SupportListItemView(getContext())
                    .setLeftIcon(R.drawable.ic_refresh, SupportColors.get("white"))
                    .setTitle("Reset Hail Recon")
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // An empty JSON object goes to setPreferencesFromJSON, then the
                                // app restarts into ReconActivity2; a failure in either step is
                                // sent and shown as a dialog.
                                HailRecon.setPreferencesFromJSON(new JSONObject("{}"));
                                HailRecon.forceRestart(ReconActivity2.class);
                            }

                            catch (Exception e)
                            {
                                new ExceptionView(getSupportActivity(), e)
                                        .send()
                                        .showAsDialog();
                            }
                        }
                    }));

            // The debugging items appear only while "debug_mode" is set.
            if (HailRecon.getBoolean("debug_mode", false))
            {
                menu.add(new SupportListItemView(getContext())
                        .setAsLabel("Debugging Options"));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(com.stfalcon.chatkit.R.drawable.ic_send)
                        .setTitle("Send test push notification")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Sends a broadcast with the RECEIVE action and sample extras, all
                                // passed as strings, so the notification path can be run without
                                // the server.
                                Intent notification = new Intent("com.belvitro.hailrecon.RECEIVE");

                                notification.putExtra("alert", "Sample alert message");
                                notification.putExtra("title", "Hail Recon");
                                notification.putExtra("subtitle", "Sample alert message with a long length. Hopefully this message gets shortened and displays correctly.");
                                notification.putExtra("sound", "can");
                                // notId is a new random integer on each tap.
                                notification.putExtra("notId", String.valueOf(SupportMath.randomInt()));
                                notification.putExtra("lat", "27.7018984");
                                notification.putExtra("lng", "-97.3718351");
                                notification.putExtra("date", "2017-03-16");

                                // Since Android 8 a broadcast reaches a manifest receiver only when it names its package.
                                notification.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(notification);
                            }
                        }));

                new SupportListItemView(getContext()).setStringPreference("_value").setSubtitle("Value");

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_error)
                        .setTitle("Caught exception")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Integer division by zero throws ArithmeticException before
                                    // log runs, so this item always reaches the catch and shows
                                    // the error dialog.
                                    HailRecon.log("5 / 0 = " + (5 / 0));
                                }

                                catch (Exception e)
                                {
                                    new ExceptionView(getContext(), e)
                                           .send()
                                           .showAsDialog();
                                }
                            }
                        }));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_error)
                        .setTitle("Uncaught exception")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The same ArithmeticException is not caught here, so it
                                // propagates out of the item's action.
                                HailRecon.log("5 / 0 = " + (5 / 0));
                            }
                        }));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_developer_board)
                        .setTitle("View network requests")
                        .setRightIcon(R.drawable.ic_visibility)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Lists each logged request with its method and address; the
                                // subtitle shows the exception message or "No exception", and an
                                // empty log gives an empty list.
                                SupportListView requests = new SupportListView(getContext());

                                for (SupportNetworkRequest request : SupportNetwork.getInstance().getRequestLog())
                                {
                                    requests.add(new SupportListItemView(getContext())
                                            .setTitle(request.getMethod() + " to " + request.getAddress())
                                            .setSubtitle(request.getException() != null ? "Exception: " + request.getException().getMessage() : "No exception"));
                                }

                                requests.showAsMenu();
                            }
                        }));

                menu.add(new SupportListItemView(getContext())
                        .setLeftIcon(R.drawable.ic_developer_board)
                        .setTitle("Disable debug mode")
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Clears the flag and the tap counter, then rebuilds the menu so
                                // the debugging section disappears.
                                HailRecon.setBoolean("debug_mode", false);
                                HailRecon.setInt("debug_mode_taps", 0);
                                getReconActivity().setMenuFragment(new ReconMenuFragment());
                                getReconActivity().showToast("Debug mode disabled");
                            }
                        }));
            }

            return menu;
        }

        catch (Exception e)
        {
            // If building the menu throws, an ExceptionView is shown in its place, without calling
            // send().
            return new ExceptionView(getSupportActivity(), e);
        }
    }
}

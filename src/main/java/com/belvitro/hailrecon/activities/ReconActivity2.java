/*
 * Hosts the main map screen: onCreate builds the toolbar actions, the side menu and a lazily
 * created floating button whose menu drives the ReconMapFragment held in map_fragment. Session
 * setup runs through startAuthentication, which may first show a crash notice.
 * startAuthenticationContinued then posts the stored tokens in a background task, saves the
 * returned tokens and active flag through HailRecon's key-value store, and either lets the map
 * resume loading or offers a retry. Much of the coordination with other screens goes through that
 * store: handleNotificationClick and onResume read notification extras, goto_date, stack and
 * last_address_marker to pan the map, reopen a marker or restore date lists. onCreate must run
 * before the other methods, since the runnables and lifecycle methods dereference map_fragment.
 */
package com.belvitro.hailrecon.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportLayoutParameters;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportFloatingActionButton;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportTabGroup;
import com.google.android.gms.maps.GoogleMap;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ImpactDatesFragment;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.fragments.ReconMenuFragment;
import com.belvitro.hailrecon.fragments.WindDatesFragment;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class ReconActivity2 extends SupportActivity
{
    /**
     * Each call wraps the base context through SupportTheme.make with white, material dark and
     * orange, so views built from getContext() share that palette.
     */
    @Override
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("white"),
                SupportColors.get("material dark"),
                SupportColors.get("orange"));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        HailRecon.log("Hail Recon has started.");

        /* Allow more background tasks to run at once. */

        ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).setCorePoolSize(10);

        // Slides this screen in from the bottom while the previous one stays put; onPause plays
        // the reverse pair.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

        setTitle("Hail Recon");
        setToolbarColor(SupportColors.get("orange"));
        setToolbarElevation(0.0625f);
        setDrawerElevation(0.0625f);
        // Closes an open drawer menu, otherwise asks the map fragment for its side menu; it reads
        // map_fragment only when tapped, and that field is assigned further down in this method.
        setNavigationButton(R.drawable.ic_menu, new Runnable()
        {
            @Override
            public void run()
            {
                if (isMenuOpen())
                    closeMenu();
                else
                    map_fragment.showSideMenu();
            }
        });

        // refreshMap() is called now, but the date it loads is read only when the action runs.
        addAction("Reload", R.drawable.ic_refresh, refreshMap());
        addAction("Pick Date", R.drawable.ic_event_note, new Runnable()
        {
            @Override
            public void run()
            {
                map_fragment.displayDatePicker();
            }
        });

        // Toggles the main menu: closes it if it is open, otherwise installs a fresh
        // ReconMenuFragment and opens it.
        addAction("Recon", com.belvitro.hailrecon.R.drawable.ic_launcher_white, new Runnable() { @Override public void run()
            {
                if (isMenuOpen())
                    closeMenu();
                else
                    showMainMenu();
            }
        });

        setMenuFragment(new ReconMenuFragment());
        // map_fragment must be set before any of the runnables above, onResume or onBackPressed
        // use it.
        map_fragment = (ReconMapFragment)setContentFragment(new ReconMapFragment());

        /* Add the map options button. */

        getMaterialLayout().addAction(getMapOptionsFab());

        /* Create default arrays for Impact Dates and Wind Dates. */

        HailRecon.getString("am_impact_dates", "[]");
        // getString stores its default for an unset key, so these reads create the "[]" arrays;
        // their return values are not used.
        HailRecon.getString("am_wind_dates", "[]");
    }

    /**
     * Returns a new runnable that reads file_date at run time and falls back to today's short
     * date, so a reload uses the latest stored date rather than one captured here.
     */
    public Runnable refreshMap()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                map_fragment.loadMapDate(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()));
            }
        };
    }

    /**
     * Replacing the menu fragment each time discards whatever was in the drawer before, such as a
     * date list, and shows the main menu from scratch.
     */
    public void showMainMenu()
    {
        setMenuFragment(new ReconMenuFragment());
        openMenu();
    }

    /**
     * Both show and hide act on the single button instance from getMapOptionsFab, creating it if
     * needed.
     */
    public void showMapOptions()
    {
        getMapOptionsFab()
            .show();
    }

    public void hideMapOptions()
    {
        getMapOptionsFab()
            .hide();
    }

    /* Map Options Floating Action Button */

    private ReconMapFragment map_fragment;
    /**
     * Created once by getMapOptionsFab and reused afterwards; onCreate attaches it to the layout.
     */
    private SupportFloatingActionButton map_options_fab;

    /**
     * Builds the button lazily; its action rebuilds the options list on every tap, so the titles
     * and which items appear follow the current session and map state.
     */
    public SupportFloatingActionButton getMapOptionsFab()
    {
        if (map_options_fab == null)
        {
            map_options_fab =
                new SupportFloatingActionButton(getContext())
                    .setColors(SupportColors.get("white"), SupportColors.get("orange"))
                    .setIcon(R.drawable.ic_arrow_up)
                    .setAction(new Runnable()
                    {
                        // Holds the latest dialog so the dismiss listener can be attached after
                        // showAsMenu returns.
                        Dialog menuDialog;

                        @Override
                        public void run()
                        {
                            // While the drawer is open, the button does nothing.
                            if (isMenuOpen())
                                return;

                            getMapOptionsFab()
                                .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_out));

                            SupportListView view = new SupportListView(getContext());

                            // Recon Pics and Drop Marker appear only when the stored 'active' flag
                            // is true, as set by startAuthenticationContinued.
                            if (HailRecon.getBoolean("active", false))
                            {
                                view.add(new SupportListItemView(getContext())
                                    .setTitle("Recon Pics")
                                    .setRightIcon(R.drawable.ic_photo_camera)
                                    .setAction(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getReconMapFragment()
                                                .showCamera();
                                        }
                                    }));

                                view.add(new SupportListItemView(getContext())
                                    .setTitle("Drop Marker")
                                    .setRightIcon(R.drawable.ic_location_on)
                                    .setAction(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Tells ReconMarkerActivity.onResume that this marker
                                            // came from the menu, so it skips opening the camera
                                            // once the marker is created.
                                            HailRecon.setBoolean("marker.droppedFromMenu", true);
                                            getReconMapFragment()
                                                .dropAddressMarker();
                                        }
                                    }));
                            }

                            // The title and icon read getLastMapType() when the menu opens. A
                            // normal map is labelled as satellite, and any other type as
                            // standard.
                            view.add(new SupportListItemView(getContext())
                                .setTitle(getReconMapFragment().getLastMapType() == GoogleMap.MAP_TYPE_NORMAL ? "Satellite Map View" : "Standard Map View")
                                .setRightIcon(getReconMapFragment().getLastMapType() == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.ic_satellite : R.drawable.ic_map))
                                .setAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getReconMapFragment().toggleMapLook();
                                    }
                                });

                            // Tracking is also offered only in an active session; its title
                            // reflects the tracking state at the moment the menu opens.
                            if (HailRecon.getBoolean("active", false))
                            {
                                view.add(new SupportListItemView(getContext())
                                    .setTitle(getReconMapFragment().isActivelyTracking() ? "Stop Tracking" : "Track Route")
                                    .setRightIcon(R.drawable.ic_my_location)
                                    .setAction(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getReconMapFragment()
                                                .toggleTracking();
                                        }
                                    }));
                            }

                            view.add(new SupportListItemView(getContext())
                                .setTitle("Notifications")
                                .setRightIcon(R.drawable.ic_notifications)
                                .setAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getReconMapFragment()
                                            .showNotificationList();
                                    }
                                }));

                            view.add(new SupportListItemView(getContext())
                                .setTitle("Map Options")
                                .setRightIcon(R.drawable.ic_settings)
                                .setAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getReconMapFragment()
                                            .showMapOptions();
                                    }
                                }));

                            // showAsMenu(true) returns the dialog; when that dialog is dismissed,
                            // the button pops back in, reversing the pop_out played above.
                            menuDialog = view.showAsMenu(true);

                            menuDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        getMapOptionsFab()
                                            .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_in));
                                    }
                                });
                        }
                    });
        }

        return map_options_fab;
    }

    /* Start Authentication */

    public void startAuthentication()
    {
        // A stored exception string longer than one character counts as a recent crash; an empty
        // or one-character value goes straight on.
        String exception = HailRecon.getString("last_exception", "");

        if (exception.length() > 1)
        {
            // The value is cleared before the dialog is shown, so the notice appears once per
            // recorded crash.
            HailRecon.setString("last_exception", "");

            showDialog("Hail Recon recently recovered from a crash. If you continue to see this message, please contact Interactive Hail Maps.", new Runnable()
            {
                @Override
                public void run()
                {
                    startAuthenticationContinued();
                }
            });
        }
        else
            startAuthenticationContinued();
    }

    /**
     * Posts the stored tokens and version info to the session endpoint on THREAD_POOL_EXECUTOR,
     * then persists the reply; only the background part waits for the network, and the code after
     * executeOnExecutor runs at once.
     */
    public void startAuthenticationContinued()
    {
        AsyncTask<Void, Void, Exception> task =
            new AsyncTask<Void, Void, Exception>()
            {
                @Override
                public Exception doInBackground(Void... voids)
                {
                    try
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });

                        // The app version comes from the package manager; getPackageInfo can
                        // throw, and like network or JSON failures that exception lands in the
                        // catch and is returned.
                        String response = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/EstablishMobileSession", new String[][]
                            {
                                { "VisitorToken", HailRecon.getString("visitor_token", "")},
                                { "Token", HailRecon.getString("session_token", "")},
                                { "PhoneType", "Hail Recon for Android " + HailRecon.getInstance().getPackageManager().getPackageInfo(HailRecon.getInstance().getPackageName(), 0).versionName },
                                { "PhoneOSVersion", HailRecon.getDeviceInfo()}
                            });

                        // getString throws JSONException when VisitorToken, SessionToken or
                        // SessionActive is missing, which stops before the later keys are written;
                        // AwsKey and AwsSecret fall back to null instead.
                        JSONObject o = new JSONObject(response);

                        HailRecon.setString("visitor_token", o.getString("VisitorToken"));
                        HailRecon.setString("session_token", o.getString("SessionToken"));
                        HailRecon.setString("aws_key", o.optString("AwsKey", null));
                        HailRecon.setString("aws_secret", o.optString("AwsSecret", null));
                        // Only the exact string "1" marks the session active; "0", "true" or any
                        // other value stores false.
                        HailRecon.setBoolean("active", "1".equals(o.getString("SessionActive")));
                        // Clears any pending new-marker coordinates left from an earlier session.
                        HailRecon.setDouble("reconpics.newmarker.lon", null);
                        HailRecon.setDouble("reconpics.newmarker.lat", null);
                        if ("1".equals(o.getString("SessionActive")))
                        {
                            HailRecon.registerForPushNotifications();
                        }
                    }
                    catch (Exception exception)
                    {
                        return exception;
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Exception exception)
                {
                    // Runs on the UI thread. A failure removes the loading message and offers a
                    // retry that restarts from startAuthentication, so the crash check runs again;
                    // success lets the map fragment continue loading.
                    if (exception != null)
                    {
                        removeLoadingMessage();
                        showRetryDialog("There was a problem connecting to our services", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startAuthentication();
                            }
                        });
                    }
                    else
                        map_fragment.resumeLoading();
                }
            };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // These lines do not wait for the task, so 'active' here may still hold the value from
        // before this request.
        HailRecon.setBoolean("first_run", true);
        // Without an active flag, the stored hail_data_ol is reset to an empty JSON object.
        if (!HailRecon.getBoolean("active", false))
            HailRecon.setString("hail_data_ol", "{}");
        // The return values are discarded: getBoolean stores its default for an unset key, so
        // these reads give each map layer its default visibility.
        HailRecon.getBoolean("show_swaths", true);
        HailRecon.getBoolean("show_hail_spotter_reports", true);
        HailRecon.getBoolean("show_wind_spotter_reports", true);
        HailRecon.getBoolean("show_address_markers", true);
        HailRecon.getBoolean("show_severe_alerts", false);
    }

    /**
     * A notification tap on the running activity is routed here.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        handleNotificationClick(intent);
    }

    /**
     * Reads extras from the given intent, or from the activity's own intent when none is given. If
     * extras are missing or lat/lng cannot be parsed, the exception is caught and only its stack
     * trace is printed, leaving any flags already written in place.
     */
    public void handleNotificationClick(Intent intent)
    {
        try
        {
            Bundle extras = this.getIntent().getExtras();

            if (intent != null)
                extras = intent.getExtras();

            // show_all takes precedence: it opens map options and ignores the location and marker
            // extras.
            if (extras.getBoolean("show_all"))
            {
                getReconMapFragment().showMapOptions();
            }
            else
            {
                /* Location of map. */

                String lat = extras.getString("lat");
                String lng = extras.getString("lng");

                // Both coordinates must be non-empty; the map then pans there at zoom 20 on the
                // date from the extras, and first_run is set to false.
                if (lat != null && lat.length() > 0 && lng != null && lng.length() > 0)
                {
                    HailRecon.setBoolean("needs_pan", true);
                    HailRecon.setBoolean("first_run", false);
                    HailRecon.setDouble("viewing_lat", Double.parseDouble(lat));
                    HailRecon.setDouble("viewing_lon", Double.parseDouble(lng));
                    HailRecon.setDouble("viewing_zoom", 20.0);
                    HailRecon.setString("file_date", extras.getString("date"));
                    HailRecon.setDouble("reconpics.newmarker.lon", null);
                    HailRecon.setDouble("reconpics.newmarker.lat", null);

                    map_fragment.loadMapDate(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()));
                }

                String picId = extras.getString("reconpic_id", null);
                String markerId = extras.getString("reconmarker_id", null);
                // A marker screen opens only when both ids are present; fromNotification is passed
                // in the bundle and also stored globally.
                if (picId != null && markerId != null)
                {
                    HailRecon.setBoolean("fromNotification", true);
                    HailRecon.startActivity(ReconMarkerActivity.class,
                            new SupportBundle()
                                    .addKeyValuePair("ReconMarker_id", markerId)
                                    .addKeyValuePair("ReconPic_id", picId)
                                    .addKeyValuePair("fromNotification", "true")
                                    .create());
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Null until onCreate has run.
     */
    public ReconMapFragment getReconMapFragment()
    {
        return map_fragment;
    }

    @Override
    public void onPause()
    {
        // Reverse of the entry transition: this screen slides out to the bottom.
        this.overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Authentication starts only after the toolbar exists, meaning onCreate has run, and only
        // while no session is active. The first start is onMapReady's, so it runs once.
        if (toolbar != null && map_fragment.getMap() != null)
        {
            if (!HailRecon.isSessionActive())
            {
                startAuthentication();
            }
        }

        // goto_date is one-shot: it is loaded, then cleared. If ReconMarkerActivity recorded a
        // marker id, the map gets a "Go Back" action that reopens that marker and clears both the
        // action and the id; any exception in this block is caught and ignored.
        try
        {
            if (HailRecon.getString("goto_date", "").length() > 0)
            {
                if (HailRecon.getString("last_address_marker", "").length() > 0)
                {
                    this.getReconMapFragment().setBackAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ReconActivity2.this.getReconMapFragment().setBackAction(null);
                            HailRecon.startActivity(ReconMarkerActivity.class,
                                    new SupportBundle().addKeyValuePair("ReconMarker_id", HailRecon.getString("last_address_marker", ""))
                                                       .create());
                            HailRecon.setString("last_address_marker", "");
                        }
                    }, "Go Back");
                }
                this.getReconMapFragment().loadMapDate(HailRecon.getString("goto_date", new SupportDateTime().fromToday().toShortDateString()));
                HailRecon.setString("goto_date", "");

                // stack is captured now as a final local, so the tab actions use the value seen
                // here even if the stored one changes later.
                final String stack = HailRecon.getString("stack", "");

                if (stack.length() > 0)
                {
                    SupportTabGroup tabs = new SupportTabGroup(getContext());

                    tabs.addTab("Back", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // "impact" or "wind", in any case, restores the date list from its _2
                            // copy and reopens the matching dates fragment; any other value only
                            // removes the bottom tabs.
                            if (stack.equalsIgnoreCase("impact"))
                            {
                                HailRecon.setString("am_impact_dates", HailRecon.getString("am_impact_dates_2", "[]"));
                                setMenuFragment(new ImpactDatesFragment());
                                openMenu();
                                HailRecon.setString("stack", "");
                            }
                            else if (stack.equalsIgnoreCase("wind"))
                            {
                                HailRecon.setString("am_wind_dates", HailRecon.getString("am_wind_dates_2", "[]"));
                                setMenuFragment(new WindDatesFragment());
                                openMenu();
                                HailRecon.setString("stack", "");
                            }

                            removeBottomViews();
                        }
                    }, false);

                    // Close drops the stack value without restoring any list.
                    tabs.addTab("Close", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HailRecon.setString("stack", "");
                            removeBottomViews();
                        }
                    }, false);

                    addBottomView(tabs);
                }
            }
        }
        catch (Exception exception)
        {

        }
    }

    @Override
    public void onBackPressed()
    {
        // While tracking, back never leaves the screen: it closes an open menu first and otherwise
        // shows a dialog.
        if (getReconMapFragment().isActivelyTracking())
        {
            if (isMenuOpen())
                closeMenu();
            else
                showDialog("Tracking mode is currently active. Press the home button to track in the background or stop tracking to quit Hail Recon.");

            return;
        }

        // If the canvassing module's backOut returns true, the back press ends there; only a false
        // result lets the activity handle it.
        if (getReconMapFragment().getCanvassingModule().backOut())
            return;

        super.onBackPressed();
    }

    /* Alert View */

    TextView alert_view;

    /**
     * Shows text in a bar pinned to the top of the material layout, creating the bar on first use.
     * A null or empty text hides it, and a null action removes the click handler.
     */
    public void setAlert(String text, final Runnable action)
    {
        if (alert_view == null)
        {
            alert_view = new TextView(this);
            alert_view.setTextColor(SupportColors.get("white"));
            alert_view.setBackgroundColor(SupportColors.translucent("orange"));
            alert_view.setVisibility(View.GONE);
            alert_view.setTypeface(Typeface.DEFAULT_BOLD);
            alert_view.setGravity(Gravity.CENTER);
            alert_view.setLayoutParams(
                new SupportLayoutParameters(this)
                    .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .addRules(RelativeLayout.ALIGN_PARENT_TOP)
                    .make());
            // 0.041666666667 inch is one twenty-fourth of an inch, converted by SupportMath.inches
            // and applied as padding on each side.
            alert_view.setPadding(SupportMath.inches(0.041666666667f),
                    SupportMath.inches(0.041666666667f),
                    SupportMath.inches(0.041666666667f),
                    SupportMath.inches(0.041666666667f));
            getMaterialLayout().addView(alert_view);
        }

        if (action != null)
        {
            alert_view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The action is posted to the view's queue, so it runs after the click
                    // dispatch returns rather than inside it.
                    view.post(action);
                }
            });
        }
        else
            alert_view.setOnClickListener(null);

        if (text != null && text.length() > 0)
        {
            alert_view.setText(text);
            alert_view.setVisibility(View.VISIBLE);
        }
        else
            alert_view.setVisibility(View.GONE);
    }
}

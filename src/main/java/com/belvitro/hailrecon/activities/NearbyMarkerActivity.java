/*
 * Lists properties near the device's last saved position and starts capture flows from that list.
 * On creation, a background task posts the session token with the saved last_lat and last_lon to
 * NearbyProperties and shows the reply in a new results fragment. showCamera and showNewMarker ask
 * for runtime permissions through TedPermission and act only in the granted callback; a denial
 * does nothing. showNewMarker swaps in a new-marker form whose back action returns to the cached
 * list via showMarkerList.
 */
package com.belvitro.hailrecon.activities;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.NearbyMarkerSearchResultsFragment;
import com.belvitro.hailrecon.fragments.NewMarkerFragment;
import com.belvitro.reconpics.CameraActivity;

import java.util.ArrayList;
import java.util.List;

public class NearbyMarkerActivity extends SupportActivity
{
    /**
     * Cached results fragment; each finished search replaces it, so showMarkerList shows the
     * latest results.
     */
    private NearbyMarkerSearchResultsFragment nearby_marker_search_results_fragment;
    private String search_results;
    /**
     * searching is checked and set inside doInBackground and cleared in onPostExecute.
     */
    private boolean searching = false;
    private boolean isRefreshing = false;

    @Override
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark") , SupportColors.get("orange"));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);
        setTitle("Take Photos");
        setToolbarColor(SupportColors.get("orange"));
        setToolbarElevation(0.0625f);
        setNavigationButtonAsBack();
        // An empty results fragment is shown until the first search finishes.
        setContentFragment(getNearbyMarkerSearchResultsFragment());
        setResizeOnKeyboardShown(true);

        //Perform a search to find nearby locations
        performSearch().run();
    }

    public NearbyMarkerSearchResultsFragment getNearbyMarkerSearchResultsFragment()
    {
        if (nearby_marker_search_results_fragment == null)
            nearby_marker_search_results_fragment = new NearbyMarkerSearchResultsFragment();
        return nearby_marker_search_results_fragment;
    }
    /**
     * Builds a fragment from the reply and caches it in place of the previous one.
     */
    public NearbyMarkerSearchResultsFragment getNearbyMarkerSearchResultsFragment(String results)
    {
        nearby_marker_search_results_fragment = new NearbyMarkerSearchResultsFragment(results);
        return nearby_marker_search_results_fragment;
    }

    public Runnable performSearch()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the thread pool, unlike the serial executor used by the marker search,
                // so tasks started here can run in parallel.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    public Void doInBackground(Void... voids)
                    {
                        if (searching) return null;
                        searching = true;

                        ArrayList<String[]> params = new ArrayList<>();

                        params.add(new String[]{"Token", HailRecon.getString("session_token")});
                        // Coordinates are sent as the strings saved under last_lat and last_lon,
                        // or empty when none are saved; this class does not read the location
                        // itself.
                        params.add(new String[]{"CurrentLat", HailRecon.getString("last_lat","")});
                        params.add(new String[]{"CurrentLong", HailRecon.getString("last_lon","")});

                        search_results = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/NearbyProperties", params);
                        return null;
                    }
                    @Override
                    public void onPostExecute(Void v)
                    {
                        searching = false;
                        setContentFragment(getNearbyMarkerSearchResultsFragment(search_results));
                        HailRecon.hideKeyboard(NearbyMarkerActivity.this);

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    private void showMarker() {
        // Opens ReconMarkerActivity with ReconMarker_id passed as the string "0".
        HailRecon.startActivity(ReconMarkerActivity.class, new SupportBundle().addKeyValuePair("ReconMarker_id", Long.toString(0)).create());
    }

    public void showCamera() {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                HailRecon.startActivity(CameraActivity.class);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }

        };
        // The storage permissions are filtered by platform level before the request, while CAMERA
        // is always requested.
        String[] permissions = filterPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(permissions
                )
                .check();
    }

    /**
     * Keeps the input order, drops READ_EXTERNAL_STORAGE from API 29 (Q) onward and
     * WRITE_EXTERNAL_STORAGE from API 33 (TIRAMISU) onward, and passes anything else through.
     * Example: READ, WRITE and CAMERA give all three below 29, WRITE and CAMERA on API 30, and
     * only CAMERA on 33 or later.
     */
    String[] filterPermissions(String... permissions)
    {
        ArrayList<String> perms = new ArrayList();
        for (String perm : permissions)
        {
            if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    perms.add(perm);
                }
            } else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                {
                    perms.add(perm);
                }
            } else
                perms.add(perm);
        }
        // A zero-length array argument lets toArray allocate a String array of the right size.
        return perms.toArray(new String[0]);
    }

    public void showNewMarker() {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                // Each grant shows a new NewMarkerFragment, and back then returns to the result
                // list instead of leaving the activity.
                setContentFragment(new NewMarkerFragment());
                setBackAction(()-> showMarkerList());

            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }

        };

        // The location and camera permissions are requested as they are, without going through
        // filterPermissions.
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                )
                .check();
    }

    /**
     * Restores the cached results fragment and clears the custom back action, so back goes back to
     * the activity's default handling.
     */
    public void showMarkerList(){
        setContentFragment(getNearbyMarkerSearchResultsFragment());
        setBackAction(null);

    }

}

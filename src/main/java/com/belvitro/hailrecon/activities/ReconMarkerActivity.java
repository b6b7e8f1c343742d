/*
 * Hosts the screens for a single recon marker: onCreate shows a ReconMarkerFragment, and the show
 * methods swap in fragments for contacts, notes, comments, address edits, recon pic lists and
 * details, or open date lists in the drawer. showCamera requires an active session and requests
 * camera and storage permissions, filtered by Android version, before launching CameraActivity.
 * onResume reads flags that other screens leave in HailRecon's store: a pending pic reload
 * rebuilds the marker fragment, and a newly created marker id is handed to ReconActivity2 through
 * last_address_marker and may open the camera.
 */
package com.belvitro.hailrecon.activities;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ImpactDatesFragment;
import com.belvitro.hailrecon.fragments.MarkerReconPicsListFragment;
import com.belvitro.hailrecon.fragments.ReconMarkerAddCommentFragment;
import com.belvitro.hailrecon.fragments.ReconMarkerAddContactFragment;
import com.belvitro.hailrecon.fragments.ReconMarkerAddNoteFragment;
import com.belvitro.hailrecon.fragments.ReconMarkerEditAddressFragment;
import com.belvitro.hailrecon.fragments.ReconMarkerFragment;
import com.belvitro.hailrecon.fragments.WindDatesFragment;
import com.belvitro.reconpics.CameraActivity;
import com.belvitro.reconpics.ReconPicDetailFragment;
import com.belvitro.reconpics.ReconPicEditFragment;
import com.belvitro.reconpics.models.ReconPic;

import java.util.ArrayList;
import java.util.List;

public class ReconMarkerActivity extends SupportActivity
{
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

        // Same slide-in as the map screen; onPause plays the reverse.
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

        setTitle("Recon Marker");
        setToolbarColor(SupportColors.get("orange"));
        setToolbarElevation(0.0625f);
        setDrawerElevation(0.0625f);
        setNavigationButtonAsBack();

        setContentFragment(new ReconMarkerFragment());

        setResizeOnKeyboardShown(true);

        // Unlike the map screen, which only fills these when they are unset, entering a marker
        // always resets both date lists to empty JSON arrays.
        HailRecon.setString("am_impact_dates", "[]");
        HailRecon.setString("am_wind_dates", "[]");
    }

    /* Sub Screens */

    public void showReconMarkerFragment()
    {
        setContentFragment(fragment = new ReconMarkerFragment());
    }

    /**
     * Only showReconMarkerFragment assigns this field; the fragments set by onCreate and onResume
     * are not stored here, so getReconMarkerFragment returns null until that method runs.
     */
    private ReconMarkerFragment fragment;

    public ReconMarkerFragment getReconMarkerFragment() {
        return fragment;
    }

    public void showReconMarkerAddContactFragment()
    {
        setContentFragment(new ReconMarkerAddContactFragment());
    }

    public void showReconMarkerAddContactFragment(Bundle marker_data)
    {
        setContentFragment(new ReconMarkerAddContactFragment().setData(marker_data));
    }

    public void showReconMarkerEditAddressFragment(Bundle marker_data)
    {
        setContentFragment(new ReconMarkerEditAddressFragment().setData(marker_data));
    }

    public void showReconMarkerAddNoteFragment()
    {
        setContentFragment(new ReconMarkerAddNoteFragment());
    }

    public void showReconMarkerAddNoteFragment(Bundle marker_data)
    {
        setContentFragment(new ReconMarkerAddNoteFragment().setData(marker_data));
    }

    public void showReconMarkerAddCommentFragment(Bundle marker_data)
    {
        setContentFragment(new ReconMarkerAddCommentFragment().setData(marker_data));
    }

    public void showCamera()
    {
        // Without an active session, only a dialog is shown and no permission is requested.
        if (!HailRecon.isSessionActive())
        {
            showDialog("Please sign in to use Recon Pics");
        }
        else
        {
            PermissionListener permissionListener = new PermissionListener() {

                @Override
                public void onPermissionGranted() {
                    HailRecon.startActivity(CameraActivity.class);
                }

                // A denial does nothing here; the message set with setDeniedMessage is handed to
                // TedPermission for that case.
                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                }

            };


            String[] permissions = filterPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            );
            TedPermission.create()
                    .setPermissionListener(permissionListener)
                    .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                    .setPermissions(permissions)
                    .check();
        }
    }

    /**
     * Drops storage permissions that do not apply on the running Android version and keeps
     * everything else. On API 30, READ_EXTERNAL_STORAGE is dropped because 30 is not below Q (29),
     * while WRITE_EXTERNAL_STORAGE stays because 30 is below TIRAMISU (33), giving WRITE and
     * CAMERA. On API 28 all three stay, and on API 33 or later only CAMERA remains.
     */
    String[] filterPermissions(String... permissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.add(permission);
                }
            }
            else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    result.add(permission);
                }
            }
            else {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

    public void showReconPicListFragment(String marker_id)
    {
        setContentFragment(new MarkerReconPicsListFragment(marker_id), true);
    }

    public void showReconPicDetail(ReconPic reconPic)
    {
        ReconPicDetailFragment fragment = new ReconPicDetailFragment();
        fragment.setReconPic(reconPic);
        setContentFragment(fragment, true);
    }

    public void showReconPicEdit(ReconPic reconPic)
    {
        ReconPicEditFragment fragment = new ReconPicEditFragment();
        fragment.setReconPic(reconPic);
        setContentFragment(fragment, true);
    }

    public void showImpactDates()
    {
        setMenuFragment(new ImpactDatesFragment());
        openMenu();
    }

    public void showWindDates()
    {
        setMenuFragment(new WindDatesFragment());
        openMenu();
    }

    @Override
    public void onPause()
    {
        this.overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

        super.onPause();

        // Cleared on every pause of this screen.
        HailRecon.setBoolean("needs_reload", false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // marker.reload.pics is consumed: it is read once and reset to false.
        boolean reloadReconPics = HailRecon.getBoolean("marker.reload.pics");
        HailRecon.setBoolean("marker.reload.pics", false);

        String newAddressMarkerId = HailRecon.getString("reconpic.newmarker.id", null);
        // With no new marker id, null or empty, the screen rebuilds the marker fragment only if a
        // reload was flagged, then stops.
        if (newAddressMarkerId == null || newAddressMarkerId.isEmpty())
        {
            if (reloadReconPics)
                setContentFragment(new ReconMarkerFragment());
            return;
        }

        // The id is passed to ReconActivity2.onResume, which uses last_address_marker for its "Go
        // Back" action, and the source key is cleared so the id is handled once.
        HailRecon.setString("last_address_marker", newAddressMarkerId);
        HailRecon.setString("reconpic.newmarker.id", null);

        // The camera opens only for markers not dropped from the map menu, whose Drop Marker item
        // sets this flag; the flag is reset on both paths.
        if (!HailRecon.getBoolean("marker.droppedFromMenu", false))
        {
            HailRecon.setBoolean("marker.droppedFromMenu", false);
            this.showCamera();
        }
        else
            HailRecon.setBoolean("marker.droppedFromMenu", false);
    }
}

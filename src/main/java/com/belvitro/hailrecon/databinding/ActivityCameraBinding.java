/*
 * Binds the activity_camera layout's views to typed fields, so callers reach them without their
 * own id lookups. Both inflate overloads build the view tree and pass it to bind. bind looks up
 * each required child by id and builds the binding only when all three are found; otherwise it
 * fails with the resource name of the first missing id. getRoot returns the root as a
 * CoordinatorLayout.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.camerakit.CameraKitView;
import com.belvitro.hailrecon.R;

/**
 * View binding for the camera activity (layout activity_camera), rooted at a CoordinatorLayout. It
 * holds the capture button, the CameraKitView and the main layout.
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnCapture;

  @NonNull
  public final CameraKitView camera;

  @NonNull
  public final ConstraintLayout mainCameraLayout;

  private ActivityCameraBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnCapture,
      @NonNull CameraKitView camera, @NonNull ConstraintLayout mainCameraLayout) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.camera = camera;
    this.mainCameraLayout = mainCameraLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, so the layout's own root comes back rather than the parent;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id, reported below.
    int id;
    missingId: {
      id = R.id.btn_capture;
      Button btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraKitView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.main_camera_layout;
      ConstraintLayout mainCameraLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainCameraLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a CoordinatorLayout.
      return new ActivityCameraBinding((CoordinatorLayout) rootView, btnCapture, camera,
          mainCameraLayout);
    }
    // id still holds the last id tried, which is the first one not found: if camera is absent, the
    // message names the camera id even though btn_capture was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the marker recon pictures list layout, which exposes no child views, so the binding holds
 * only its FrameLayout root. inflate builds R.layout.fragment_marker_recon_pics_list and passes it
 * to bind, which checks only that the root is non-null and of the right type.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belvitro.hailrecon.R;

public final class FragmentMarkerReconPicsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentMarkerReconPicsListBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMarkerReconPicsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMarkerReconPicsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_marker_recon_pics_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMarkerReconPicsListBinding bind(@NonNull View rootView) {
    // With no children to look up, this null check is the only validation. A null root gives a
    // NullPointerException with the message rootView, and a root that is not a FrameLayout gives a
    // ClassCastException on the next line.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentMarkerReconPicsListBinding((FrameLayout) rootView);
  }
}

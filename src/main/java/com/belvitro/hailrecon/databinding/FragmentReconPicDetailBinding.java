/*
 * Holds typed references to the fragment_recon_pic_detail layout: three image buttons, an image
 * view, a linear layout and a constraint layout under a coordinator-layout root. inflate builds
 * the tree and passes it to bind. bind resolves each child by ID in declaration order and throws
 * on the first one it cannot find, so a returned binding has all six references set. Callers that
 * already have the inflated root can skip inflation and call bind directly.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class FragmentReconPicDetailBinding implements ViewBinding {
  /**
   * Root of the tree; only getRoot exposes it, typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton btnCommentsPic;

  @NonNull
  public final ImageButton btnEditPic;

  @NonNull
  public final ImageButton btnSharePic;

  @NonNull
  public final ImageView imgViewPic;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ConstraintLayout mainCameraLayout;

  private FragmentReconPicDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnCommentsPic, @NonNull ImageButton btnEditPic,
      @NonNull ImageButton btnSharePic, @NonNull ImageView imgViewPic,
      @NonNull LinearLayout linearLayout, @NonNull ConstraintLayout mainCameraLayout) {
    this.rootView = rootView;
    this.btnCommentsPic = btnCommentsPic;
    this.btnEditPic = btnEditPic;
    this.btnSharePic = btnSharePic;
    this.imgViewPic = imgViewPic;
    this.linearLayout = linearLayout;
    this.mainCameraLayout = mainCameraLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReconPicDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching, so the root carries no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReconPicDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can create fitting layout parameters; attaching
    // happens explicitly below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_recon_pic_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReconPicDetailBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so the code after this block knows which view was missing;
    // for example, if btn_edit_pic and imgViewPic were both absent, the message names btn_edit_pic
    // because the search stops there.
    missingId: {
      id = R.id.btn_comments_pic;
      ImageButton btnCommentsPic = ViewBindings.findChildViewById(rootView, id);
      if (btnCommentsPic == null) {
        break missingId;
      }

      id = R.id.btn_edit_pic;
      ImageButton btnEditPic = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPic == null) {
        break missingId;
      }

      id = R.id.btn_share_pic;
      ImageButton btnSharePic = ViewBindings.findChildViewById(rootView, id);
      if (btnSharePic == null) {
        break missingId;
      }

      id = R.id.imgViewPic;
      ImageView imgViewPic = ViewBindings.findChildViewById(rootView, id);
      if (imgViewPic == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.main_camera_layout;
      ConstraintLayout mainCameraLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainCameraLayout == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout throws ClassCastException here, even when every
      // child was found.
      return new FragmentReconPicDetailBinding((CoordinatorLayout) rootView, btnCommentsPic,
          btnEditPic, btnSharePic, imgViewPic, linearLayout, mainCameraLayout);
    }
    // Resolves the failing numeric ID to its resource name so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

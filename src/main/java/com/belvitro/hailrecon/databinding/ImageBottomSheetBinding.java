/*
 * Holds typed references to the image_bottom_sheet layout, whose root is a ConstraintLayout.
 * inflate builds the tree and passes it to bind. bind treats the root itself as the
 * imageBottomSheet view and looks up two views by ID. It also finds an included sub-layout and
 * wraps it in its own LayoutMessagesBinding. It throws when any of the ID lookups fails.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class ImageBottomSheetBinding implements ViewBinding {
  /**
   * Root of the sheet, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, taken by casting the root rather than by an ID lookup.
   */
  @NonNull
  public final ConstraintLayout imageBottomSheet;

  @NonNull
  public final ImageView imgCloseComments;

  /**
   * A nested binding rather than a view; the included layout's children are reached through it.
   */
  @NonNull
  public final LayoutMessagesBinding include;

  @NonNull
  public final TextView txtCommentsTitle;

  private ImageBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout imageBottomSheet, @NonNull ImageView imgCloseComments,
      @NonNull LayoutMessagesBinding include, @NonNull TextView txtCommentsTitle) {
    this.rootView = rootView;
    this.imageBottomSheet = imageBottomSheet;
    this.imgCloseComments = imgCloseComments;
    this.include = include;
    this.txtCommentsTitle = txtCommentsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This step does no search and cannot break out, but a root that is not a ConstraintLayout
      // throws ClassCastException here.
      ConstraintLayout imageBottomSheet = (ConstraintLayout) rootView;

      id = R.id.img_close_comments;
      ImageView imgCloseComments = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseComments == null) {
        break missingId;
      }

      id = R.id.include;
      // Kept as a plain View because it is only passed on to LayoutMessagesBinding.bind below.
      View include = ViewBindings.findChildViewById(rootView, id);
      if (include == null) {
        break missingId;
      }
      LayoutMessagesBinding binding_include = LayoutMessagesBinding.bind(include);

      id = R.id.txt_comments_title;
      TextView txtCommentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCommentsTitle == null) {
        break missingId;
      }

      return new ImageBottomSheetBinding((ConstraintLayout) rootView, imageBottomSheet,
          imgCloseComments, binding_include, txtCommentsTitle);
    }
    // Names the missing view from the ID recorded before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

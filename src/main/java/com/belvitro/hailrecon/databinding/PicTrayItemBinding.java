/*
 * Gives typed access to the two views of pic_tray_item: an ImageView named imageView3 and a
 * ReconPicImageView named trayImage, under a ConstraintLayout root. The inflate overloads create
 * the tree and pass it to bind. bind finds both views in order and either returns a fully
 * populated binding or throws a NullPointerException naming the absent id.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;
import com.belvitro.reconpics.base.ReconPicImageView;

public final class PicTrayItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ReconPicImageView trayImage;

  private PicTrayItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView3,
      @NonNull ReconPicImageView trayImage) {
    this.rootView = rootView;
    this.imageView3 = imageView3;
    this.trayImage = trayImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PicTrayItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PicTrayItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the parent only contributes layout params. Attaching is left
    // to addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pic_tray_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PicTrayItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.tray_image;
      // The generic lookup takes its type from this assignment. A view with the tray_image id that
      // is not a ReconPicImageView throws ClassCastException here instead of returning null.
      ReconPicImageView trayImage = ViewBindings.findChildViewById(rootView, id);
      if (trayImage == null) {
        break missingId;
      }

      // Both children have been found at this point. The root must also be a ConstraintLayout, or
      // the cast throws.
      return new PicTrayItemBinding((ConstraintLayout) rootView, imageView3, trayImage);
    }
    // The error path keeps the first unfound id, for example tray_image when imageView3 was found,
    // and reports it by resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

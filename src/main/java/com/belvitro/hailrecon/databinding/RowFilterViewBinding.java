/*
 * Binds row_filter_view to its ConstraintLayout root, an ImageView and a TextView for the filter
 * name. Either inflate overload creates the tree and passes it to bind, and callers can also call
 * bind directly on a tree they already hold. bind finds the image first and then the name, and it
 * throws a NullPointerException naming the first id it cannot find.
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

public final class RowFilterViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgFilterView;

  @NonNull
  public final TextView txtFilterName;

  private RowFilterViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgFilterView, @NonNull TextView txtFilterName) {
    this.rootView = rootView;
    this.imgFilterView = imgFilterView;
    this.txtFilterName = txtFilterName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowFilterViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowFilterViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params. Attaching is done by addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.row_filter_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowFilterViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.imgFilterView;
      // Only views under rootView are searched. If this lookup fails, id stays imgFilterView and
      // control leaves the block.
      ImageView imgFilterView = ViewBindings.findChildViewById(rootView, id);
      if (imgFilterView == null) {
        break missingId;
      }

      id = R.id.txtFilterName;
      TextView txtFilterName = ViewBindings.findChildViewById(rootView, id);
      if (txtFilterName == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a ConstraintLayout. It runs only
      // after both lookups succeed.
      return new RowFilterViewBinding((ConstraintLayout) rootView, imgFilterView, txtFilterName);
    }
    // Turns the stored id into its resource name, so a missing name view yields a message ending
    // in id/txtFilterName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the eight tool buttons of layout_edit_menu_tools and to its LinearLayout
 * root. An instance comes only from bind, which the inflate overloads call after creating the tree
 * and which callers can also use on a tree they inflated themselves. The lookups run from the
 * arrow button through the text button, and a missing view stops the binding with an exception, so
 * a returned object always has every field set.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class LayoutEditMenuToolsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEditArrow;

  @NonNull
  public final ImageButton btnEditCircle;

  @NonNull
  public final ImageButton btnEditColor;

  @NonNull
  public final ImageButton btnEditDraw;

  @NonNull
  public final ImageButton btnEditPointer;

  @NonNull
  public final ImageButton btnEditRect;

  @NonNull
  public final ImageButton btnEditRotate;

  @NonNull
  public final ImageButton btnEditText;

  /**
   * Refers to the same LinearLayout as rootView: bind passes one cast of the root view for both.
   */
  @NonNull
  public final LinearLayout editMenuToolChooser;

  private LayoutEditMenuToolsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnEditArrow, @NonNull ImageButton btnEditCircle,
      @NonNull ImageButton btnEditColor, @NonNull ImageButton btnEditDraw,
      @NonNull ImageButton btnEditPointer, @NonNull ImageButton btnEditRect,
      @NonNull ImageButton btnEditRotate, @NonNull ImageButton btnEditText,
      @NonNull LinearLayout editMenuToolChooser) {
    this.rootView = rootView;
    this.btnEditArrow = btnEditArrow;
    this.btnEditCircle = btnEditCircle;
    this.btnEditColor = btnEditColor;
    this.btnEditDraw = btnEditDraw;
    this.btnEditPointer = btnEditPointer;
    this.btnEditRect = btnEditRect;
    this.btnEditRotate = btnEditRotate;
    this.btnEditText = btnEditText;
    this.editMenuToolChooser = editMenuToolChooser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditMenuToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditMenuToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only provides layout params here, because attachToRoot is false.
    // Attaching is done by the explicit addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.layout_edit_menu_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing-view exception can leave the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static LayoutEditMenuToolsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_edit_arrow;
      // Only descendants of rootView are searched, and the first null result jumps past the
      // constructor call to the error path.
      ImageButton btnEditArrow = ViewBindings.findChildViewById(rootView, id);
      if (btnEditArrow == null) {
        break missingId;
      }

      id = R.id.btn_edit_circle;
      ImageButton btnEditCircle = ViewBindings.findChildViewById(rootView, id);
      if (btnEditCircle == null) {
        break missingId;
      }

      id = R.id.btn_edit_color;
      ImageButton btnEditColor = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColor == null) {
        break missingId;
      }

      id = R.id.btn_edit_draw;
      ImageButton btnEditDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnEditDraw == null) {
        break missingId;
      }

      id = R.id.btn_edit_pointer;
      ImageButton btnEditPointer = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPointer == null) {
        break missingId;
      }

      id = R.id.btn_edit_rect;
      ImageButton btnEditRect = ViewBindings.findChildViewById(rootView, id);
      if (btnEditRect == null) {
        break missingId;
      }

      id = R.id.btn_edit_rotate;
      ImageButton btnEditRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnEditRotate == null) {
        break missingId;
      }

      id = R.id.btn_edit_text;
      ImageButton btnEditText = ViewBindings.findChildViewById(rootView, id);
      if (btnEditText == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is some other view type. That check comes
      // only after all eight buttons are found.
      LinearLayout editMenuToolChooser = (LinearLayout) rootView;

      return new LayoutEditMenuToolsBinding((LinearLayout) rootView, btnEditArrow, btnEditCircle,
          btnEditColor, btnEditDraw, btnEditPointer, btnEditRect, btnEditRotate, btnEditText,
          editMenuToolChooser);
    }
    // id still holds the resource that failed to resolve. For example, a missing btn_edit_rect
    // yields a message ending in id/btn_edit_rect.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps an inflated layout_edit_menu_colors view tree in an object that holds typed references to
 * its eight color buttons and its LinearLayout root. Callers can inflate the layout through either
 * inflate overload or pass an already inflated tree to bind. Every path ends in bind, which looks
 * up each button by id in a fixed order and stops at the first one that is absent. The constructor
 * is private, so bind is the only place an instance is built, and each field is final and set only
 * once.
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

public final class LayoutEditMenuColorsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEditColorBlack;

  @NonNull
  public final ImageButton btnEditColorBlue;

  @NonNull
  public final ImageButton btnEditColorCyam;

  @NonNull
  public final ImageButton btnEditColorGreen;

  @NonNull
  public final ImageButton btnEditColorOrange;

  @NonNull
  public final ImageButton btnEditColorRed;

  @NonNull
  public final ImageButton btnEditColorWhite;

  @NonNull
  public final ImageButton btnEditColorYellow;

  /**
   * Refers to the same object as rootView, because bind casts the root view and passes it for both
   * constructor arguments. It exposes the root under the name of its layout id.
   */
  @NonNull
  public final LinearLayout editMenuColorChooser;

  private LayoutEditMenuColorsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnEditColorBlack, @NonNull ImageButton btnEditColorBlue,
      @NonNull ImageButton btnEditColorCyam, @NonNull ImageButton btnEditColorGreen,
      @NonNull ImageButton btnEditColorOrange, @NonNull ImageButton btnEditColorRed,
      @NonNull ImageButton btnEditColorWhite, @NonNull ImageButton btnEditColorYellow,
      @NonNull LinearLayout editMenuColorChooser) {
    this.rootView = rootView;
    this.btnEditColorBlack = btnEditColorBlack;
    this.btnEditColorBlue = btnEditColorBlue;
    this.btnEditColorCyam = btnEditColorCyam;
    this.btnEditColorGreen = btnEditColorGreen;
    this.btnEditColorOrange = btnEditColorOrange;
    this.btnEditColorRed = btnEditColorRed;
    this.btnEditColorWhite = btnEditColorWhite;
    this.btnEditColorYellow = btnEditColorYellow;
    this.editMenuColorChooser = editMenuColorChooser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditMenuColorsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditMenuColorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given. The parent then only supplies
    // layout params for the root, and adding the root is left to the check below. When
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.layout_edit_menu_colors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so the missing-view check runs no matter how the tree was
    // created.
    return bind(root);
  }

  @NonNull
  public static LayoutEditMenuColorsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_edit_color_black;
      // findChildViewById searches the views beneath rootView, not rootView itself, so the root's
      // own id can never satisfy one of these lookups.
      ImageButton btnEditColorBlack = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorBlack == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_blue;
      ImageButton btnEditColorBlue = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorBlue == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_cyam;
      ImageButton btnEditColorCyam = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorCyam == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_green;
      ImageButton btnEditColorGreen = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorGreen == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_orange;
      ImageButton btnEditColorOrange = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorOrange == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_red;
      ImageButton btnEditColorRed = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorRed == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_white;
      ImageButton btnEditColorWhite = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorWhite == null) {
        break missingId;
      }

      id = R.id.btn_edit_color_yellow;
      ImageButton btnEditColorYellow = ViewBindings.findChildViewById(rootView, id);
      if (btnEditColorYellow == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a LinearLayout. It runs
      // only after all eight buttons have been found, so a missing button is reported before a
      // wrong root type.
      LinearLayout editMenuColorChooser = (LinearLayout) rootView;

      return new LayoutEditMenuColorsBinding((LinearLayout) rootView, btnEditColorBlack,
          btnEditColorBlue, btnEditColorCyam, btnEditColorGreen, btnEditColorOrange, btnEditColorRed,
          btnEditColorWhite, btnEditColorYellow, editMenuColorChooser);
    }
    // Reached only through a break, with id holding the first view that was not found.
    // getResourceName turns it into a name of the form package:id/btn_edit_color_black, so the
    // message points at a layout entry instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

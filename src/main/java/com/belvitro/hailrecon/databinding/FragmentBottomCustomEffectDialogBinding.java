/*
 * Binds the custom-effect bottom dialog layout, exposing SeekBar sbRotate and TextView txtRotation
 * under a ConstraintLayout root. inflate builds R.layout.fragment_bottom_custom_effect_dialog and
 * hands it to bind, which requires both children. The first missing child stops construction with
 * a NullPointerException naming its id. Nothing here sets listeners, progress or text; callers
 * configure the views after bind returns.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class FragmentBottomCustomEffectDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SeekBar sbRotate;

  @NonNull
  public final TextView txtRotation;

  private FragmentBottomCustomEffectDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull SeekBar sbRotate, @NonNull TextView txtRotation) {
    this.rootView = rootView;
    this.sbRotate = sbRotate;
    this.txtRotation = txtRotation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBottomCustomEffectDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBottomCustomEffectDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the root by hand, so a true attachToParent
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_bottom_custom_effect_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBottomCustomEffectDialogBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id, reported below.
    int id;
    // sbRotate is checked before txtRotation, so when both are absent the message names sbRotate.
    missingId: {
      id = R.id.sbRotate;
      SeekBar sbRotate = ViewBindings.findChildViewById(rootView, id);
      if (sbRotate == null) {
        break missingId;
      }

      id = R.id.txtRotation;
      TextView txtRotation = ViewBindings.findChildViewById(rootView, id);
      if (txtRotation == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after both children are found, so a root of the wrong
      // type throws ClassCastException here.
      return new FragmentBottomCustomEffectDialogBinding((ConstraintLayout) rootView, sbRotate,
          txtRotation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

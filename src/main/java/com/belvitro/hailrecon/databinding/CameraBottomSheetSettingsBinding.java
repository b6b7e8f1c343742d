/*
 * Binds the camera picture-settings bottom sheet layout to typed fields. inflate builds the view
 * tree from R.layout.camera_bottom_sheet_settings and hands the root to bind. bind looks up each
 * required child by id and passes them all to the private constructor. Callers then reach the
 * views through the public final fields and the root through getRoot. No binding is built unless
 * every child is found: the first missing id aborts bind with a NullPointerException that names
 * the resource. The root must be a ConstraintLayout, because bind casts it without a check.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

/**
 * Holds one reference per required view, set once at construction; the only caller of the private
 * constructor is bind, which passes views found under a single root.
 */
public final class CameraBottomSheetSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree and the value of getRoot; cameraBottomSheetSettings refers to this
   * same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDonePicSettings;

  @NonNull
  public final ConstraintLayout cameraBottomSheetSettings;

  /**
   * Each imgChecked view is bound, but nothing here changes its visibility or image, so any
   * toggling between the options is up to callers.
   */
  @NonNull
  public final ImageView imgCheckedEditEach;

  @NonNull
  public final ImageView imgCheckedHighQuality;

  @NonNull
  public final ImageView imgCheckedHugeQuality;

  @NonNull
  public final ImageView imgCheckedNormalQuality;

  @NonNull
  public final ImageView imgCheckedRapidFire;

  /**
   * The five layoutPicSetting rows are bound as LinearLayouts; no click listeners are attached in
   * this class.
   */
  @NonNull
  public final LinearLayout layoutPicSettingEach;

  @NonNull
  public final LinearLayout layoutPicSettingQualityHigh;

  @NonNull
  public final LinearLayout layoutPicSettingQualityHuge;

  @NonNull
  public final LinearLayout layoutPicSettingQualityNormal;

  @NonNull
  public final LinearLayout layoutPicSettingRapid;

  /**
   * Typed ConstraintLayout; the generic lookup in bind casts to this type, so a view of another
   * class under this id throws ClassCastException there.
   */
  @NonNull
  public final ConstraintLayout linearLayout2;

  /**
   * Each of the thirteen TextViews from here down is required like every other child, so removing
   * any of them from the layout makes bind throw.
   */
  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView54;

  @NonNull
  public final TextView textView5a;

  @NonNull
  public final TextView textView5a4;

  @NonNull
  public final TextView textView5a45;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView64;

  @NonNull
  public final TextView textView6a;

  @NonNull
  public final TextView textView6a4;

  @NonNull
  public final TextView textView6a47;

  @NonNull
  public final TextView textView7;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; it
   * only stores references and performs no lookups.
   */
  private CameraBottomSheetSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnDonePicSettings, @NonNull ConstraintLayout cameraBottomSheetSettings,
      @NonNull ImageView imgCheckedEditEach, @NonNull ImageView imgCheckedHighQuality,
      @NonNull ImageView imgCheckedHugeQuality, @NonNull ImageView imgCheckedNormalQuality,
      @NonNull ImageView imgCheckedRapidFire, @NonNull LinearLayout layoutPicSettingEach,
      @NonNull LinearLayout layoutPicSettingQualityHigh,
      @NonNull LinearLayout layoutPicSettingQualityHuge,
      @NonNull LinearLayout layoutPicSettingQualityNormal,
      @NonNull LinearLayout layoutPicSettingRapid, @NonNull ConstraintLayout linearLayout2,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull TextView textView5,
      @NonNull TextView textView54, @NonNull TextView textView5a, @NonNull TextView textView5a4,
      @NonNull TextView textView5a45, @NonNull TextView textView6, @NonNull TextView textView64,
      @NonNull TextView textView6a, @NonNull TextView textView6a4, @NonNull TextView textView6a47,
      @NonNull TextView textView7) {
    this.rootView = rootView;
    this.btnDonePicSettings = btnDonePicSettings;
    this.cameraBottomSheetSettings = cameraBottomSheetSettings;
    this.imgCheckedEditEach = imgCheckedEditEach;
    this.imgCheckedHighQuality = imgCheckedHighQuality;
    this.imgCheckedHugeQuality = imgCheckedHugeQuality;
    this.imgCheckedNormalQuality = imgCheckedNormalQuality;
    this.imgCheckedRapidFire = imgCheckedRapidFire;
    this.layoutPicSettingEach = layoutPicSettingEach;
    this.layoutPicSettingQualityHigh = layoutPicSettingQualityHigh;
    this.layoutPicSettingQualityHuge = layoutPicSettingQualityHuge;
    this.layoutPicSettingQualityNormal = layoutPicSettingQualityNormal;
    this.layoutPicSettingRapid = layoutPicSettingRapid;
    this.linearLayout2 = linearLayout2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView54 = textView54;
    this.textView5a = textView5a;
    this.textView5a4 = textView5a4;
    this.textView5a45 = textView5a45;
    this.textView6 = textView6;
    this.textView64 = textView64;
    this.textView6a = textView6a;
    this.textView6a4 = textView6a4;
    this.textView6a47 = textView6a47;
    this.textView7 = textView7;
  }

  /**
   * Returns the stored root rather than doing a new lookup, so repeated calls give the same view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout params are not derived from
   * any container; callers must add getRoot to a container themselves.
   */
  @NonNull
  public static CameraBottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater so layout params can be computed from it, but always with attach
   * set to false, and then adds the root itself when attachToParent is true. With attachToParent
   * true, parent must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static CameraBottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.camera_bottom_sheet_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so they share the same missing-view check.
    return bind(root);
  }

  /**
   * Accepts an already inflated view. rootView must be a ConstraintLayout holding every id looked
   * up below, otherwise a ClassCastException or a NullPointerException follows.
   */
  @NonNull
  public static CameraBottomSheetSettingsBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id, reported below.
    int id;
    // Each lookup writes its id to id before searching, so after a break the variable holds
    // exactly the id that failed. Lookups run in a fixed order: if btn_done_pic_settings and
    // textView7 are both missing, the message names btn_done_pic_settings.
    missingId: {
      id = R.id.btn_done_pic_settings;
      Button btnDonePicSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnDonePicSettings == null) {
        break missingId;
      }

      // The root itself becomes this view, with no lookup, which is why this field and rootView
      // are the same object.
      ConstraintLayout cameraBottomSheetSettings = (ConstraintLayout) rootView;

      id = R.id.img_checked_edit_each;
      ImageView imgCheckedEditEach = ViewBindings.findChildViewById(rootView, id);
      if (imgCheckedEditEach == null) {
        break missingId;
      }

      id = R.id.img_checked_high_quality;
      ImageView imgCheckedHighQuality = ViewBindings.findChildViewById(rootView, id);
      if (imgCheckedHighQuality == null) {
        break missingId;
      }

      id = R.id.img_checked_huge_quality;
      ImageView imgCheckedHugeQuality = ViewBindings.findChildViewById(rootView, id);
      if (imgCheckedHugeQuality == null) {
        break missingId;
      }

      id = R.id.img_checked_normal_quality;
      ImageView imgCheckedNormalQuality = ViewBindings.findChildViewById(rootView, id);
      if (imgCheckedNormalQuality == null) {
        break missingId;
      }

      id = R.id.img_checked_rapid_fire;
      ImageView imgCheckedRapidFire = ViewBindings.findChildViewById(rootView, id);
      if (imgCheckedRapidFire == null) {
        break missingId;
      }

      id = R.id.layout_pic_setting_each;
      LinearLayout layoutPicSettingEach = ViewBindings.findChildViewById(rootView, id);
      if (layoutPicSettingEach == null) {
        break missingId;
      }

      id = R.id.layout_pic_setting_quality_high;
      LinearLayout layoutPicSettingQualityHigh = ViewBindings.findChildViewById(rootView, id);
      if (layoutPicSettingQualityHigh == null) {
        break missingId;
      }

      id = R.id.layout_pic_setting_quality_huge;
      LinearLayout layoutPicSettingQualityHuge = ViewBindings.findChildViewById(rootView, id);
      if (layoutPicSettingQualityHuge == null) {
        break missingId;
      }

      id = R.id.layout_pic_setting_quality_normal;
      LinearLayout layoutPicSettingQualityNormal = ViewBindings.findChildViewById(rootView, id);
      if (layoutPicSettingQualityNormal == null) {
        break missingId;
      }

      id = R.id.layout_pic_setting_rapid;
      LinearLayout layoutPicSettingRapid = ViewBindings.findChildViewById(rootView, id);
      if (layoutPicSettingRapid == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      ConstraintLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textView54;
      TextView textView54 = ViewBindings.findChildViewById(rootView, id);
      if (textView54 == null) {
        break missingId;
      }

      id = R.id.textView5a;
      TextView textView5a = ViewBindings.findChildViewById(rootView, id);
      if (textView5a == null) {
        break missingId;
      }

      id = R.id.textView5a4;
      TextView textView5a4 = ViewBindings.findChildViewById(rootView, id);
      if (textView5a4 == null) {
        break missingId;
      }

      id = R.id.textView5a45;
      TextView textView5a45 = ViewBindings.findChildViewById(rootView, id);
      if (textView5a45 == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView64;
      TextView textView64 = ViewBindings.findChildViewById(rootView, id);
      if (textView64 == null) {
        break missingId;
      }

      id = R.id.textView6a;
      TextView textView6a = ViewBindings.findChildViewById(rootView, id);
      if (textView6a == null) {
        break missingId;
      }

      id = R.id.textView6a4;
      TextView textView6a4 = ViewBindings.findChildViewById(rootView, id);
      if (textView6a4 == null) {
        break missingId;
      }

      id = R.id.textView6a47;
      TextView textView6a47 = ViewBindings.findChildViewById(rootView, id);
      if (textView6a47 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The arguments must follow the constructor's
      // parameter order, since many neighbours share a type and a swap would still compile.
      return new CameraBottomSheetSettingsBinding((ConstraintLayout) rootView, btnDonePicSettings,
          cameraBottomSheetSettings, imgCheckedEditEach, imgCheckedHighQuality, imgCheckedHugeQuality,
          imgCheckedNormalQuality, imgCheckedRapidFire, layoutPicSettingEach,
          layoutPicSettingQualityHigh, layoutPicSettingQualityHuge, layoutPicSettingQualityNormal,
          layoutPicSettingRapid, linearLayout2, textView3, textView4, textView5, textView54, textView5a,
          textView5a4, textView5a45, textView6, textView64, textView6a, textView6a4, textView6a47,
          textView7);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block, and the failure shows up at bind time
    // instead of on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

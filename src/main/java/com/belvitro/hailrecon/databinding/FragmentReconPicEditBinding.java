/*
 * Holds typed references to the fragment_recon_pic_edit layout: five image buttons, a frame
 * layout, a linear layout and a PhotoEditorView from the photoeditor library, all under a
 * coordinator-layout root. Both inflate overloads end in bind, which finds the eight children by
 * ID one after another and stops at the first absent one with an exception. A binding is therefore
 * either complete or never created. Because the fields are final, a new binding is needed each
 * time the layout is inflated again.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public final class FragmentReconPicEditBinding implements ViewBinding {
  /**
   * Root of the edit screen's tree, exposed through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton btnCommentsPic;

  @NonNull
  public final ImageButton btnDeletePic;

  @NonNull
  public final ImageButton btnEditSave;

  @NonNull
  public final ImageButton btnRedoPic;

  @NonNull
  public final ImageButton btnUndoPic;

  @NonNull
  public final FrameLayout layoutEditMenuContainer;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * Typed as the library's editor view, so callers can use its API without casting.
   */
  @NonNull
  public final PhotoEditorView viewPhotoEditor;

  private FragmentReconPicEditBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnCommentsPic, @NonNull ImageButton btnDeletePic,
      @NonNull ImageButton btnEditSave, @NonNull ImageButton btnRedoPic,
      @NonNull ImageButton btnUndoPic, @NonNull FrameLayout layoutEditMenuContainer,
      @NonNull LinearLayout linearLayout, @NonNull PhotoEditorView viewPhotoEditor) {
    this.rootView = rootView;
    this.btnCommentsPic = btnCommentsPic;
    this.btnDeletePic = btnDeletePic;
    this.btnEditSave = btnEditSave;
    this.btnRedoPic = btnRedoPic;
    this.btnUndoPic = btnUndoPic;
    this.layoutEditMenuContainer = layoutEditMenuContainer;
    this.linearLayout = linearLayout;
    this.viewPhotoEditor = viewPhotoEditor;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReconPicEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree without a parent; the root's layout parameters are then left to whatever
    // container later adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReconPicEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation; passing true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.fragment_recon_pic_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReconPicEditBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first records its ID, so an early break lets the code after the block report
    // exactly the view that was not found.
    missingId: {
      id = R.id.btn_comments_pic;
      ImageButton btnCommentsPic = ViewBindings.findChildViewById(rootView, id);
      if (btnCommentsPic == null) {
        break missingId;
      }

      id = R.id.btn_delete_pic;
      ImageButton btnDeletePic = ViewBindings.findChildViewById(rootView, id);
      if (btnDeletePic == null) {
        break missingId;
      }

      id = R.id.btn_edit_save;
      ImageButton btnEditSave = ViewBindings.findChildViewById(rootView, id);
      if (btnEditSave == null) {
        break missingId;
      }

      id = R.id.btn_redo_pic;
      ImageButton btnRedoPic = ViewBindings.findChildViewById(rootView, id);
      if (btnRedoPic == null) {
        break missingId;
      }

      id = R.id.btn_undo_pic;
      ImageButton btnUndoPic = ViewBindings.findChildViewById(rootView, id);
      if (btnUndoPic == null) {
        break missingId;
      }

      id = R.id.layout_edit_menu_container;
      FrameLayout layoutEditMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditMenuContainer == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.view_photoEditor;
      // findChildViewById is generic, so the declared type here decides the cast; a view with this
      // ID but of another class throws ClassCastException at this assignment rather than being
      // reported as missing.
      PhotoEditorView viewPhotoEditor = ViewBindings.findChildViewById(rootView, id);
      if (viewPhotoEditor == null) {
        break missingId;
      }

      // The root must itself be a CoordinatorLayout, otherwise this cast throws.
      return new FragmentReconPicEditBinding((CoordinatorLayout) rootView, btnCommentsPic,
          btnDeletePic, btnEditSave, btnRedoPic, btnUndoPic, layoutEditMenuContainer, linearLayout,
          viewPhotoEditor);
    }
    // Converts the ID recorded before the failed lookup into its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

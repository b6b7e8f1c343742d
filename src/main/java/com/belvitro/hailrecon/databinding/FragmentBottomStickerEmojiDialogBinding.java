/*
 * Binds the sticker and emoji bottom dialog layout. Its LinearLayout root holds a plain View
 * lineView, a RecyclerView rvEmoji, and TextViews txtClose and txtDone. inflate builds
 * R.layout.fragment_bottom_sticker_emoji_dialog and passes the root to bind, which requires all
 * four children, looked up in that order. Click handling and list contents are left to callers;
 * this class only keeps references.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class FragmentBottomStickerEmojiDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a bare View, so callers get only View methods unless they cast.
   */
  @NonNull
  public final View lineView;

  @NonNull
  public final RecyclerView rvEmoji;

  @NonNull
  public final TextView txtClose;

  @NonNull
  public final TextView txtDone;

  private FragmentBottomStickerEmojiDialogBinding(@NonNull LinearLayout rootView,
      @NonNull View lineView, @NonNull RecyclerView rvEmoji, @NonNull TextView txtClose,
      @NonNull TextView txtDone) {
    this.rootView = rootView;
    this.lineView = lineView;
    this.rvEmoji = rvEmoji;
    this.txtClose = txtClose;
    this.txtDone = txtDone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBottomStickerEmojiDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBottomStickerEmojiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bottom_sticker_emoji_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBottomStickerEmojiDialogBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id, reported below.
    int id;
    // With all four ids present, control reaches the return inside the block. Otherwise id holds
    // the first missing one; for example, rvEmoji if lineView exists but the list does not.
    missingId: {
      id = R.id.lineView;
      View lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = R.id.rvEmoji;
      RecyclerView rvEmoji = ViewBindings.findChildViewById(rootView, id);
      if (rvEmoji == null) {
        break missingId;
      }

      id = R.id.txtClose;
      TextView txtClose = ViewBindings.findChildViewById(rootView, id);
      if (txtClose == null) {
        break missingId;
      }

      id = R.id.txtDone;
      TextView txtDone = ViewBindings.findChildViewById(rootView, id);
      if (txtDone == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; binding a view with another root type throws
      // ClassCastException here even though every child was found.
      return new FragmentBottomStickerEmojiDialogBinding((LinearLayout) rootView, lineView, rvEmoji,
          txtClose, txtDone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds row_emoji, exposing its LinearLayout root and the one TextView txtEmoji, which bind finds
 * beneath the root after either inflate overload or on a caller's own tree.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class RowEmojiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtEmoji;

  private RowEmojiBinding(@NonNull LinearLayout rootView, @NonNull TextView txtEmoji) {
    this.rootView = rootView;
    this.txtEmoji = txtEmoji;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowEmojiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent, if given, supplies layout params only. The addView below attaches the root and
    // fails on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.row_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowEmojiBinding bind(@NonNull View rootView) {
    // The label gives a single failure exit even for one lookup: a null result breaks to the code
    // after the block.
    int id;
    missingId: {
      id = R.id.txtEmoji;
      TextView txtEmoji = ViewBindings.findChildViewById(rootView, id);
      if (txtEmoji == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RowEmojiBinding((LinearLayout) rootView, txtEmoji);
    }
    // Reports the unfound txtEmoji by resource name, such as package:id/txtEmoji.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

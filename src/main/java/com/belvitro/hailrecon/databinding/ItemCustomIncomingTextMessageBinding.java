/*
 * Holds typed references to one incoming text message row, built from the
 * item_custom_incoming_text_message layout under a RelativeLayout root. inflate builds the row and
 * bind resolves five children by ID, throwing on the first one absent. Three IDs come from the
 * app's resources, while messageText and messageTime use IDs from the chatkit library's resources.
 * The layout must therefore declare those two views with the library's IDs.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;
import com.belvitro.reconpics.base.EqualWidthHeightTextView;

public final class ItemCustomIncomingTextMessageBinding implements ViewBinding {
  /**
   * Root of the row, returned by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TextView messageSender;

  @NonNull
  public final EqualWidthHeightTextView messageSenderInitials;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView messageTime;

  private ItemCustomIncomingTextMessageBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TextView messageSender,
      @NonNull EqualWidthHeightTextView messageSenderInitials, @NonNull TextView messageText,
      @NonNull TextView messageTime) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.messageSender = messageSender;
    this.messageSenderInitials = messageSenderInitials;
    this.messageText = messageText;
    this.messageTime = messageTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomIncomingTextMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the row with no parent, so it gets no layout parameters from a list or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomIncomingTextMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout parameters here; attaching, when requested, is done by
    // addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_custom_incoming_text_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomIncomingTextMessageBinding bind(@NonNull View rootView) {
    int id;
    // id holds the ID being searched at each step, so a break carries the first missing one out of
    // the block.
    missingId: {
      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.messageSender;
      TextView messageSender = ViewBindings.findChildViewById(rootView, id);
      if (messageSender == null) {
        break missingId;
      }

      id = R.id.messageSenderInitials;
      EqualWidthHeightTextView messageSenderInitials = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderInitials == null) {
        break missingId;
      }

      // Looked up by the chat library's ID, not the app's; a layout that names this view with an
      // app ID fails here.
      id = com.stfalcon.chatkit.R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = com.stfalcon.chatkit.R.id.messageTime;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      // Requires the row's root to be a RelativeLayout, otherwise a ClassCastException is thrown.
      return new ItemCustomIncomingTextMessageBinding((RelativeLayout) rootView, bubble,
          messageSender, messageSenderInitials, messageText, messageTime);
    }
    // Turns the recorded ID into a resource name so the error shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

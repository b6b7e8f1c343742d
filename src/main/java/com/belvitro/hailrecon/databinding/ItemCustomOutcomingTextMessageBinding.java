/*
 * Holds typed references to one outgoing text message row from the
 * item_custom_outcoming_text_message layout, rooted in a RelativeLayout. It has the same fields
 * and lookup order as the incoming row binding. bind finds bubble, sender and sender-initials
 * views by app IDs, then messageText and messageTime by chatkit library IDs. It throws on the
 * first missing view. inflate reaches bind after building the tree.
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

public final class ItemCustomOutcomingTextMessageBinding implements ViewBinding {
  /**
   * Row root, exposed only through getRoot.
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

  private ItemCustomOutcomingTextMessageBinding(@NonNull RelativeLayout rootView,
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
  public static ItemCustomOutcomingTextMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving layout parameters to the container that later adds the
    // row.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomOutcomingTextMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent without attaching lets the inflater size the root for that container;
    // attaching is a separate step and fails on a null parent.
    View root = inflater.inflate(R.layout.item_custom_outcoming_text_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomOutcomingTextMessageBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each search means the code after the block always reports the lookup that
    // failed, not a later one.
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

      // Uses the chatkit library's resource ID, so the row layout must declare its text view with
      // that library ID.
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

      // A root of any class other than RelativeLayout makes this cast throw.
      return new ItemCustomOutcomingTextMessageBinding((RelativeLayout) rootView, bubble,
          messageSender, messageSenderInitials, messageText, messageTime);
    }
    // Maps the failed ID to its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

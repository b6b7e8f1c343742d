/*
 * Binds layout_messages to typed fields: a send button, a RecyclerView of mentions, a LinearLayout
 * input row, a MessagesList and a MentionsEditText, all under a RelativeLayout root. The inflate
 * overloads create the tree, and bind then finds the five views in order. Any view that cannot be
 * found ends the binding with a NullPointerException naming its resource. Unlike the menu
 * bindings, the root is not exposed through a second public field.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.stfalcon.chatkit.messages.MessagesList;

public final class LayoutMessagesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnMessageSend;

  @NonNull
  public final RecyclerView mentionsList;

  @NonNull
  public final LinearLayout messageInput;

  @NonNull
  public final MessagesList messagesList;

  @NonNull
  public final MentionsEditText txtMessageInput;

  private LayoutMessagesBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView btnMessageSend, @NonNull RecyclerView mentionsList,
      @NonNull LinearLayout messageInput, @NonNull MessagesList messagesList,
      @NonNull MentionsEditText txtMessageInput) {
    this.rootView = rootView;
    this.btnMessageSend = btnMessageSend;
    this.mentionsList = mentionsList;
    this.messageInput = messageInput;
    this.messagesList = messagesList;
    this.txtMessageInput = txtMessageInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only. Attaching happens through addView, so
    // attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMessagesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_message_send;
      // Each lookup covers descendants of the root, not the root itself. The first null result
      // sends control to the error path with id still set to that view's resource.
      ImageView btnMessageSend = ViewBindings.findChildViewById(rootView, id);
      if (btnMessageSend == null) {
        break missingId;
      }

      id = R.id.mentions_list;
      RecyclerView mentionsList = ViewBindings.findChildViewById(rootView, id);
      if (mentionsList == null) {
        break missingId;
      }

      // The resource ids here mix underscore and camel-case names, so each id must match its
      // layout entry exactly as written, not the Java field name.
      id = R.id.messageInput;
      LinearLayout messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesList;
      MessagesList messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.txt_message_input;
      MentionsEditText txtMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (txtMessageInput == null) {
        break missingId;
      }

      // Casting to RelativeLayout throws ClassCastException if the root of the inflated tree has a
      // different type. This happens only after all five children are found.
      return new LayoutMessagesBinding((RelativeLayout) rootView, btnMessageSend, mentionsList,
          messageInput, messagesList, txtMessageInput);
    }
    // Converts the failing id into its resource name, for example package:id/mentions_list, before
    // throwing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

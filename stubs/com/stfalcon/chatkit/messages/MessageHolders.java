// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessageHolders (ChatKit is not served): the
// holder classes and layouts of incoming and outgoing text messages, and the base holder that
// binds a message's bubble, text and time. Holders are made through their (View, Object)
// constructor.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageHolders
{
    private Class<? extends BaseMessageViewHolder<? extends IMessage>> incoming_holder;
    private int incoming_layout;
    private Object incoming_payload;
    private Class<? extends BaseMessageViewHolder<? extends IMessage>> outcoming_holder;
    private int outcoming_layout;

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout, Object payload)
    {
        this.incoming_holder = holder;
        this.incoming_layout = layout;
        this.incoming_payload = payload;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout)
    {
        this.outcoming_holder = holder;
        this.outcoming_layout = layout;
        return this;
    }

    /** Inflates the layout of the given direction and builds its holder around it. */
    BaseMessageViewHolder<? extends IMessage> createHolder(ViewGroup parent, boolean outcoming)
    {
        int layout = outcoming ? outcoming_layout : incoming_layout;
        Class<? extends BaseMessageViewHolder<? extends IMessage>> holder = outcoming ? outcoming_holder : incoming_holder;
        View item_view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try
        {
            // Only the (View, Object) constructor is tried; ChatKit falls back to a (View)
            // constructor.
            return holder.getConstructor(View.class, Object.class).newInstance(item_view, outcoming ? null : incoming_payload);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("a message holder needs a public (View, Object) constructor: " + holder, e);
        }
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder
    {
        protected final Object payload;

        public BaseMessageViewHolder(View item_view, Object payload)
        {
            super(item_view);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);
    }

    /**
     * Shows the message's text in messageText and its creation time (HH:mm) in messageTime, and
     * marks the bubble as not selected.
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE>
    {
        private final View bubble;
        private final TextView text;
        private final TextView time;

        public IncomingTextMessageViewHolder(View item_view, Object payload)
        {
            super(item_view, payload);
            bubble = item_view.findViewById(R.id.bubble);
            text = item_view.findViewById(R.id.messageText);
            time = item_view.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message)
        {
            // Always unselected here; ChatKit marks the bubble selected in selection mode.
            if (bubble != null) { bubble.setSelected(false); }
            if (text != null) { text.setText(message != null ? message.getText() : null); }
            if (time != null)
            {
                time.setText(message != null && message.getCreatedAt() != null
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt())
                    : null);
            }
        }
    }
}

// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesListAdapter (ChatKit is not
// served): the messages of a MessagesList, newest first (the list lays them out bottom-up).
// Messages whose user id equals the sender id use the outgoing holder, the others the incoming.
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<? extends IMessage>>
{
    private static final int VIEW_TYPE_INCOMING = 1;
    private static final int VIEW_TYPE_OUTCOMING = 2;

    private final String sender_id;
    private final MessageHolders holders;
    private final List<MESSAGE> items = new ArrayList<>();

    public MessagesListAdapter(String sender_id, MessageHolders holders, ImageLoader image_loader)
    {
        this.sender_id = sender_id;
        this.holders = holders;
    }

    /**
     * Adds older messages after those shown; with reverse, the list given is reversed first (for a
     * list given oldest first).
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse)
    {
        List<MESSAGE> added = new ArrayList<>(messages);
        if (reverse) { Collections.reverse(added); }
        int start = items.size();
        // No date headers are inserted here; ChatKit adds one between messages of different days.
        items.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    public void clear()
    {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        MESSAGE message = items.get(position);
        boolean outcoming = sender_id != null && message.getUser() != null && sender_id.equals(message.getUser().getId());
        return outcoming ? VIEW_TYPE_OUTCOMING : VIEW_TYPE_INCOMING;
    }

    @Override
    public MessageHolders.BaseMessageViewHolder<? extends IMessage> onCreateViewHolder(ViewGroup parent, int view_type)
    {
        return holders.createHolder(parent, view_type == VIEW_TYPE_OUTCOMING);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder<? extends IMessage> holder, int position)
    {
        ((MessageHolders.BaseMessageViewHolder<MESSAGE>) holder).onBind(items.get(position));
    }
}

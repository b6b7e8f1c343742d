// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesList (ChatKit is not served): a
// RecyclerView that shows a MessagesListAdapter bottom-up, newest message at the bottom.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView
{
    public MessagesList(Context context)
    {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MessagesList(Context context, AttributeSet attrs, int default_style)
    {
        super(context, attrs, default_style);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter)
    {
        // Unlike ChatKit, no load-more scroll listener is added.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        super.setAdapter(adapter);
    }
}

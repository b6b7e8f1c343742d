/*
 * Binds a chat-library incoming text row for a ReconPicComment and fills two extra views with the
 * sender's name and initials; the views are looked up once, when the holder is built.
 */
package com.belvitro.reconpics.holders

import android.view.View
import android.widget.TextView
import com.belvitro.hailrecon.R
import com.belvitro.reconpics.models.ReconPicComment
import com.stfalcon.chatkit.messages.MessageHolders

class IncomingTextMessageViewHolder(itemView: View, payload: Any?)
    : MessageHolders.IncomingTextMessageViewHolder<ReconPicComment>(itemView, payload) {

    private var txtSender: TextView
    private var txtSenderIntials: TextView

    init {

        txtSender = itemView.findViewById<TextView>(R.id.messageSender)
        txtSenderIntials = itemView.findViewById<TextView>(R.id.messageSenderInitials)
    }

    override fun onBind(message: ReconPicComment?) {

        // The library's own binding runs first, then the extra views are filled; username and
        // initials are non-null Strings, so the fallbacks apply only when message is null.
        super.onBind(message)

        val username = message?.username ?: "Unknown"
        txtSender.text = username

        val initials = message?.initials ?: "UNK"
        txtSenderIntials.text = initials
    }
}

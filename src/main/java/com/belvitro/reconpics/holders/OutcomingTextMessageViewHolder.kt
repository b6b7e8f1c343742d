/*
 * Binds a chat-library text row for a ReconPicComment on top of the library's incoming holder,
 * showing the sender's name and initials in views looked up once at construction.
 */
package com.belvitro.reconpics.holders

import android.view.View
import android.widget.TextView
import com.belvitro.hailrecon.R
import com.belvitro.reconpics.models.ReconPicComment
import com.stfalcon.chatkit.messages.MessageHolders

class OutcomingTextMessageViewHolder(itemView: View, payload: Any?)
    : MessageHolders.IncomingTextMessageViewHolder<ReconPicComment>(itemView, payload) {

    private var txtSender: TextView
    private var txtSenderIntials: TextView

    init {

        txtSender = itemView.findViewById<TextView>(R.id.messageSender)
        txtSenderIntials = itemView.findViewById<TextView>(R.id.messageSenderInitials)
    }

    override fun onBind(message: ReconPicComment?) {

        super.onBind(message)

        // Falls back to "Unknown" and "UNK" only when message itself is null, because both fields
        // default to empty strings rather than null.
        val username = message?.username ?: "Unknown"
        txtSender.text = username

        val initials = message?.initials ?: "UNK"
        txtSenderIntials.text = initials
    }
}

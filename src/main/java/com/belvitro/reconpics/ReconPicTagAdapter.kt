/*
 * Lists mention suggestions in a RecyclerView and reports the tapped one to an optional
 * TagSelectionListener.
 */
package com.belvitro.reconpics

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvitro.hailrecon.R
import com.belvitro.reconpics.models.ReconPicMentionable
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible

class ReconPicTagAdapter(val results: List<Suggestible>,
                         val tagListener: TagSelectionListener? = null) :
    RecyclerView.Adapter<ViewHolder>()
{
    private var suggestions: List<Suggestible>? = results

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.mention_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        // The suggestions start as results and are never reassigned here, so the count equals
        // results.size.
        return suggestions!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int)
    {
        val suggestion = if (suggestions != null) suggestions!![position] else null
        // Each suggestion must be a ReconPicMentionable, because any other Suggestible throws
        // ClassCastException on binding.
        val tag = (suggestion as ReconPicMentionable)
        viewHolder.name.text = tag.name

        viewHolder.itemView.setOnClickListener {
            // When no listener is supplied, taps do nothing.
            tagListener?.onTagSelected(tag)
        }
    }
}

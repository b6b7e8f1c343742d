/*
 * Backs the photo tray. Pics are kept in insertion order for display, and a map keyed by tempId
 * finds a pic the adapter already holds. Adding or removing pics rebinds the whole list. Each
 * row's image view reports taps to selectionListener with its bound pic.
 */
package com.belvitro.reconpics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvitro.hailrecon.R
import com.belvitro.reconpics.base.ReconPicImageView
import com.belvitro.reconpics.models.ReconPic

class ReconPicTrayListAdapter : RecyclerView.Adapter<ReconPicTrayListAdapter.ReconPicItemHolder>()
{

    private val reconPics = mutableListOf<ReconPic>()
    /**
     * A later pic with the same tempId replaces the earlier entry here, while both pics stay in
     * the list.
     */
    private val lookup = mutableMapOf<String?, ReconPic>()

    var selectionListener: ((ReconPic) -> Unit)? = null


    override fun onBindViewHolder(holder: ReconPicItemHolder, position: Int)
    {
        holder.result = reconPics[position]
        holder.imgView.setPic(holder.result)
        holder.imgView.showFile()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReconPicItemHolder
    {
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.pic_tray_item, parent, false)

        return ReconPicItemHolder(layoutView)
    }

    fun addReconPics(vararg newPics: ReconPic)
    {
        for (next in newPics)
        {
            reconPics.add(next)
            lookup[next.tempId] = next
        }
        // This is a full refresh rather than a per-item notification, so every visible row
        // rebinds.
        notifyDataSetChanged()
    }

    fun removeReconPics(vararg removedPics: ReconPic)
    {
        for (next in removedPics)
            // List.remove drops only the first element equal to each argument.
            reconPics.remove(next)
        notifyDataSetChanged()
    }

    fun updateItemProgress(reconPic: ReconPic, progress: Int)
    {
        //  If this is not something we are handling, then kick back.
        val current = lookup[reconPic.tempId] ?: return

    }

    fun markItemUploaded(reconPic: ReconPic)
    {
        val current = lookup[reconPic.tempId] ?: return
    }

    override fun getItemCount(): Int
    {
        return reconPics.size
    }

    inner class ReconPicItemHolder(val mView: View) : RecyclerView.ViewHolder(mView)
    {
        /**
         * Set on every bind, so the click listener always reports the pic currently shown in this
         * row.
         */
        lateinit var result: ReconPic
        lateinit var imgView: ReconPicImageView


        init
        {
            imgView = itemView.findViewById(R.id.tray_image)
            imgView.setOnClickListener {
                selectionListener?.invoke(result)
            }
        }
    }
}

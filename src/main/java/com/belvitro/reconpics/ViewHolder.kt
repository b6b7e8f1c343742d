/*
 * Caches the person_name TextView of a suggestion row, so binding does not search the view tree
 * again.
 */
package com.belvitro.reconpics

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvitro.hailrecon.R

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    var name: TextView = itemView.findViewById(R.id.person_name)
}

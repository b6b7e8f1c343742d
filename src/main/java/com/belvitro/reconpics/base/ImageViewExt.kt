package com.belvitro.reconpics.base

import android.widget.ImageView

import com.belvitro.hailrecon.R
import com.squareup.picasso.Picasso

/**
 * Picasso's get() blocks the calling thread, so the load runs inside doAsync and the bitmap is
 * handed back to the UI thread through post; a failed load keeps the current image.
 */
fun ImageView.loadImage(url: String) { doAsync {
    try {
        val bitmap = Picasso.get()
                .load(url)
                .placeholder(R.drawable.image_processing).get()
        post { setImageBitmap(bitmap) }
    } catch (e: Exception) {
        // A failed load keeps the current image.
    }
}}

package com.belvitro.reconpics.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.belvitro.hailrecon.R

/**
 * Builds orientation glyphs from one phone drawable that is decoded once per instance. Every
 * method scales the drawable to 30 by 50 px without filtering. Except portrait, each then rotates
 * that copy with a matrix, so every call returns a new bitmap.
 */
class ReconPicPhoneOverlay(context: Context) {
    private var icon: Bitmap = BitmapFactory.decodeResource(context.resources,
            R.drawable.glyph_iphone)
    fun portrait(): Bitmap = Bitmap.createScaledBitmap(icon, 30,50, false)

    fun portraitReverse(): Bitmap {
        val matrix = Matrix()
        // A half turn keeps the 30 by 50 size.
        matrix.postRotate(180F)
        val scaled = Bitmap.createScaledBitmap(icon, 30,50, false)
        return Bitmap.createBitmap(
                scaled,
                0,
                0,
                scaled.width,
                scaled.height,
                matrix,
                true)

    }

    fun landscape(): Bitmap {
        val matrix = Matrix()
        // A quarter turn swaps the sides, so the result is 50 px wide and 30 px tall, and the same
        // holds for 270 degrees.
        matrix.postRotate(90F)
        val scaled = Bitmap.createScaledBitmap(icon, 30,50, false)
        return Bitmap.createBitmap(
                scaled,
                0,
                0,
                scaled.width,
                scaled.height,
                matrix,
                true)
    }

    fun landscapeReverse(): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(270F)
        val scaled = Bitmap.createScaledBitmap(icon, 30,50, false)
        return Bitmap.createBitmap(
                scaled,
                0,
                0,
                scaled.width,
                scaled.height,
                matrix,
                true)
    }

}

package com.belvitro.reconpics.base

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation for the tray thumbnails: crops the centre square of the image and masks
 * it to a circle, transparent outside.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The side of the largest centred square. For example, 400x300 gives 300, cropped from
        // x=50, y=0.
        val size = Math.min(source.width, source.height)

        val squared = Bitmap.createBitmap(source, (source.width - size) / 2,
                (source.height - size) / 2, size, size)

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (squared != source) {
            source.recycle()
        }

        // ARGB_8888 keeps alpha, so the area outside the circle stays transparent.
        val circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Both bitmaps are size x size, so the shader maps squared onto circle pixel for pixel.
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val radius = size / 2f
        Canvas(circle).drawCircle(radius, radius, radius, paint)

        // If the crop returned the source itself, this is where the source gets recycled.
        squared.recycle()

        return circle
    }

    /**
     * The result depends on no parameter, so a constant cache key is enough.
     */
    override fun key(): String {
        return "circle"
    }
}

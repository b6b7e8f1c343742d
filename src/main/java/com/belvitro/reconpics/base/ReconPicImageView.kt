/*
 * Shows a ReconPic's image and can draw a phone glyph over its corner to mark the pic's
 * orientation. Each show method takes one source from the pic (file, thumbnail or url). It loads
 * that source off the UI thread through doAsync and Picasso's blocking get(), then posts the
 * bitmap back to the view.
 */
package com.belvitro.reconpics.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.belvitro.hailrecon.R
import com.belvitro.reconpics.models.ReconPic

import com.squareup.picasso.Picasso

class ReconPicImageView @JvmOverloads constructor(context: Context,
                                    attrs: AttributeSet? = null,
                                    defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Set by the ReconPic constructor or by setPic; reading it before then throws.
     */
    internal lateinit var pic: ReconPic
    private var paint: Paint = Paint()
    /**
     * Assigned only in the ReconPic constructor, so drawing the overlay needs the view to be built
     * that way.
     */
    private lateinit var overlay: ReconPicPhoneOverlay
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.clipBounds?.apply {
            val left = this.left.toFloat()
            val top = this.top.toFloat()

            // Because apply is inline, this return leaves onDraw itself; with the flag off only
            // the image is drawn.
            if (!showOrientationOverlay) return
            val icon =
                if (pic.isPortrait) overlay.portrait() else overlay.landscape()

            // The glyph sits 10 px in from the clip's top-left corner, so a clip at (0,0) puts it
            // at (10,10).
            canvas.drawBitmap(icon,
                    left.plus(10F),
                    top.plus(10F), paint)
        }
    }

    constructor(context: Context, pic: ReconPic) : this(context, null) {
        this.pic = pic
        this.overlay = ReconPicPhoneOverlay(context)
        // SRC_ATOP with white paints the glyph's opaque pixels white while keeping its alpha.
        paint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
    }

    fun setPic(newPic: ReconPic) {
        // Only swaps the model; nothing is reloaded or redrawn until a show method or a redraw
        // runs.
        pic = newPic
    }

    fun showFile() {
        // With no file, nothing loads and the view keeps its image; showThumbnail and showOriginal
        // do the same when their sources are missing.
        pic.file?.apply {
            doAsync {
                try {
                    val bitmap = Picasso.get()
                            .load(this@apply)
                            .placeholder(R.drawable.image_processing)
                            .transform(CircleTransform())
                            .get()
                    post { setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    // A failed load keeps the current image.
                }
            }
        }
    }

    fun showThumbnail() {
        pic.thumbnail?.apply {
            doAsync {
                try {
                    // A failed load keeps the current image and prints the pic id.
                    val bitmap = Picasso.get()
                            .load(this@apply)
                            .placeholder(R.drawable.image_processing)
                            .transform(CircleTransform())
                            .get()
                    post { setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    print("Error loading thumbnail for ReconPic:${pic.id}")
                }
            }
        }
    }

    fun showOriginal() {
        pic.url?.apply {
            doAsync {
                try {
                    // Unlike the file and thumbnail loads, no CircleTransform is applied here.
                    val bitmap = Picasso.get()
                            .load(this@apply)
                            .placeholder(R.drawable.image_processing).get()
                    post { setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    // A failed load keeps the current image.
                }
            }
        }
    }

    var showOrientationOverlay = false
}

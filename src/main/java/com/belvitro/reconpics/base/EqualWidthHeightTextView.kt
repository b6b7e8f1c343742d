package com.belvitro.reconpics.base

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A square text view, used for the sender's initials beside a comment: it measures as usual, then
 * takes the larger side for both width and height.
 */
class EqualWidthHeightTextView @JvmOverloads constructor(context: Context,
                                    attrs: AttributeSet? = null,
                                    defStyleAttr: Int = android.R.attr.textViewStyle)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // super.onMeasure sets the natural size first, then the larger side wins. For example,
        // 40x24 becomes 40x40.
        val side = Math.max(measuredWidth, measuredHeight)
        setMeasuredDimension(side, side)
    }
}

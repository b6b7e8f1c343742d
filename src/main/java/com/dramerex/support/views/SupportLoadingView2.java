/*
 * Shows a tinted drawable that spins whenever it is attached to a window, with an optional caption
 * wrapper. The constructor tints the image with the given color, and getWrapped reuses that color
 * for the caption. getWrapped stacks this view above a bold uppercase label in a vertical column
 * and centers the column in a full-size RelativeLayout, which it returns.
 */
package com.dramerex.support.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;

@SuppressLint("AppCompatCustomView")
public class SupportLoadingView2 extends ImageView
{
    private Context context;
    /**
     * Kept so getWrapped can color the caption to match the tint.
     */
    private int color;

    public SupportLoadingView2(final Context context, @DrawableRes int drawable, @ColorInt int color)
    {
        super(context);
        this.context = context;
        this.color = color;
        {
            setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResource(drawable, 0.5f), color));
            // The rotation starts on every attach, so a view that is removed and added again spins
            // again; nothing is done on detach.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
                }

                @Override
                public void onViewDetachedFromWindow(View v) {}
            });
        }
    }

    public RelativeLayout getWrapped(String text)
    {
        TextView textView = new TextView(context);
        {
            textView.setGravity(Gravity.CENTER);
            // The text must be non-null. toUpperCase without arguments uses the default locale.
            textView.setText(text.toUpperCase());
            textView.setTextSize(12);
            textView.setTextColor(color);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding
            (
                SupportMath.inches(0.0625f),
                SupportMath.inches(0.0625f),
                SupportMath.inches(0.0625f),
                SupportMath.inches(0.0625f)
            );
        }

        LinearLayout linearLayout = new LinearLayout(context);
        {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            // This view becomes a child of the new column, so it must not already have a parent
            // when getWrapped is called.
            linearLayout.addView(this);
            linearLayout.addView(textView);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        RelativeLayout relativeLayout = new RelativeLayout(context);
        {
            relativeLayout.setGravity(Gravity.CENTER);
            relativeLayout.addView(linearLayout);
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return relativeLayout;
    }
}

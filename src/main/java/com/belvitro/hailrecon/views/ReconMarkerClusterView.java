/*
 * Draws a Google Maps cluster marker and turns it into a bitmap icon: a white rounded ring, a
 * coloured rounded disc on top of it, and a bold white count centred over both. The constructor
 * stacks the three children and fixes the view's own size at 0.405 inches square.
 * setFromClusterCount sizes the ring and disc for the count and shortens large counts, setColor
 * recolours the disc, and makeIcon measures, lays out and draws the view into a bitmap. Any
 * settings must be applied before makeIcon, because the bitmap captures the view as it stands at
 * that moment. A failure in makeIcon is logged, reported through ExceptionView and ends in a null
 * result.
 */
package com.belvitro.hailrecon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.belvitro.hailrecon.HailRecon;

import static com.dramerex.support.utilities.SupportMath.inches;

public class ReconMarkerClusterView
    extends RelativeLayout
{
    //  Members

    private Context             context;

    private TextView            text_view;
    /**
     * The ring and the disc each keep their drawable and layout, so later calls can recolour or
     * resize them without rebuilding the view.
     */
    private GradientDrawable    drawable_outside;
    private LinearLayout        layout_outside;
    private GradientDrawable    drawable_inside;
    private LinearLayout        layout_inside;

    //  Constructor

    public ReconMarkerClusterView(Context context)
    {
        super(context);
        {
            this.context = context;

            setGravity(Gravity.CENTER);
            // makeIcon sizes its bitmap from these width and height values, so this 0.405-inch
            // square is the icon size for every count.
            setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            {{
                width = inches(0.405f);
                height =  inches(0.405f);
            }});

            text_view = new TextView(context);
            {
                text_view.setGravity(Gravity.CENTER);
                text_view.setTextColor(Color.WHITE);
                text_view.setTextSize(16f);
                text_view.setTypeface(Typeface.DEFAULT_BOLD);
                text_view.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                {{
                    // All three children carry the same centring rules, so the ring, the disc and
                    // the text share one centre point.
                    addRule(CENTER_IN_PARENT);
                    addRule(CENTER_VERTICAL);
                    addRule(CENTER_HORIZONTAL);
                }});
            }

            drawable_outside = new GradientDrawable();
            {
                // A radius far larger than the shape makes its ends fully round, giving a circle
                // or pill shape.
                drawable_outside.setCornerRadius(inches(20f));
                drawable_outside.setColor(Color.WHITE);
            }
            layout_outside = new LinearLayout(context);
            {
                layout_outside.setGravity(Gravity.CENTER);
                layout_outside.setBackground(drawable_outside);
                // The ring starts at 0.27 inches, the size used for counts from 10 to 99.
                layout_outside.setMinimumWidth(inches(0.27f));
                layout_outside.setMinimumHeight(inches(0.27f));
                layout_outside.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                {{
                    addRule(CENTER_IN_PARENT);
                    addRule(CENTER_VERTICAL);
                    addRule(CENTER_HORIZONTAL);
                }});
            }

            drawable_inside = new GradientDrawable();
            {
                drawable_inside.setCornerRadius(inches(20f));
                // Default disc colour until setColor is called.
                drawable_inside.setColor(0xFF1AA872);
            }
            layout_inside = new LinearLayout(context);
            {
                layout_inside.setGravity(Gravity.CENTER);
                layout_inside.setBackground(drawable_inside);
                layout_inside.setMinimumWidth(inches(0.25f));
                layout_inside.setMinimumHeight(inches(0.25f));
                layout_inside.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                {{
                    addRule(CENTER_IN_PARENT);
                    addRule(CENTER_VERTICAL);
                    addRule(CENTER_HORIZONTAL);
                }});
            }

            // The add order sets the drawing order: the ring at the back, then the disc, then the
            // text on top.
            addView(layout_outside);
            addView(layout_inside);
            addView(text_view);
        }
    }

    public void setColor(int color)
    {
        drawable_inside.setColor(color);
        // Re-applies the recoloured drawable as the disc's background.
        layout_inside.setBackground(drawable_inside);
    }
    public void setText(String string)
    {
        text_view.setText(string);
    }

    public void setFromClusterCount(int count)
    {
        // Reset first, because a view reused for a smaller count would otherwise keep the 12sp
        // size set below.
        text_view.setTextSize(16f);                                                     // Initialize text with default size

        String string  = String.format("%s", count);
        text_view.setText(string);

        // Counts above 999 are shown in thousands using the double's default text, e.g. 1500 gives
        // "1.5k" and 2000 gives "2.0k", in a smaller font.
        if ( count > 999 )
        {
            text_view.setTextSize(12f);                                                 // Adjust Font size if necessary
            string  = String.format("%sk", count / 1000.0);
            text_view.setText(string);
        }

        float w_factor =  0.405f;                                                       // Marker size for counts of 1000 or more

        // The thresholds run from largest to smallest, so the last matching test wins: 5 gives
        // 0.2025, 42 gives 0.27, 500 gives 0.3375, and 5000 keeps 0.405 inches.
        if (count <  1000) w_factor = 0.3375f;
        if (count <   100) w_factor = 0.27f;
        if (count <    10) w_factor = 0.2025f;

        layout_outside.setMinimumWidth(inches(w_factor));
        layout_outside.setMinimumHeight(inches(w_factor));

        // The disc is 85% of the ring, e.g. 0.27 × 0.85 ≈ 0.23 inches, which leaves a white rim
        // showing around it.
        layout_inside.setMinimumWidth(inches(w_factor * 0.85f));
        layout_inside.setMinimumHeight(inches(w_factor * 0.85f));
    }

    @SuppressLint("NewApi")
    public BitmapDescriptor makeIcon()
    {
        try
        {
            // The view is never attached to a window, so it is measured and laid out by hand here;
            // nothing else would give it a size before drawing.
            measure (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The bitmap takes its size from the fixed layout params rather than the measured
            // size; ARGB_4444 keeps an alpha channel for the transparent corners.
            Bitmap bitmap = Bitmap.createBitmap
            (
                this.getLayoutParams().width,
                this.getLayoutParams().height,
                Bitmap.Config.ARGB_4444
            );
            Canvas canvas = new Canvas (bitmap);
            layout
            (
                0,
                0,
                this.getMeasuredWidth(),
                this.getMeasuredHeight()
            );
            // Renders the whole view, with its children, onto the bitmap's canvas.
            this.draw (canvas);
            return (BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        catch (Exception e)
        {
            // On failure the error is logged and reported, and the method falls through to return
            // null, which callers must handle.
            HailRecon.sendToLogentries(HailRecon.getFullLogLine("makeIcon() " + e.getMessage()));
            new ExceptionView(getContext(), e).send();
        }

        return (null);
    }
}

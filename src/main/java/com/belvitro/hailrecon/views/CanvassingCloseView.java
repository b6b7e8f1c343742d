/*
 * Draws a small dark tab with rounded top corners, anchored to the bottom right of its
 * RelativeLayout parent and showing a close icon. Tapping it collapses the canvassing control
 * view, reached through the map fragment's canvassing module, but only while the map is in
 * canvassing mode. The background, layout params and child views are built lazily and cached.
 */
package com.belvitro.hailrecon.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

public class CanvassingCloseView extends LinearLayout
{
    private ReconMapFragment fragment;
    public  ReconMapFragment getReconMapFragment()
    {
        if (fragment != null)
            return fragment;
        throw
            new RuntimeException("CanvassingCloseView's getReconMapFragment() returned null.");
    }

    private ImageView
        close_image_view;

    private TextView
        close_text_view;

    private GradientDrawable
        background_drawable;
    private RelativeLayout.LayoutParams
        relative_layout_params;

    public CanvassingCloseView(ReconMapFragment fragment)
    {
        super(fragment.getContext());

        this.fragment = fragment;

        setBackground(getBackgroundDrawable());
        setLayoutParams(getRelativeLayoutParams());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 0.1 inch of padding on each side and 0.025 inch above and below.
        setPadding(
            SupportMath.inches(0.1f), SupportMath.inches(0.05f) / 2,
            SupportMath.inches(0.1f), SupportMath.inches(0.05f) / 2);
        addView(getCloseImageView());

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Outside canvassing mode the tap is ignored.
                if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
                    getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().collapse();
            }
        });
    }

    //
    // MARK: - Layout
    //

    public RelativeLayout.LayoutParams getRelativeLayoutParams()
    {
        if (relative_layout_params == null)
            relative_layout_params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            {{
                // The 0.125-inch right margin keeps the tab inset from the parent's right edge,
                // while its bottom stays flush with the parent's bottom.
                setMargins(0, 0, SupportMath.inches(0.125f), 0);
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }};
        return relative_layout_params;
    }
    public GradientDrawable getBackgroundDrawable()
    {
        if (background_drawable == null)
        {
            GradientDrawable d = new GradientDrawable();
            // An alpha of 0xdd (221 of 255) makes the fill about 87% opaque black.
            d.setColor(0xdd000000);
            // Radii come as x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
            // Only the first two pairs are 1/24 inch, so the top is rounded and the bottom is
            // square to sit flush on the edge below it.
            d.setCornerRadii(new float[]
            {
                SupportMath.inches(0.041666667f),
                SupportMath.inches(0.041666667f),
                SupportMath.inches(0.041666667f),
                SupportMath.inches(0.041666667f),
                0,
                0,
                0,
                0
            });
            background_drawable = d;
        }
        return background_drawable;
    }

    public TextView getCloseTextView()
    {
        if (close_text_view == null)
        {
            close_text_view = new TextView(getContext());
            close_text_view.setText("Close");
            // setTextSize(float) takes scaled pixels, so this is 12sp.
            close_text_view.setTextSize(12);
            close_text_view.setTextColor(Color.WHITE);
            close_text_view.setPadding(
                SupportMath.inches(0.03125f), 0,
                0, 0);
        }

        return close_text_view;
    }

    public ImageView getCloseImageView()
    {
        if (close_image_view == null)
        {
            close_image_view = new ImageView(getContext());

            // The icon is requested at 0.1875 inch.
            close_image_view.setImageDrawable(SupportDrawable.fromResource(
                R.drawable.ic_close, SupportMath.inches(0.1875f)));
        }

        return close_image_view;
    }

    //
    // MARK: - Interface
    //

    public void hide()
    {
        // Unlike the accessory view's hide, this is immediate with no animation.
        setVisibility(GONE);
    }

    public void show()
    {
        setVisibility(VISIBLE);
    }
}

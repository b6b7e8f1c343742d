/*
 * Builds a panel pinned to the bottom of its RelativeLayout parent, stacking a tab strip (tab
 * view, close view and a bottom shadow) above a control layout that holds the control view and
 * starts hidden. showControls first asks the control view to refresh its status list. Only in that
 * callback does showControlsResumed close map info windows, slide the panel in and reveal the
 * controls. hideControls reverses this: it hides the close view, slides the panel out, then
 * removes the controls and fades the tab strip back in. Every subview and layout object is built
 * lazily on first access, cached in its field, and handed this view's map fragment.
 */
package com.belvitro.hailrecon.views;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportView;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

public class CanvassingAccessoryView extends LinearLayout
{
    private ReconMapFragment fragment;
    /**
     * Throws rather than returning null, so any subview built without a fragment fails at once
     * instead of later.
     */
    public  ReconMapFragment getReconMapFragment()
    {
        if (fragment != null)
            return fragment;
        throw
            new RuntimeException("CanvassingAccessoryView's getReconMapFragment() returned null.");
    }

    private LinearLayout
        control_layout;

    private RelativeLayout.LayoutParams
        relative_layout_params;

    private CanvassingTabView
        tab_view;

    private CanvassingCloseView
        close_view;

    private CanvassingControlView
        control_view;

    private RelativeLayout
        tab_strip_layout;

    public CanvassingAccessoryView(ReconMapFragment fragment)
    {
        super(fragment.getContext());

        this.fragment = fragment;

        setOrientation(VERTICAL);
        // Tab strip is added before the control layout, so in this vertical layout it sits above
        // the controls.
        addView(getTabStripLayout());
        addView(getControlLayout());
        setLayoutParams(getRelativeLayoutParams());
        // Controls start GONE, so only the tab strip takes space until showControls runs.
        getControlLayout().setVisibility(View.GONE);
    }

    //
    // MARK: - Layout
    //

    public RelativeLayout.LayoutParams getRelativeLayoutParams()
    {
        // ALIGN_PARENT_BOTTOM only takes effect while the parent is a RelativeLayout; the same
        // instance is returned on later calls.
        if (relative_layout_params == null)
            relative_layout_params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            {{
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }};
        return relative_layout_params;
    }

    //
    // MARK: - Tab Strip Layout

    public RelativeLayout getTabStripLayout()
    {
        if (tab_strip_layout == null)
        {
            tab_strip_layout = new RelativeLayout(getContext());

            tab_strip_layout.addView(getTabView());
            // Close view is added after the tab view, so it draws on top; its own params place it
            // at the strip's bottom right.
            tab_strip_layout.addView(getCloseView());
            tab_strip_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

            getCloseView().hide();

            GradientDrawable d = new GradientDrawable();

            // Twenty stops, all transparent except the last one
            int[] colors = new int[20];
            // With stops spaced evenly from top to bottom, only the span between stop 19 and stop
            // 20 is shaded: roughly the last 1/19 (about 5%) of the strip darkens to a
            // quarter-opaque black at its bottom edge.
            colors[19] = 0x40000000;

            d.setColors(colors);
            d.setGradientCenter(0.5f, 1);

            tab_strip_layout.setBackground(d);
        }

        return tab_strip_layout;
    }

    //
    // MARK: - Control Layout
    //

    public LinearLayout getControlLayout()
    {
        if (control_layout == null)
        {
            control_layout = new LinearLayout(getContext());
            control_layout.setOrientation(VERTICAL);
            control_layout.addView(getControlView());
            control_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        }

        return control_layout;
    }

    public void hideControls()
    {
        // The whole accessory view is animated, not just the controls, so the tab strip slides out
        // with them.
        Animation slide_out_bottom =
            AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

        getCloseView().hide();

        slide_out_bottom.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Controls are removed only after the slide ends; removing them first would make
                // the panel shrink before it moved.
                getControlLayout().setVisibility(GONE);
                SupportView.animate(getTabStripLayout(), R.anim.fade_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        startAnimation(slide_out_bottom);
    }

    public void showControls()
    {
        // Nothing is shown until the refresh calls back, so the controls open with an up-to-date
        // list.
        getControlView().refreshStatusList(new Runnable()
        {
            @Override
            public void run()
            {
                showControlsResumed();
            }
        });
    }

    public void showControlsResumed()
    {
        getReconMapFragment().hideInfoWindows();

        Animation slide_in_bottom =
            AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);

        slide_in_bottom.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Controls become visible as the slide starts, so they are part of what slides in.
                getControlLayout().setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                getControlView().collapse();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        startAnimation(slide_in_bottom);
    }

    public void fixControlLayoutSize()
    {
        // A measure spec of 0 is UNSPECIFIED, so this yields the layout's natural height. If that
        // height is 150px, the control layout's minimum becomes 300px.
        getControlView().getContainingLayout().measure(0, 0);
        getControlLayout().setMinimumHeight(getControlView().getContainingLayout().getMeasuredHeight() * 2);
    }

    //
    // MARK: - Subviews
    //

    public CanvassingTabView getTabView()
    {
        if (tab_view == null)
            tab_view = new CanvassingTabView(getReconMapFragment());
        return tab_view;
    }

    public CanvassingCloseView getCloseView()
    {
        if (close_view == null)
            close_view = new CanvassingCloseView(getReconMapFragment());
        return close_view;
    }

    public CanvassingControlView getControlView()
    {
        if (control_view == null)
            control_view = new CanvassingControlView(getReconMapFragment());
        return control_view;
    }

    //
    // MARK: - Interface
    //

    public void fadeIn()
    {
        SupportView.animate(this, R.anim.fade_in);
    }

    public void hide()
    {
        // GONE is set only in the runnable given to the fade-out, so the panel keeps its space
        // while fading.
        SupportView.animate(this, R.anim.fade_out, new Runnable()
        {
            @Override
            public void run()
            {
                setVisibility(GONE);
            }
        });
    }

    public void show()
    {
        // Made visible first; a fade on a GONE view would not be seen.
        setVisibility(VISIBLE);
        fadeIn();
    }
}

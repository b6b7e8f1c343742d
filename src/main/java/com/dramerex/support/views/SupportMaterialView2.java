/*
 * A RelativeLayout that keeps a floating action button strip pinned to its bottom edge and
 * forwards button queries and additions to it. Neither the layout nor the strip takes focus.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dramerex.support.utilities.SupportLayoutParameters;

import java.util.ArrayList;

public class SupportMaterialView2 extends RelativeLayout
{
    /**
     * Created in the constructor and never replaced; all three public methods delegate to it.
     */
    private SupportFloatingActionButtonStrip action_strip;
    private Context context;

    public SupportMaterialView2(Context context)
    {
        super(context);
        this.context = context;
        action_strip = new SupportFloatingActionButtonStrip(context);
        {
            action_strip.setFocusable(false);
            action_strip.setFocusableInTouchMode(false);
            // Spans the full width along the bottom edge, with its height wrapping the buttons.
            action_strip.setLayoutParams(new SupportLayoutParameters(context).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).addRules(ALIGN_PARENT_BOTTOM).make());

            setFocusable(false);
            setFocusableInTouchMode(false);

            {
                // Added first, so children added to this layout later are drawn over the strip
                // where they overlap.
                addView(action_strip);
            }
        }
    }

    public ArrayList<SupportFloatingActionButton> getActionButtons()
    {
        return action_strip.getActionButtons();
    }

    public ArrayList<SupportFloatingActionButton> getActionButtonsWithTag(String tag)
    {
        return action_strip.getActionButtonsWithTag(tag);
    }

    public SupportFloatingActionButtonStrip addAction(SupportFloatingActionButton action_button)
    {
        return action_strip.addAction(action_button);
    }
}

/*
 * Provides a full-size, centered vertical layout and a factory for a separate loading screen. The
 * constructor only sets up this layout with one ImageView that has no image. The get method builds
 * an independent RelativeLayout that does not include this view, holding an indeterminate
 * ProgressBar and an optional caption, both centered.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.utilities.SupportLayoutParameters;
import com.dramerex.support.utilities.SupportMath;

public class SupportLoadingView extends LinearLayout
{
    /**
     * Added by the constructor; no image is set on it here.
     */
    private ImageView image_view;
    private Context context;

    public SupportLoadingView(Context context)
    {
        super(context);
        this.context = context;
        {
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            {
                image_view = new ImageView(context);
                {
                    addView(image_view);
                }
            }
        }
    }

    public RelativeLayout get(String loading_text)
    {
        RelativeLayout containing_relative_layout = new RelativeLayout(context);
        {
            // A match-parent root, so the centered column sits in the middle of all the space it
            // is given.
            containing_relative_layout.setLayoutParams(new SupportLayoutParameters(context).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setHeight(ViewGroup.LayoutParams.MATCH_PARENT).make());

            LinearLayout containing_linear_layout = new LinearLayout(context);
            {
                containing_linear_layout.setOrientation(LinearLayout.VERTICAL);
                containing_linear_layout.setGravity(Gravity.CENTER);
                // CENTER_IN_PARENT keeps the column in the middle of the root, and its own center
                // gravity centers the spinner and caption within it.
                containing_linear_layout.setLayoutParams(new SupportLayoutParameters(context).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).addRules(RelativeLayout.CENTER_IN_PARENT).make());
                {
                    ProgressBar progressBar = new ProgressBar(context);
                    {
                        progressBar.setId(SupportMath.randomInt(0xFFFF));
                        progressBar.setIndeterminate(true);
                        // These set only a floor; the bar may still measure larger.
                        progressBar.setMinimumWidth(SupportMath.inches(0.25f));
                        progressBar.setMinimumHeight(SupportMath.inches(0.25f));
                        containing_linear_layout.addView(progressBar);
                    }

                    // A caption is added only for non-null, non-empty text; otherwise the screen
                    // shows just the spinner.
                    if (loading_text != null && loading_text.length() > 0)
                    {
                        TextView text_view = new TextView(context);
                        {
                            text_view.setText(loading_text);
                            text_view.setGravity(Gravity.CENTER);
                            text_view.setPadding
                            (
                                SupportMath.inches(0.125f), SupportMath.inches(0.125f),
                                SupportMath.inches(0.125f), SupportMath.inches(0.125f)
                            );
                            containing_linear_layout.addView(text_view);
                        }
                    }
                }
                containing_relative_layout.addView(containing_linear_layout);
            }
        }
        return containing_relative_layout;
    }
}

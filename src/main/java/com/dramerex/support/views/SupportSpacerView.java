package com.dramerex.support.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * An empty, transparent view of a fixed size in pixels, used as a gap between other views.
 */
public class SupportSpacerView extends View
{
	public SupportSpacerView(Context context, int width, int height)
	{
		super(context);
		// A plain View measured with no limit takes its minimum size, which is zero unless set, so
		// the minimums keep the gap there too.
		setMinimumWidth(width);
		setMinimumHeight(height);
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
}

package com.dramerex.support.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.dramerex.support.R;

import java.util.ArrayList;

/**
 * Scroll view whose descendants tagged "sticky" stay pinned to the top edge once they scroll past
 * it. The pinned row is moved with a Y translation, so it keeps its own drawing and touches; the
 * next sticky row pushes it up as it arrives. The optional stuckShadowDrawable is drawn under the
 * pinned row, stuckShadowHeight high.
 */
public class StickyScrollView extends ScrollView
{
	/**
	 * Sticky rows in list order, as found by the depth-first search.
	 */
	private ArrayList<View> sticky_views = new ArrayList<>();
	/**
	 * The row pinned at the last update, or null; the shadow is drawn under it.
	 */
	private View currently_sticking_view;
	/**
	 * Zero or negative: how far the next sticky row has pushed the pinned one up.
	 */
	private int sticking_offset;

	private Drawable shadow_drawable;
	private int shadow_height;

	public StickyScrollView(Context context)
	{
		this(context, null);
	}

	public StickyScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public StickyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// defStyle is passed so a theme style can also set the shadow attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyScrollView, defStyle, 0);
		try
		{
			// Ten density-independent pixels unless the layout says otherwise.
			shadow_height = a.getDimensionPixelSize(R.styleable.StickyScrollView_stuckShadowHeight,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
			// Null when the layout sets none, and then no shadow is drawn.
			shadow_drawable = a.getDrawable(R.styleable.StickyScrollView_stuckShadowDrawable);
		}
		finally
		{
			// Recycled in finally so the typed array is given back even when reading fails.
			a.recycle();
		}
	}

	@Override
	public void addView(View child)
	{
		super.addView(child);
		// Each addView overload rescans, so rows in a newly added child are known before the next
		// layout.
		findStickyViews();
	}

	@Override
	public void addView(View child, int index)
	{
		super.addView(child, index);
		findStickyViews();
	}

	@Override
	public void addView(View child, int width, int height)
	{
		super.addView(child, width, height);
		findStickyViews();
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		findStickyViews();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		findStickyViews();
	}

	/**
	 * Rows are usually added to the inner layout after it was added here, so the sticky rows are
	 * looked for again on every layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		findStickyViews();
		updateStickingView();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Each scroll step moves the pinned row again, keeping it at the top edge.
		updateStickingView();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Drawn after the children, so the shadow lies over the rows below the pinned one.
		super.dispatchDraw(canvas);

		if (currently_sticking_view != null && shadow_drawable != null)
		{
			// The canvas is already scrolled, so the top edge of the visible area is at the
			// scroll position.
			int top = getStickingLine() + sticking_offset + currently_sticking_view.getHeight();
			shadow_drawable.setBounds(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + shadow_height);
			shadow_drawable.draw(canvas);
		}
	}

	private void findStickyViews()
	{
		ArrayList<View> found = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++)
			findStickyViews(getChildAt(i), found);

		// Rows that left the list, or lost their tag, go back to their own place.
		for (View view : sticky_views)
			if (!found.contains(view))
				unstick(view);

		sticky_views = found;
	}

	/**
	 * Depth-first, so the rows come out in list order. A sticky row is not searched further.
	 */
	private void findStickyViews(View view, ArrayList<View> found)
	{
		// String.valueOf turns a null tag into "null", so untagged views never match; any tag
		// containing "sticky", like "sticky-header", does.
		if (String.valueOf(view.getTag()).contains("sticky"))
		{
			found.add(view);
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				findStickyViews(group.getChildAt(i), found);
		}
	}

	/**
	 * The top of the visible area in this view's scrolled coordinates.
	 */
	private int getStickingLine()
	{
		// With clipToPadding rows pin below the top padding: 300 scrolled plus 16 padding gives a
		// line at 316.
		return getScrollY() + (getClipToPadding() ? getPaddingTop() : 0);
	}

	/**
	 * The laid-out top of a descendant in this view's coordinates, ignoring translations.
	 */
	private int getTopInScrollView(View view)
	{
		int top = view.getTop();
		ViewParent parent = view.getParent();
		// Stops at this view, whose own top is not part of its scrolled coordinates.
		while (parent instanceof View && parent != this)
		{
			top += ((View) parent).getTop();
			parent = parent.getParent();
		}
		return top;
	}

	/**
	 * The last shown sticky row whose top has scrolled past the top edge is pinned. The first
	 * sticky row below it limits how far down the pinned row can sit.
	 */
	private void updateStickingView()
	{
		int line = getStickingLine();

		View sticking = null;
		int sticking_top = 0;
		View next = null;
		int next_top = 0;

		for (View view : sticky_views)
		{
			if (view.getVisibility() == GONE)
				continue;

			int top = getTopInScrollView(view);
			// A row whose top is exactly on the line counts as passed.
			if (top <= line)
			{
				sticking = view;
				sticking_top = top;
			}
			else if (next == null)
			{
				next = view;
				next_top = top;
			}
		}

		sticking_offset = 0;
		if (sticking != null && next != null)
			sticking_offset = Math.min(0, next_top - line - sticking.getHeight());

		// Clears the translation of any row pinned before, so only one row is ever moved.
		for (View view : sticky_views)
			if (view != sticking)
				unstick(view);

		if (sticking != null)
		{
			sticking.setTranslationY(line + sticking_offset - sticking_top);
			// Raised so it is drawn, and touched, above the rows that follow it.
			sticking.setTranslationZ(1);
		}

		// Redrawn on every update while a row is pinned, since the shadow moves with it, and once
		// when the pin is dropped.
		if (sticking != currently_sticking_view || sticking != null)
			invalidate();

		currently_sticking_view = sticking;
	}

	private void unstick(View view)
	{
		view.setTranslationY(0);
		view.setTranslationZ(0);
	}
}

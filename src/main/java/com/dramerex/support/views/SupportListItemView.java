/*
 * Builds one configurable list row from nested LinearLayouts: content_layout stacks a thin top
 * line, a horizontal stripe holding a side divider plus left, center and right areas, and a bottom
 * area for body text or a gallery. Setters return the row so calls chain, and most create their
 * child view on the first call, then find it again by tag to update it. The fg, bg and tint colors
 * are read from the theme at initialize and applied only when a child is created, so color setters
 * must run before the content setters they should affect. Actions attach listeners to
 * content_layout and post their runnable 250 ms later. Preference setters bind a toggle, text
 * field, slider or color swatch to values stored through SupportApplication.
 */
package com.dramerex.support.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.SupportApplication;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportLayoutParameters;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportRunnable;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.utilities.SupportView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SupportListItemView extends LinearLayout
{
	/**
	 * Kept for building children after construction, because initialize and the setters create
	 * views long after the super constructor ran.
	 */
	private Context context;

	/**
	 * Text and icon color for children created from now on; changing it later does not recolor
	 * existing views.
	 */
	private int fg;
	/**
	 * Row background, also the base for pressed shades, divider colors and the text field
	 * background.
	 */
	private int bg;
	/**
	 * Accent used for labels and right text; setAsHeader makes it equal to fg.
	 */
	private int tint;

	/**
	 * Root child of the row; the click, long-click and touch listeners live here, not on the row
	 * itself.
	 */
	private LinearLayout content_layout;
	private LinearLayout horizontal_divider_layout;
	private LinearLayout stripe_layout;
		private LinearLayout left_layout;
		private LinearLayout center_layout;
		private LinearLayout right_layout;
	private LinearLayout vertical_divider_layout;
	private LinearLayout bottom_layout;

	/**
	 * Layouts whose padding follows setPaddingSize; only sides that are already nonzero get the
	 * new size.
	 */
	private ArrayList<LinearLayout> paddables = new ArrayList<>();
	/**
	 * Text views created by the setters, rescaled together by setTextScale and centered by
	 * setAsIcon.
	 */
	private ArrayList<TextView> text_views = new ArrayList<>();

	/**
	 * Zero means unset; getPaddingSize replaces it with 0.125 inch on first read.
	 */
	private int preferred_padding_size = 0;
	private float preferred_text_size_scale = 1.0F;

	/**
	 * Input control made by the latest preference setter, either an EditText or a SupportToggle;
	 * disableIf and setSubtitle inspect it.
	 */
	private View focusable;
	private boolean is_label;

	private Runnable action_runnable;
	private Runnable alternate_action_runnable;

	public SupportListItemView(Context context)
	{
		super(context);

		this.context = context;

		initialize();
	}

	/**
	 * Rebuilds the view tree and rereads the theme colors, then returns this so it can be chained.
	 */
	public SupportListItemView initialize()
	{
		// Clears any tree built by a previous call so the new layouts are the only children.
		removeAllViews();

		horizontal_divider_layout	= new LinearLayout(context);
		left_layout					= new LinearLayout(context);
		center_layout				= new LinearLayout(context);
		right_layout				= new LinearLayout(context);
		stripe_layout				= new LinearLayout(context);
		vertical_divider_layout		= new LinearLayout(context);
		bottom_layout				= new LinearLayout(context);
		content_layout				= new LinearLayout(context);

		horizontal_divider_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		left_layout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		left_layout.setOrientation(LinearLayout.HORIZONTAL);
		left_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		center_layout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		center_layout.setOrientation(LinearLayout.VERTICAL);
		// getPaddingSize here also fixes the default padding size, before any layout has joined
		// paddables.
		center_layout.setPadding(
			getPaddingSize(),
			getPaddingSize(),
			getPaddingSize(),
			getPaddingSize());
		center_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		// The center layout starts with padding on all four sides, so every later setPaddingSize
		// reaches all of its sides.
		paddables.add(center_layout);

		right_layout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		right_layout.setOrientation(LinearLayout.HORIZONTAL);
		right_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		stripe_layout.setGravity(Gravity.CENTER);
		stripe_layout.setOrientation(LinearLayout.HORIZONTAL);
		stripe_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		stripe_layout.addView(horizontal_divider_layout);
		stripe_layout.addView(left_layout);
		stripe_layout.addView(center_layout);
		stripe_layout.addView(right_layout);

		vertical_divider_layout.setOrientation(LinearLayout.HORIZONTAL);
		vertical_divider_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		bottom_layout.setOrientation(LinearLayout.HORIZONTAL);
		bottom_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		content_layout.addView(vertical_divider_layout);
		content_layout.addView(stripe_layout);
		content_layout.addView(bottom_layout);

		focusable = null;
		is_label = false;

		addView(content_layout);

		// Descendants such as a text field or toggle get focus before the row itself.
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setWeightSum(1.0F);

		fg = SupportTheme.get(context).getForeground();
		bg = SupportTheme.get(context).getBackground();
		tint = SupportTheme.get(context).getAccent();

		setBackgroundColor(bg);

		return this;
	}

	public SupportListItemView setBackground(int color)
	{
		this.bg = color;
		setBackgroundColor(color);
		return this;
	}

	public SupportListItemView setForeground(int color)
	{
		fg = color;
		return this;
	}

	public SupportListItemView setTint(int color)
	{
		this.tint = color;
		return this;
	}

	/**
	 * Turns the row into a section label on a darker background; the flag lets a list tell labels
	 * from ordinary rows.
	 */
	public SupportListItemView setAsLabel(String label)
	{
		setBackground(SupportColors.subtract(bg));
		is_label = true;
		setLabel(label);
		return this;
	}

	/**
	 * Header rows use one color for text and accent, are at least one inch tall and align content
	 * to the bottom.
	 */
	public SupportListItemView setAsHeader(String title, String label, int fg, int bg)
	{
		setForeground(fg);
		setBackground(bg);
		setTint(fg);

		setHeight(SupportMath.inches(1f));
		setTitle(title, 16f);
		setLabel(label);

		return this;
	}

	/**
	 * The title TextView is found by its "title" tag; on a repeat call it gets new text and size,
	 * but its color stays as first set. Null or empty text hides it with GONE rather than removing
	 * it, so a later call can show it again.
	 */
	public SupportListItemView setTitle(String text, float size)
	{
		if (findViewWithTag("title") != null)
		{
			TextView view =
				(TextView) findViewWithTag("title");
			view.setText(text);
			// Size is scaled by the stored text scale, e.g. 14 with scale 0.75 gives 10.5 sp.
			view.setTextSize(size * getTextScale());

			if (text == null || text.length() < 1)
				view.setVisibility(GONE);
			else view.setVisibility(VISIBLE);
		}

		else
		{
			TextView view =
				new TextView(context);
			view.setText(text);
			view.setTextColor(fg);
			view.setTextSize(size * getTextScale());
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setTag("title");

			text_views.add(view);

			if (text == null || text.length() < 1)
				view.setVisibility(GONE);
			else view.setVisibility(VISIBLE);

			center_layout.addView(view);
		}

		return this;
	}

	public SupportListItemView setTitle(String text)
	{
		return setTitle(text, 14f);
	}

	/**
	 * On a row that already holds a text field, the text becomes the field's hint instead of a
	 * subtitle view, e.g. "Email Address" gives "Enter email address"; this needs
	 * setStringPreference to have run first.
	 */
	public SupportListItemView setSubtitle(String text, float size)
	{
		if (getFocusableEditText() != null)
			getFocusableEditText().setHint("Enter " + text.toLowerCase());

		else if (findViewWithTag("subtitle") != null)
		{
			TextView view =
				(TextView) findViewWithTag("subtitle");
			view.setText(text);
			view.setTextSize(size * getTextScale());

			if (text == null || text.length() < 1)
				view.setVisibility(GONE);
			else view.setVisibility(VISIBLE);
		}

		else
		{
			TextView view =
				new TextView(context);
			view.setText(text);
			view.setTextColor(fg);
			view.setTextSize(size * getTextScale());
			view.setTag("subtitle");
			// Drawn at 75% opacity so it reads as secondary to the title.
			view.setAlpha(0.75f);

			text_views.add(view);

			if (text == null || text.length() < 1)
				view.setVisibility(GONE);
			else view.setVisibility(VISIBLE);

			center_layout.addView(view);
		}

		return this;
	}

	public SupportListItemView setSubtitle(String text)
	{
		return setSubtitle(text, 14f);
	}

	/**
	 * Only the first call uppercases the text and colors it with tint; later calls set the text
	 * exactly as passed.
	 */
	public SupportListItemView setLabel(String text, float size)
	{
		if (findViewWithTag("label") != null)
		{
			TextView view =
				(TextView) findViewWithTag("label");
			view.setText(text);
			view.setTextSize(size * getTextScale());
		}

		else
		{
			TextView view =
				new TextView(context);

			view.setText(text.toUpperCase());
			view.setTextColor(tint);
			view.setTextSize(size * getTextScale());
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setTag("label");

			text_views.add(view);

			center_layout.addView(view);
		}

		return this;
	}

	public SupportListItemView setLabel(String text)
	{
		return setLabel(text, 10f);
	}

	/**
	 * Body text goes in bottom_layout under the stripe, so it spans the full width below the icon.
	 */
	public SupportListItemView setBody(String text)
	{
		if (findViewWithTag("body") != null)
		{
			((TextView) findViewWithTag("body"))
				.setText(text);
		}

		else
		{
			// With a body the row grows taller, so a left icon is moved to the top to stay beside
			// the title.
			if (left_layout.getChildCount() > 0)
				left_layout.setGravity(Gravity.TOP|Gravity.LEFT);

			bottom_layout.setGravity(Gravity.LEFT);
			// No top padding, so the body sits directly under the stripe's own padding.
			bottom_layout.setPadding(
				getPaddingSize(),
				0,
				getPaddingSize(),
				getPaddingSize());

			TextView view = new TextView(context);

			view.setText(text);
			view.setTextColor(fg);
			view.setTextSize(getTextScale() * 16f);
			view.setTag("body");

			text_views.add(view);

			bottom_layout.addView(view);
			bottom_layout.forceLayout();
		}

		return this;
	}

	/**
	 * Adds a key/value table to the center column. Pairs with fewer than two entries or an empty
	 * or null value are skipped, e.g. {{"Size","12 MB"},{"Type",""}} gives one row. The key column
	 * cannot shrink and the value column can, so long values wrap instead of squeezing keys. A
	 * nonzero color recolors the keys; 0 leaves them fg.
	 */
	public SupportListItemView setTable(List<String[]> items, int color)
	{
		if (left_layout.getChildCount() > 0)
			left_layout.setGravity(Gravity.TOP|Gravity.LEFT);

		TableLayout table = new TableLayout(context);
		table.setColumnShrinkable(0, false);
		table.setColumnShrinkable(1, true);
		table.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		for (String[] datum : items)
		{
			if (datum.length < 2)
				continue;

			String key  = datum[0];
			String value = datum[1];

			if (value == null || value.isEmpty())
				continue;

			TableRow row = new TableRow(context);
			row.setGravity(Gravity.TOP);

			TextView key_view = new TextView(context);
			key_view.setTypeface(Typeface.DEFAULT_BOLD);
			key_view.setTextSize(10f);
			key_view.setText(key.toUpperCase());
			key_view.setTextColor(fg);
			key_view.setGravity(Gravity.TOP|Gravity.RIGHT);
			key_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			if (color != 0)
				key_view.setTextColor(color);

			TextView value_view = new TextView(context);
			value_view.setTextSize(14f);
			value_view.setText(value);
			value_view.setTextColor(fg);
			value_view.setGravity(Gravity.TOP|Gravity.LEFT);
			value_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			row.addView(key_view);
			row.addView(value_view);
			table.addView(row);
		}

		center_layout.addView(table);

		return this;
	}

	/**
	 * Same table rules as setTable, but placed in the left column.
	 */
	public SupportListItemView setLeftTable(List<String[]> items, int color)
	{
		if (left_layout.getChildCount() > 0)
			left_layout.setGravity(Gravity.TOP|Gravity.LEFT);

		TableLayout table = new TableLayout(context);
		table.setColumnShrinkable(0, false);
		table.setColumnShrinkable(1, true);
		table.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		for (String[] datum : items)
		{
			if (datum.length < 2)
				continue;

			String key  = datum[0];
			String value = datum[1];

			if (value == null || value.isEmpty())
				continue;

			TableRow row = new TableRow(context);
			row.setGravity(Gravity.TOP);

			TextView key_view = new TextView(context);
			key_view.setTypeface(Typeface.DEFAULT_BOLD);
			key_view.setTextSize(10f);
			key_view.setText(key.toUpperCase());
			key_view.setTextColor(fg);
			key_view.setGravity(Gravity.TOP|Gravity.RIGHT);
			key_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			if (color != 0)
				key_view.setTextColor(color);

			TextView value_view = new TextView(context);
			value_view.setTextSize(14f);
			value_view.setText(value);
			value_view.setTextColor(fg);
			value_view.setGravity(Gravity.TOP|Gravity.LEFT);
			value_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			row.addView(key_view);
			row.addView(value_view);
			table.addView(row);
		}

		left_layout.addView(table);

		return this;
	}

	/**
	 * Same table rules, placed in the right column with both cells aligned to the text end, and
	 * horizontal padding added to the right column.
	 */
	public SupportListItemView setRightTable(List<String[]> items, int color)
	{
		if (left_layout.getChildCount() > 0)
			left_layout.setGravity(Gravity.TOP|Gravity.LEFT);

		TableLayout table = new TableLayout(context);
		table.setColumnShrinkable(0, false);
		table.setColumnShrinkable(1, true);
		table.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		for (String[] datum : items)
		{
			if (datum.length < 2)
				continue;

			String key  = datum[0];
			String value = datum[1];

			if (value == null || value.isEmpty())
				continue;

			TableRow row = new TableRow(context);
			row.setGravity(Gravity.TOP);

			TextView key_view = new TextView(context);
			key_view.setTypeface(Typeface.DEFAULT_BOLD);
			key_view.setTextSize(10f);
			key_view.setText(key.toUpperCase());
			key_view.setTextColor(fg);
			key_view.setGravity(Gravity.TOP|Gravity.RIGHT);
			key_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			if (color != 0)
				key_view.setTextColor(color);

			TextView value_view = new TextView(context);
			value_view.setTextSize(14f);
			value_view.setText(value);
			value_view.setTextColor(fg);
			value_view.setGravity(Gravity.TOP | Gravity.LEFT);
			value_view.setPadding(
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f),
				SupportMath.inches(0.02f),
				SupportMath.inches(0.001f));

			key_view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			value_view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

			row.addView(key_view);
			row.addView(value_view);
			table.addView(row);
		}

		right_layout.setPadding(getPaddingSize(), 0, getPaddingSize(), 0);
		right_layout.addView(table);

		return this;
	}

	/**
	 * Builds a rounded, tinted badge 60 dp wide in the right column. Unlike the tables, rows are
	 * never skipped: a missing key or value just leaves that cell out, so an empty array adds an
	 * empty row.
	 */
	public SupportListItemView setRightBadge(List<String[]> items, int light_color)
	{
		if (left_layout.getChildCount() > 0)
			left_layout.setGravity(Gravity.TOP|Gravity.LEFT);

		TableLayout table = new TableLayout(context);

		table.setBackground(
			getResources().getDrawable(R.drawable.rounded_label));

		table.setBackgroundTintList(
			ColorStateList.valueOf(light_color));

		// Both columns can shrink, so content narrows to fit the fixed badge width.
		table.setColumnShrinkable(0, true);
		table.setColumnShrinkable(1, true);
		table.setLayoutParams(
			new LinearLayout.LayoutParams(
				SupportMath.dp(60f),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		for (String[] datum : items)
		{
			String key = datum.length > 0 ? datum[0] : null;
			String value = datum.length > 1 ? datum[1] : null;

			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER);

			if (key != null)
			{
				TextView key_view = new TextView(context);
				key_view.setTypeface(Typeface.DEFAULT_BOLD);
				key_view.setTextSize(10f);
				key_view.setText(key.toUpperCase());
				key_view.setTextColor(fg);
				key_view.setGravity(Gravity.TOP | Gravity.RIGHT);

				row.addView(key_view);
			}

			if (value != null)
			{
				TextView value_view = new TextView(context);
				value_view.setTextSize(14f);
				value_view.setText(value);
				value_view.setTextColor(fg);
				value_view.setGravity(Gravity.TOP | Gravity.LEFT);
				value_view.setPadding(
						SupportMath.inches(0.02f),
						SupportMath.inches(0.001f),
						SupportMath.inches(0.02f),
						SupportMath.inches(0.001f));

				row.addView(value_view);
			}

			table.addView(row);
		}

		right_layout.setPadding(getPaddingSize(), 0, getPaddingSize(), 0);
		right_layout.addView(table);

		return this;
	}

	/**
	 * The array overloads wrap the array with Arrays.asList and reuse the list versions.
	 */
	public SupportListItemView setTable(String[][] items, int color)
	{
		return setTable(Arrays.asList(items), color);
	}

	public SupportListItemView setLeftTable(String[][] items, int color)
	{
		return setLeftTable(Arrays.asList(items), color);
	}

	public SupportListItemView setRightTable(String[][] items, int color)
	{
		return setRightTable(Arrays.asList(items), color);
	}

	public SupportListItemView setRightBadge(String[][] items, int light_color)
	{
		return setRightBadge(Arrays.asList(items), light_color);
	}



	/**
	 * Adds the view after any existing left content. The padding leaves the right side at zero
	 * because center_layout already pads its left.
	 */
	public SupportListItemView setLeftView(View view)
	{
		view.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		left_layout.setPadding(
			getPaddingSize(),
			getPaddingSize(),
			0,
			getPaddingSize());
		left_layout.addView(view);

		return this;
	}

	public SupportListItemView setRightView(View view)
	{
		// LayoutParams here resolves to LinearLayout.LayoutParams, inherited from the superclass.
		view.setLayoutParams(
			new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		right_layout.addView(view);

		return this;
	}

	public SupportListItemView setCenterView(View view)
	{
		view.setLayoutParams(
			new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		center_layout.addView(view);
		return this;
	}

	/**
	 * A null icon is passed on to the Object overload, which clears the left column.
	 */
	public SupportListItemView setLeftIcon(Drawable icon)
	{
		if (icon == null)
			return setLeftIcon((Object) null);

		ImageView view =
			new ImageView(context);
		view.setImageDrawable(icon);
		// The tag is what rotateLeftIcon looks up.
		view.setTag("left-icon");

		// Replaces whatever the left column held, so there is only one left icon.
		left_layout.removeAllViews();
		left_layout.addView(view);
		left_layout.setPadding(
			getPaddingSize(),
			getPaddingSize(),
			0,
			getPaddingSize());

		// May add the same layout more than once; setPaddingSize then sets the same values again.
		paddables.add(left_layout);

		return this;
	}

	public SupportListItemView rotateLeftIcon()
	{
		if (findViewWithTag("left-icon") != null)
			SupportView.animate(
				(ImageView) findViewWithTag("left-icon"),
					R.anim.rotate_indefinitely);

		return this;
	}

	/**
	 * Without circled, the small resource is tinted with color. With circled, a 0.26 inch disc in
	 * color gets the resource, scaled with 0.16 and tinted symbol_color, merged on top.
	 */
	public SupportListItemView setLeftIcon(int resource, int color, int symbol_color, boolean circled)
	{
		Drawable icon =
			SupportDrawable.tint(SupportDrawable
				.fromResourceSmall(resource), color);

		if (circled)
		{
			Bitmap circle_background =
				SupportBitmap.fromCircle(SupportMath.inches(0.26f), color);

			Bitmap circle_icon =
				SupportBitmap.tint(SupportBitmap.fromResource(resource, 0.16f), symbol_color);

			icon =
				SupportDrawable.fromBitmap(
					SupportBitmap.merge(
						circle_background, circle_icon));
		}

		return setLeftIcon(icon);
	}

	public SupportListItemView setLeftIcon(int resource, int color)
	{
		return setLeftIcon(resource, color, 0, false);
	}

	public SupportListItemView setLeftIcon(int resource)
	{
		return setLeftIcon(resource, fg);
	}

	/**
	 * Acts only on null; any other value leaves the row unchanged. The (Object) null casts in the
	 * Drawable setters pick this overload.
	 */
	public SupportListItemView setLeftIcon(Object nothing)
	{
		if (nothing == null)
		{
			left_layout.removeAllViews();
			left_layout.setPadding(0, 0, 0, 0);

			if (paddables.contains(left_layout))
				paddables.remove(left_layout);
		}

		return this;
	}

	/**
	 * Appends rather than replaces, so several right icons can sit side by side, each with weight
	 * 1.
	 */
	public SupportListItemView addRightIcon(int resource)
	{
		Drawable icon =
			SupportDrawable.tint(SupportDrawable
				.fromResourceSmall(resource), fg);
		ImageView view =
			new ImageView(context);
		view.setImageDrawable(icon);

		LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1f
			);

		right_layout.addView(view, params);

		paddables.add(right_layout);

		return this;
	}

	/**
	 * Replaces the right column's contents; no right padding on the left, because the center
	 * column pads that side.
	 */
	public SupportListItemView setRightIcon(Drawable icon)
	{
		if (icon == null)
			return setRightIcon((Object) null);

		ImageView view =
			new ImageView(context);
		view.setImageDrawable(icon);

		right_layout.removeAllViews();
		right_layout.addView(view);
		right_layout.setPadding(
			0,
			getPaddingSize(),
			getPaddingSize(),
			getPaddingSize());

		paddables.add(right_layout);

		return this;
	}

	public SupportListItemView setRightIcon(int resource, int color, int symbol_color, boolean circled)
	{
		Drawable icon =
			SupportDrawable.tint(SupportDrawable
				.fromResourceSmall(resource), color);

		if (circled)
		{
			Bitmap circle_background =
				SupportBitmap.fromCircle(SupportMath.inches(0.26f), color);

			Bitmap circle_icon =
				SupportBitmap.tint(SupportBitmap.fromResource(resource, 0.16f), symbol_color);

			icon =
				SupportDrawable.fromBitmap(
					SupportBitmap.merge(
						circle_background, circle_icon));
		}

		return setRightIcon(icon);
	}

	public SupportListItemView setRightIcon(int resource, int color)
	{
		return setRightIcon(resource, color, 0, false);
	}

	public SupportListItemView setRightIcon(int resource)
	{
		return setRightIcon(resource, fg);
	}

	public SupportListItemView setRightIcon(Object nothing)
	{
		if (nothing == null)
		{
			right_layout.removeAllViews();
			right_layout.setPadding(0, 0, 0, 0);

			if (paddables.contains(right_layout))
				paddables.remove(right_layout);
		}

		return this;
	}

	/**
	 * A single small bold accent text in the right column, found again by its "right text" tag.
	 */
	public SupportListItemView setRightText(String text)
	{
		if (findViewWithTag("right text") != null)
		{
			TextView view =
				(TextView) findViewWithTag("right text");
			view.setText(text);
			view.setTextSize(getTextScale() * 10f);
		}

		else
		{
			TextView view =
				new TextView(context);
			view.setText(text);
			view.setTextColor(tint);
			view.setTextSize(getTextScale() * 10f);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setTag("right text");

			text_views.add(view);

			right_layout.addView(view);
			right_layout.setPadding(
				0,
				getPaddingSize(),
				getPaddingSize(),
				getPaddingSize());
		}

		return this;
	}

	/**
	 * A non-null value is written to storage first, so it replaces what was stored, not just a
	 * default. The toggle shows the stored value, or false when none exists.
	 */
	public SupportListItemView setBooleanPreference(String preference, Boolean value, Runnable on_change)
	{
		if (value != null)
			SupportApplication.setBoolean(preference, value);

		final SupportToggle toggle =
			new SupportToggle(context);
		toggle.setChecked(
			SupportApplication.getBoolean(preference, false));
		toggle.setOnCheckChanged(
			new Runnable() {
				@Override public void run()
				{
					// Each toggle change is written back before on_change runs.
					SupportApplication.setBoolean(preference, toggle.getChecked());

					if (on_change != null)
						new Handler().postDelayed(on_change, 250);
				}
			});

		// Tapping anywhere on the row flips the toggle, so the row and the switch act the same.
		setAction(
			new Runnable() {
				@Override public void run()
				{
					toggle.toggle();
				}
			});

		right_layout.addView(toggle);
		right_layout.setPadding(
			0,
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f));

		focusable = toggle;

		return this;
	}

	public SupportListItemView setBooleanPreference(String preference)
	{
		return setBooleanPreference(preference, null, null);
	}

	public SupportListItemView setBooleanPreference(String preference, Runnable on_change)
	{
		return setBooleanPreference(preference, null, on_change);
	}

	public SupportListItemView setBooleanPreference(String preference, boolean default_value)
	{
		return setBooleanPreference(preference, default_value, null);
	}

	/**
	 * Binds an EditText in the center column to a stored string. A non-null default_value
	 * overwrites the stored string on every call. force_input_type 0 keeps the EditText's input
	 * type.
	 */
	public SupportListItemView setStringPreference(final String preference, String default_value, final Runnable on_change, int force_input_type, final Runnable on_focus)
	{
		if (default_value != null)
			SupportApplication.setString(preference, default_value);

		final EditText edit_text =
			new EditText(context);

		if (force_input_type != 0)
			edit_text.setInputType(force_input_type);

		edit_text.setBackgroundColor(bg);
		edit_text.setTextColor(fg);
		edit_text.setPadding(0, 0, 0, 0);
		edit_text.setHintTextColor(SupportColors.translucent(fg));
		// Random id so several fields in one window do not share an id.
		edit_text.setId(SupportMath.randomInt());
		edit_text.setGravity(Gravity.LEFT | Gravity.TOP);
		// Text is set before the watcher is added, so loading the stored value neither saves again
		// nor fires on_change.
		edit_text.setText(SupportApplication.getString(preference, ""));
		// Puts the cursor after the loaded text.
		edit_text.setSelection(edit_text.getText().length());
		edit_text.setFocusable(true);
		edit_text.setFocusableInTouchMode(true);
		edit_text.addTextChangedListener(
			new TextWatcher()
			{
				@Override public void beforeTextChanged(CharSequence text, int start, int count, int after)
				{
				}

				@Override public void onTextChanged(CharSequence text, int start, int before, int count)
				{
				}

				@Override public void afterTextChanged(Editable text)
				{
					// Every edit is saved right away, and on_change then runs synchronously on the
					// same call.
					SupportApplication.setString(preference, text.toString());

					if (on_change != null)
						on_change.run();
				}
			});
		edit_text.clearFocus();
		edit_text.setOnClickListener(
			new View.OnClickListener()
			{
				// A tap focuses the field and asks the input method to show the soft keyboard.
				@Override public void onClick(View view)
				{
					edit_text.requestLayout();
					edit_text.requestFocus();
					edit_text.setInputType(edit_text.getInputType());
					edit_text.setRawInputType(edit_text.getInputType());

					InputMethodManager mgr = (InputMethodManager) edit_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT);
				}
			});

		edit_text.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					// on_focus runs only when focus is gained, not when it is lost.
					@Override
					public void onFocusChange(View view, boolean has_focus) {

						if (has_focus) {

							if (on_focus != null) {

								on_focus.run();
							}
						}
					}
				});

		center_layout.addView(edit_text);

		focusable = edit_text;

		return this;
	}

	public SupportListItemView setStringPreference(String preference, String default_value, final Runnable on_change, int force_input_type)
	{
		return setStringPreference(preference, default_value, on_change, force_input_type, null);
	}

	public SupportListItemView setStringPreference(String preference)
	{
		return setStringPreference(preference, null, null, 0);
	}

	public SupportListItemView setStringPreference(String preference, Runnable on_change)
	{
		return setStringPreference(preference, null, on_change, 0);
	}

	public SupportListItemView setStringPreference(String preference, String default_text)
	{
		return setStringPreference(preference, default_text, null, 0);
	}

	/**
	 * Must call the builder first, since the cast needs focusable to be the new EditText.
	 */
	public SupportListItemView setStringPreference(String preference, String default_text, int lines)
	{
		setStringPreference(preference, default_text, null, 0);
		((EditText) focusable).setLines(lines);
		return this;
	}

	public SupportListItemView setStringPreference(String preference, int force_input_type)
	{
		return setStringPreference(preference, null, null, force_input_type);
	}

	/**
	 * Password input type plus the transformation method masks the typed characters.
	 */
	public SupportListItemView setStringPreferenceHidden(String preference)
	{
		setStringPreference(preference, null, null, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		((EditText) focusable).setTransformationMethod(PasswordTransformationMethod.getInstance());
		return this;
	}

	/**
	 * Needs a text field already on the row; single-line mode makes Enter fire the editor action
	 * instead of adding a new line.
	 */
	public SupportListItemView setEditorAction(final Runnable action)
	{
		getFocusableEditText().setSingleLine(true);
		getFocusableEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener()
				{
					@Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
					{
						if (action != null)
							postDelayed(action, 250);

						// Returning false lets the default handling of the editor action run as
						// well.
						return false;
					}
				});
		return this;
	}

	/**
	 * Shows a color swatch as the right icon for a stored color. When no string is stored under
	 * the key, the colorize icon is shown instead.
	 */
	public SupportListItemView setRightIconColor(String preference)
	{
		if (SupportApplication.getString(preference, "").length() > 0)
		{
			int value = SupportApplication.getInt(preference, SupportColors.get("grey"));

			// A swatch the same color as the row would vanish, so it gets a 0.12 inch ring 31
			// steps darker on light colors or lighter on dark ones, behind a 0.10 inch disc of the
			// color.
			if (value == bg)
			{
				if (SupportColors.isLight(value))
				{
					setRightIcon(
							SupportDrawable.fromBitmap(
									SupportBitmap.merge(
											SupportBitmap.fromCircle(SupportMath.inches(0.12f), SupportColors.subtract(value, 31)),
											SupportBitmap.fromCircle(SupportMath.inches(0.10f), value))));
				}

				else
				{
					setRightIcon(
							SupportDrawable.fromBitmap(
									SupportBitmap.merge(
											SupportBitmap.fromCircle(SupportMath.inches(0.12f), SupportColors.add(value, 31)),
											SupportBitmap.fromCircle(SupportMath.inches(0.10f), value))));
				}
			}

			else
			{
				setRightIcon(SupportDrawable.fromBitmap(SupportBitmap.fromCircle(SupportMath.inches(0.12f), value)));
			}
		}

		else setRightIcon(R.drawable.ic_colorize);

		return this;
	}

	/**
	 * A tap opens a menu of named colors and a long press opens an HSV editor; either one stores
	 * the result under the preference key and refreshes the swatch.
	 */
	public SupportListItemView setColorPreference(final String preference)
	{
		setRightIconColor(preference);

		setAction(
				new Runnable()
				{
					// Assigned only after showAsMenu returns; the row actions that dismiss it run
					// later, on a click.
					Dialog dialog;
					@Override public void run()
					{
						SupportListView menu = new SupportListView(context);

						for (final Map.Entry<String, Integer> color : SupportColors.get().entrySet())
						{
							// setRightIconColor reads its color from a key, so each named color is
							// stored under the scratch key "_c" just before its row is built,
							// giving each row its own swatch.
							SupportApplication.setInt("_c", color.getValue());

							menu.add(
									new SupportListItemView(context)
											.setTitle(color.getKey())
											.setRightIcon(R.drawable.ic_brightness_1)
											.setRightIconColor("_c")
											.setAction(
													new Runnable()
													{
														@Override public void run()
														{
															SupportApplication.setInt(preference, color.getValue());
															setRightIconColor(preference);

															dialog.dismiss();
														}
													}));
						}

						dialog = menu.showAsMenu();
					}
				});

		setAlternateAction(
				new Runnable()
				{
					Dialog dialog;
					@Override public void run()
					{
						SupportListView menu = new SupportListView(context);

						float[] hsv = new float[3];
						// Starts the editor from the stored color, or grey when there is none.
						Color.colorToHSV(SupportApplication.getInt(preference, SupportColors.get("grey")), hsv);

						// Hue is stored as a fraction like saturation and value, e.g. 180 degrees
						// is stored as 0.5, and on_change multiplies it back by 360.
						SupportApplication.setFloat("_h", hsv[0] / 360F);
						SupportApplication.setFloat("_s", hsv[1] * 1F);
						SupportApplication.setFloat("_v", hsv[2] * 1F);

						final SupportListItemView item = new SupportListItemView(getContext());
						item.setTitle("Color");
						item.setRightIconColor(preference);
						menu.add(item);

						// Shared by all three sliders: it rebuilds "_c" from the three fractions
						// and updates the preview swatch on the first row.
						Runnable on_change =
								new Runnable()
								{
									@Override public void run()
									{
										SupportApplication.setInt("_c",
												Color.HSVToColor(
														new float[]
																{
																		SupportApplication.getFloat("_h", 0F) * 360F,
																		SupportApplication.getFloat("_s", 0.5F),
																		SupportApplication.getFloat("_v", 0.5F)
																}));

										item.setRightIconColor("_c");
									}
								};

						menu.add(
								new SupportListItemView(getContext())
										.setLeftIcon(R.drawable.ic_palette)
										.setTitle("Hue")
										.setSliderPreference("_h", on_change));

						menu.add(
								new SupportListItemView(getContext())
										.setLeftIcon(R.drawable.ic_gradient)
										.setTitle("Saturation")
										.setSliderPreference("_s", on_change));

						menu.add(
								new SupportListItemView(getContext())
										.setLeftIcon(R.drawable.ic_gradient)
										.setTitle("Value")
										.setSliderPreference("_v", on_change));

						menu.add(
								new SupportListItemView(getContext())
										.addChoice("Close", new Runnable() {
											@Override public void run()
											{
												dialog.dismiss();
											}
										})
										.addChoice("Use", SupportTheme.get(context).getAccent(), new Runnable() {
											@Override public void run()
											{
												// Only "Use" copies the preview color into the real
												// preference; "Close" leaves it unchanged.
												SupportApplication.setInt(preference, SupportApplication.getInt("_c", SupportColors.get("grey")));
												setRightIconColor(preference);

												dialog.dismiss();
											}
										}));

						dialog = menu.showAsMenu();
					}
				});

		return this;
	}

	/**
	 * SupportSlider is given the preference key and the callback; the row only adds it to the
	 * center column.
	 */
	public SupportListItemView setSliderPreference(String preference, Runnable on_change)
	{
		SupportSlider slider =
				new SupportSlider(getContext(), preference, on_change);

		center_layout.addView(slider);

		return this;
	}

	/**
	 * Each call appends a one-pixel separator 31 steps darker than bg and then a tappable icon, so
	 * several actions form a row of cells.
	 */
	public SupportListItemView addRightAction(int resource, final Runnable action)
	{
		ImageView action_image =
				new ImageView(getContext());

		action_image.setImageBitmap(
				SupportBitmap.tint(SupportBitmap.fromResource(resource, 0.2f), fg));

		action_image.setPadding(
				SupportMath.inches(0.0625f),
				0,
				SupportMath.inches(0.0625f),
				0);
		action_image.setOnClickListener(
				new OnClickListener()
				{
					@Override public void onClick(View view)
					{
						// Runs at once, unlike row actions, which wait 250 ms.
						if (action != null)
							action.run();
					}
				});

		LinearLayout separator =
				new LinearLayout(getContext());
		separator.setMinimumWidth(1);
		separator.setBackgroundColor(SupportColors.subtract(bg, 31));
		separator.setLayoutParams(
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		right_layout.addView(separator);
		right_layout.addView(action_image);

		return this;
	}

	/**
	 * Adds a flat button to the center column; color 0 uses fg for the text.
	 */
	public SupportListItemView addChoice(String text, final int color, final Runnable action)
	{
		final int deeper_shade;
		final int rest_shade;
		final TextView button;

		button = new TextView(context);

		// Shades move away from bg: darker on light rows, lighter on dark rows, by 15 at rest and
		// by 31 plus another 15, so 46, while pressed.
		if (SupportColors.isLight(bg))
		{
			rest_shade = SupportColors.subtract(bg, 15);
			deeper_shade = SupportColors.subtract(bg, 31);
		}

		else
		{
			rest_shade = SupportColors.add(bg, 15);
			deeper_shade = SupportColors.add(bg, 31);
		}

		button.setText(text.toUpperCase());
		button.setTextColor(color == 0 ? fg : color);
		button.setBackgroundColor(rest_shade);
		button.setTextSize(12f);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setMinimumWidth(SupportMath.inches(0.67f));
		button.setPadding(
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f));

		button.setOnClickListener(
			new View.OnClickListener() {
				@Override public void onClick(View view)
				{
					if (action != null)
						postDelayed(action, 250);
					}
			});

		button.setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override public boolean onTouch(View view, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							button.setBackgroundColor(SupportColors.isLight(bg) ? SupportColors.subtract(deeper_shade, 15) : SupportColors.add(deeper_shade, 15));
							break;

						default:
							button.setBackgroundColor(rest_shade);
							break;
					}

					// Returning false lets the click still reach the click listener after the
					// shade changes.
					return false;
				}
			});

		// The first choice turns an empty center column into a right-aligned horizontal row; later
		// choices get a 0.0625 inch spacer first. If the column already holds other views, its
		// orientation stays as it was.
		if (center_layout.getChildCount() < 1)
		{
			center_layout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			center_layout.setOrientation(LinearLayout.HORIZONTAL);
		}

		else
		{
			center_layout.addView(new SupportSpacerView(context, SupportMath.inches(0.0625f), 0));
		}

		center_layout.addView(button);

		return this;
	}
	public SupportListItemView addChoice(String text, final Runnable action)
	{
		return addChoice(text, 0, action);
	}

	/**
	 * The wrapper is what lets the view be centered or placed by gravity inside the column.
	 */
	public SupportListItemView addToCenterView(View view, int gravity)
	{
		LinearLayout wrapper = new LinearLayout(context);

		wrapper.setGravity(gravity);
		wrapper.addView(view);

		center_layout.addView(wrapper);

		return this;
	}

	public SupportListItemView addToCenterView(View view)
	{
		return addToCenterView(view, Gravity.CENTER);
	}

	/**
	 * Adds empty vertical space of the given height in inches.
	 */
	public SupportListItemView addToCenterView(float height)
	{
		LinearLayout spacer = new LinearLayout(context);

		spacer.setMinimumHeight(
			SupportMath.inches(height));

		return addToCenterView(spacer, Gravity.CENTER);
	}



	/**
	 * True only when a click listener is attached and a runnable is stored.
	 */
	public boolean hasAction()
	{
		return content_layout.hasOnClickListeners() &&
			action_runnable != null;
	}

	public Runnable getAction()
	{
		return action_runnable;
	}

	/**
	 * Null clears the click and touch listeners and makes the row non-clickable.
	 */
	public SupportListItemView setAction(final Runnable action)
	{
		if (action == null)
		{
			this.action_runnable = null;
			this.content_layout.setClickable(false);
			this.content_layout.setOnClickListener(null);
			this.content_layout.setOnTouchListener(null);
		}

		else
		{
			this.content_layout.setClickable(true);

			this.content_layout.setOnClickListener(
				new View.OnClickListener() {
					@Override public void onClick(View view)
					{
						// The 250 ms delay lets the pressed shade be seen before the action runs.
						if (action != null)
							postDelayed(action, 250);
					}
				});

			this.content_layout.setOnTouchListener(
				new View.OnTouchListener()
				{
					// The whole row darkens while pressed or dragged and goes back to bg on any
					// other event, such as up or cancel.
					@Override public boolean onTouch(View view, MotionEvent event)
					{
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
								setBackgroundColor(SupportColors.subtract(bg));
								break;

							default:
								setBackgroundColor(bg);
								break;
						}

						// Returning false keeps the click delivered after the touch handling.
						return false;
					}
				});

			this.action_runnable = action;
		}

		return this;
	}

	/**
	 * Does nothing when no action is set; otherwise the action is joined with add, and a new
	 * listener reads the field at click time, so later joins take effect too.
	 */
	public SupportListItemView addToExistingAction(final Runnable add)
	{
		if (this.action_runnable == null)
			return this;

		this.action_runnable = SupportRunnable.join(
			this.action_runnable, add);

		this.content_layout.setOnClickListener(
			new View.OnClickListener() {
				@Override public void onClick(View view)
				{
					if (action_runnable != null)
						postDelayed(action_runnable, 250);
				}
			});

		return this;
	}



	/**
	 * Tests for a click listener, not a long-click listener, alongside the stored runnable.
	 */
	public boolean hasAlternateAction()
	{
		return this.content_layout.hasOnClickListeners() &&
			alternate_action_runnable != null;
	}

	public Runnable getAlternateAction()
	{
		return alternate_action_runnable;
	}

	/**
	 * Null clears the long-click listener and also sets content_layout non-clickable, which the
	 * primary action relies on.
	 */
	public SupportListItemView setAlternateAction(final Runnable action)
	{
		if (action == null)
		{
			this.alternate_action_runnable = null;
			this.content_layout.setClickable(false);
			this.content_layout.setOnLongClickListener(null);
		}

		else
		{
			this.content_layout.setClickable(true);

			this.content_layout.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override public boolean onLongClick(View view)
					{
						if (action != null)
							postDelayed(action, 250);

						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});

			this.alternate_action_runnable = action;
		}

		return this;
	}

	/**
	 * Same joining rule as addToExistingAction, for the long-press action.
	 */
	public SupportListItemView addToExistingAlternateAction(final Runnable add)
	{
		if (this.alternate_action_runnable == null)
			return this;

		this.alternate_action_runnable = SupportRunnable.join(
			this.alternate_action_runnable, add);

		this.content_layout.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override public boolean onLongClick(View view)
				{
					if (alternate_action_runnable != null)
						postDelayed(alternate_action_runnable, 250);

					return true;
				}
			});

		return this;
	}



	/**
	 * Free-form tags, created on first access so rows without tags allocate nothing.
	 */
	private ArrayList<String> tags;

	public ArrayList<String> getTags()
	{
		if (tags == null)
			tags = new ArrayList<>();
		return tags;
	}

	public SupportListItemView addTag(String tag)
	{
		getTags().add(tag);
		return this;
	}

	public SupportListItemView removeTag(String tag)
	{
		// List.remove drops only one occurrence, so the loop runs until every duplicate is gone.
		while (getTags().contains(tag))
			getTags().remove(tag);
		return this;
	}

	public boolean hasTag(String tag)
	{
		return getTags().contains(tag);
	}



	/**
	 * Insertion-ordered map, created lazily like the tags.
	 */
	private LinkedHashMap<String, String> metadata;

	public LinkedHashMap<String, String> getMetadata()
	{
		if (metadata == null)
			metadata = new LinkedHashMap<>();
		return metadata;
	}

	/**
	 * A missing key gives an empty string; a key stored with a null value still returns null.
	 */
	public String getMetadata(String key)
	{
		if (hasMetadata(key))
			return getMetadata().get(key);
		return "";
	}

	public SupportListItemView putMetadata(String key, String value)
	{
		getMetadata().put(key, value);
		return this;
	}

	public boolean hasMetadata(String key)
	{
		return getMetadata().containsKey(key);
	}



	public JSONObject getAsJSONObject()
	{
		try
		{
			return new JSONObject();
		}

		catch (Exception e)
		{
			return null;
		}
	}



	/**
	 * Returns null when focusable is null or is not an EditText, so callers can test for a text
	 * field.
	 */
	public EditText getFocusableEditText()
	{
		try
		{
			return (EditText) focusable;
		}

		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns null when focusable is null or is not a SupportToggle.
	 */
	public SupportToggle getFocusableSupportToggle()
	{
		try
		{
			return (SupportToggle) focusable;
		}

		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isLabel()
	{
		return is_label;
	}

	/**
	 * A stored 0 is replaced by 0.125 inch, so setPaddingSize(0) returns to the default on the
	 * next read.
	 */
	public int getPaddingSize()
	{
		if (preferred_padding_size == 0)
			setPaddingSize(SupportMath.inches(0.125f));
		return preferred_padding_size;
	}

	/**
	 * Nonzero padding sides of each paddable take the new size and zero sides stay zero, e.g. a
	 * left layout padded (8,8,0,8) becomes (12,12,0,12) for size 12.
	 */
	public SupportListItemView setPaddingSize(int size)
	{
		preferred_padding_size = size;

		for (LinearLayout layout : paddables)
		{

			layout.setPadding(
				layout.getPaddingLeft() > 0 ? preferred_padding_size : 0,
				layout.getPaddingTop() > 0 ? preferred_padding_size : 0,
				layout.getPaddingRight() > 0 ? preferred_padding_size : 0,
				layout.getPaddingBottom() > 0 ? preferred_padding_size : 0
			);
		}

		return this;
	}

	public float getTextScale()
	{
		return preferred_text_size_scale;
	}

	/**
	 * Multiplies each current pixel size, so calls compound: 20 px at 0.75 becomes 15 px, and
	 * another 0.75 gives 11.25 px. The stored scale also applies to text created later.
	 */
	public SupportListItemView setTextScale(float scale)
	{
		preferred_text_size_scale = scale;

		for (TextView v : text_views)
			v.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				v.getTextSize() * scale);

		return this;
	}

	public int getIconSize()
	{
		return SupportMath.inches(0.16f);
	}

	public SupportListItemView setWidth(int size)
	{
		setMinimumWidth(size);
		return this;
	}

	/**
	 * Besides the minimum height, content moves to the bottom so extra height gathers above it.
	 */
	public SupportListItemView setHeight(int size)
	{
		setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		content_layout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		center_layout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		setMinimumHeight(size);
		return this;
	}

	/**
	 * Gives the full-width line above the stripe 1 dp of height in a shade 15 steps from bg.
	 */
	public SupportListItemView showVerticalDivider()
	{
		int col = SupportColors.subtract(bg, 15);
		vertical_divider_layout.setMinimumHeight(SupportMath.dp(1f));
		vertical_divider_layout.setBackgroundColor(col);
		return this;
	}

	/**
	 * Keeps the layout in the tree with zero height, so show can restore it.
	 */
	public SupportListItemView hideVerticalDivider()
	{
		vertical_divider_layout.setMinimumHeight(0);
		vertical_divider_layout.setBackgroundColor(0);
		return this;
	}

	/**
	 * Takes the line out of the tree for good; show no longer brings it back.
	 */
	public SupportListItemView removeVerticalDivider()
	{
		content_layout.removeView(vertical_divider_layout);
		return this;
	}

	/**
	 * Gives the column at the start of the stripe 1 dp of width in the same shade.
	 */
	public SupportListItemView showHorizontalDivider()
	{
		int col = SupportColors.subtract(bg, 15);
		horizontal_divider_layout.setMinimumWidth(SupportMath.dp(1f));
		horizontal_divider_layout.setBackgroundColor(col);
		return this;
	}

	public SupportListItemView hideHorizontalDivider()
	{
		horizontal_divider_layout.setMinimumWidth(0);
		horizontal_divider_layout.setBackgroundColor(0);
		return this;
	}

	public SupportListItemView removeHorizontalDivider()
	{
		stripe_layout.removeView(horizontal_divider_layout);
		return this;
	}



	/**
	 * With animation, GONE is set only when the collapse ends; an already gone row does not
	 * animate again.
	 */
	public SupportListItemView hide(boolean animated)
	{
		if (animated == true)
		{
			Animation animation =
				AnimationUtils.loadAnimation(context, R.anim.accordion_out);

			animation.setAnimationListener(
				new Animation.AnimationListener()
				{
					@Override public void onAnimationStart(Animation animation)
					{
					}

					@Override public void onAnimationEnd(Animation animation)
					{
						setVisibility(GONE);
					}

					@Override public void onAnimationRepeat(Animation animation)
					{
					}
				});

			if (getVisibility() != GONE)
				startAnimation(animation);
		}

		else
		{
			setVisibility(GONE);
		}

		return this;
	}

	public SupportListItemView hide()
	{
		return hide(false);
	}

	/**
	 * Visibility is set before the animation starts, so the expanding row is drawn.
	 */
	public SupportListItemView show(boolean animated)
	{
		if (getVisibility() == VISIBLE)
			return this;

		setVisibility(VISIBLE);

		if (animated == true)
		{
			Animation animation =
				AnimationUtils.loadAnimation(context, R.anim.accordion_in);

			animation.setAnimationListener(
				new Animation.AnimationListener()
				{
					@Override public void onAnimationStart(Animation animation)
					{
					}

					@Override public void onAnimationEnd(Animation animation)
					{
					}

					@Override public void onAnimationRepeat(Animation animation)
					{
					}
				});

			startAnimation(animation);
		}

		return this;
	}

	public SupportListItemView show()
	{
		return show(false);
	}

	/**
	 * Does nothing when should is false. Otherwise content_layout is moved into a RelativeLayout
	 * with a rounded reason badge over its top-left corner, dimmed to 50%, and all its listeners
	 * are removed.
	 */
	public SupportListItemView disableIf(boolean should, String reason, int backdrop)
	{
		if (should)
		{
			removeAllViews();

			GradientDrawable badge_background = new GradientDrawable();
			badge_background.setColor(backdrop);
			// The large radius makes the small badge pill-shaped.
			badge_background.setCornerRadius(125f);

			TextView text_view = new TextView(context);
			text_view.setText(reason);
			text_view.setTextSize(10f);
			text_view.setTextColor(Color.WHITE);
			text_view.setBackgroundDrawable(badge_background);
			text_view.setTypeface(Typeface.DEFAULT_BOLD);
			text_view.setLayoutParams(
				new SupportLayoutParameters(context)
					.addRules(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT)
					.setMargins(
						SupportMath.inches(0.0625f),
						SupportMath.inches(0.0625f),
						SupportMath.inches(0.0625f),
						SupportMath.inches(0.0625f))
					.make());
			text_view.setPadding(
				SupportMath.inches(0.03125f),
				SupportMath.inches(0.015625f),
				SupportMath.inches(0.03125f),
				SupportMath.inches(0.015625f));

			content_layout.setAlpha(0.5f);
			content_layout.setClickable(false);
			content_layout.setOnTouchListener(null);
			content_layout.setOnClickListener(null);
			content_layout.setOnLongClickListener(null);

			// A text field is made non-focusable with input type TYPE_NULL, so it cannot be
			// edited.
			if (getFocusableEditText() != null)
			{
				getFocusableEditText().setFocusable(false);
				getFocusableEditText().setFocusableInTouchMode(false);
				getFocusableEditText().setInputType(InputType.TYPE_NULL);
				getFocusableEditText().setCursorVisible(false);
				getFocusableEditText().setOnTouchListener(null);
				getFocusableEditText().setOnClickListener(null);
				getFocusableEditText().setOnLongClickListener(null);
			}

			if (getFocusableSupportToggle() != null)
			{
				getFocusableSupportToggle().setLocked(true);
			}

			RelativeLayout relative_layout = new RelativeLayout(context);
			relative_layout.addView(content_layout);

			// Without a reason there is no badge, only the dimmed content.
			if (reason != null && reason.length() > 0)
				relative_layout.addView(text_view);

			addView(relative_layout);
		}

		return this;
	}

	/**
	 * The default badge backdrop is red.
	 */
	public SupportListItemView disableIf(boolean should, String reason)
	{
		return disableIf(should, reason, SupportColors.get("red"));
	}

	public SupportListItemView disableIf(boolean should)
	{
		return disableIf(should, null, 0);
	}

	public SupportListItemView hideIf(boolean should)
	{
		if (should)
			setVisibility(GONE);
		return this;
	}

	/**
	 * Turns the row into a compact tile: the top line and bottom area are hidden, the stripe
	 * stacks vertically, and text shrinks to 0.75 scale.
	 */
	public SupportListItemView setAsIcon(int padding)
	{
		vertical_divider_layout.setVisibility(GONE);
		bottom_layout.setVisibility(GONE);
		stripe_layout.setOrientation(LinearLayout.VERTICAL);
		// The 1 px sides mark which sides setPaddingSize will give the new padding: top and bottom
		// for the left icon, and all but the top for the center.
		left_layout.setPadding(0, 1, 0, 1);
		center_layout.setPadding(1, 0, 1, 1);
		setPaddingSize(padding);
		setTextScale(0.75f);

		for (TextView view : text_views)
			view.setGravity(Gravity.CENTER);

		((ViewGroup) center_layout.getParent()).removeView(center_layout);
		((ViewGroup) right_layout.getParent()).removeView(right_layout);
		// Center and right are moved into one horizontal container added under the left icon.
		LinearLayout center_and_right = new LinearLayout(context);
		center_and_right.addView(center_layout);
		center_and_right.addView(right_layout);
		stripe_layout.addView(center_and_right);

		setGravity(Gravity.CENTER);
		setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return this;
	}

	public SupportListItemView setAsIcon()
	{
		return setAsIcon(SupportMath.inches(0.0625f));
	}

	public SupportListItemView setAsSmallIcon()
	{
		return setAsIcon(SupportMath.inches(0.0625f));
	}

	/**
	 * Leaves only the left icon, centered and padded equally on all four sides.
	 */
	public SupportListItemView setAsOnlyIcon()
	{
		content_layout.removeAllViews();
		((ViewGroup) left_layout.getParent()).removeView(left_layout);
		left_layout.setPadding(
			getPaddingSize(),
			getPaddingSize(),
			getPaddingSize(),
			getPaddingSize());
		content_layout.setGravity(Gravity.CENTER);
		content_layout.addView(left_layout);

		return this;
	}



	/**
	 * Empties every part of the row and shows the given list view in its place.
	 */
	public SupportListItemView setAsSupportListView(SupportListView list_view)
	{
		removeAllViews();

		vertical_divider_layout.removeAllViews();
		stripe_layout.removeAllViews();
		left_layout.removeAllViews();
		center_layout.removeAllViews();
		right_layout.removeAllViews();
		bottom_layout.removeAllViews();
		content_layout.removeAllViews();

		addView(list_view);

		return this;
	}

	/**
	 * Each item is turned into a small icon tile and appended to the bottom area.
	 */
	public SupportListItemView setActionsGallery(ArrayList<SupportListItemView> items)
	{
		for (SupportListItemView item : items)
			bottom_layout.addView(item.setAsSmallIcon());
		return this;
	}

	public SupportListItemView setAlignToCenter()
	{
		center_layout.setGravity(Gravity.CENTER);
		return this;
	}

	public SupportListItemView setAlignToRight()
	{
		center_layout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		return this;
	}

	/**
	 * Always reports FOCUSABLE, whatever setFocusable was given.
	 */
	@Override
	public int getFocusable()
	{
		return FOCUSABLE;
	}
}

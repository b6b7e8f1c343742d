package com.dramerex.support.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.SupportApplication;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;

import java.util.ArrayList;

/**
 * A bar of [navigation button][title][action buttons], coloured with the theme accent until
 * setColor is called. Temporary toolbars are laid over it at the same size, the last one on top,
 * until removeAllTemporaryToolbars uncovers it again.
 */
public class SupportToolbar2 extends RelativeLayout
{
	private Context context;
	private int fg;
	private int color;

	private LinearLayout bar;
	private LinearLayout navigation_button;
	private TextView title_view;
	private EditText edit_text;
	private LinearLayout action_layout;

	private ArrayList<SupportToolbar2> temporary_toolbars = new ArrayList<>();

	public SupportToolbar2(Context c)
	{
		super(c);
		context = c;
		fg = SupportTheme.get(c).getForeground();

		bar = new LinearLayout(context);
		{
			bar.setOrientation(LinearLayout.HORIZONTAL);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			// The minimum keeps the full height when the toolbar itself wraps its content; a
			// match_parent height would take all the height a wrapping toolbar is offered.
			bar.setMinimumHeight(SupportMath.inches(0.375f));
			bar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		navigation_button = new LinearLayout(context);
		// A hidden placeholder gives setNavigationButton a view to remove, and holds index 0 so
		// the title stays second.
		navigation_button.setVisibility(GONE);

		title_view = new TextView(context);
		{
			title_view.setTextColor(fg);
			title_view.setTextSize(18);
			title_view.setTypeface(Typeface.DEFAULT_BOLD);
			title_view.setSingleLine(true);
			title_view.setEllipsize(TextUtils.TruncateAt.END);
			title_view.setPadding(SupportMath.inches(0.125f), 0, SupportMath.inches(0.125f), 0);
			// Zero width with weight 1 lets the title take the room the actions leave; a long
			// title is cut with an ellipsis instead of pushing the actions off the bar.
			title_view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		action_layout = new LinearLayout(context);
		{
			action_layout.setOrientation(LinearLayout.HORIZONTAL);
			action_layout.setGravity(Gravity.CENTER_VERTICAL);
			action_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		bar.addView(navigation_button);
		bar.addView(title_view);
		bar.addView(action_layout);
		addView(bar);

		// Called once the bar exists; edit_text is still null here, so only the background is set.
		setColor(SupportTheme.get(c).getAccent());
		setMinimumHeight(SupportMath.inches(0.375f));
		// Fixed to the bar's minimum height; temporary toolbars fill this height through
		// match_parent.
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SupportMath.inches(0.375f)));
	}

	public void setTitle(String title)
	{
		title_view.setText(title == null ? "" : title);
	}

	public void setColor(int color)
	{
		this.color = color;
		setBackgroundColor(color);

		// Keeps the text field in the toolbar's colour after it changes.
		if (edit_text != null)
			edit_text.setBackgroundColor(color);
	}

	/**
	 * The colour given to setColor, or the theme accent when it was never called.
	 */
	public int getBackgroundColor()
	{
		return color;
	}

	/**
	 * A null action leaves the icon as decoration that does nothing when tapped.
	 */
	public void setNavigationButton(int icon, Runnable action)
	{
		// Removing first and inserting at 0 keeps the navigation button ahead of the title.
		bar.removeView(navigation_button);
		navigation_button = makeButton(getWord(icon), icon, action);
		bar.addView(navigation_button, 0);
	}

	/**
	 * The label is shown under the icon, and removeAction finds the button by it.
	 */
	public void addAction(String label, int icon, Runnable action)
	{
		action_layout.addView(makeButton(label, icon, action));
	}

	public void removeAction(String label)
	{
		// Walks backwards so a removal doesn't shift the next child out of reach; every button
		// with the label goes, not just the first.
		for (int i = action_layout.getChildCount() - 1; i >= 0; i--)
		{
			CharSequence description = action_layout.getChildAt(i).getContentDescription();
			if (description != null && description.toString().equals(label))
				action_layout.removeViewAt(i);
		}
	}

	public void removeAllActions()
	{
		action_layout.removeAllViews();
	}

	/**
	 * Replaces the title with a text field bound to preference: a non-null default_value
	 * overwrites the stored text, every edit is saved, and the keyboard's ime_action button runs
	 * on_submit. request_focus raises the keyboard at once; single_line keeps the enter key for
	 * submitting.
	 */
	public void setStringPreference(String title, final String preference, String default_value, final Runnable on_submit, boolean request_focus, boolean single_line, final int ime_action)
	{
		// Stored before the field reads the preference below, so the field shows the default.
		if (default_value != null)
			SupportApplication.setString(preference, default_value);

		// Only one text field is in the bar at a time.
		if (edit_text != null)
			bar.removeView(edit_text);

		edit_text = new EditText(context);
		{
			edit_text.setHint(title);
			edit_text.setHintTextColor(SupportColors.translucent(fg));
			edit_text.setTextColor(fg);
			edit_text.setBackgroundColor(color);
			edit_text.setSingleLine(single_line);
			edit_text.setImeOptions(ime_action);
			edit_text.setText(SupportApplication.getString(preference, ""));
			// Puts the cursor after the stored text.
			edit_text.setSelection(edit_text.getText().length());
			edit_text.setPadding(SupportMath.inches(0.125f), 0, SupportMath.inches(0.125f), 0);
			edit_text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			edit_text.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					SupportApplication.setString(preference, s.toString());
				}
			});
			edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView view, int action_id, KeyEvent event)
				{
					// A hardware enter key arrives as an event with no action id.
					if (action_id == ime_action || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
					{
						if (on_submit != null)
							on_submit.run();
						// True marks the action as handled, so the framework's own handling of it
						// is skipped.
						return true;
					}
					return false;
				}
			});
		}

		// The title is hidden, not removed, so the field takes its place just after it, between
		// the navigation button and the actions.
		title_view.setVisibility(GONE);
		bar.addView(edit_text, bar.indexOfChild(title_view) + 1);

		if (request_focus)
		{
			edit_text.requestFocus();
			// Posted so the keyboard is asked for after the field is attached and focused; asked
			// at once, the request can be ignored.
			edit_text.post(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (manager != null)
						manager.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
	}

	/**
	 * Removes any temporary toolbars first, so toolbar is the only one shown.
	 */
	public void setTemporaryToolbar(SupportToolbar2 toolbar)
	{
		removeAllTemporaryToolbars();
		addTemporaryToolbar(toolbar);
	}

	/**
	 * Lays toolbar over the ones already shown. It takes the touches on its whole area, so the
	 * buttons underneath cannot be tapped through it.
	 */
	public void addTemporaryToolbar(SupportToolbar2 toolbar)
	{
		// A view can have only one parent; adding it while it still has one throws
		// IllegalStateException.
		if (toolbar.getParent() instanceof ViewGroup)
			((ViewGroup) toolbar.getParent()).removeView(toolbar);

		toolbar.setClickable(true);
		// Filling the toolbar and added last, it is drawn over the bar and over earlier temporary
		// toolbars.
		toolbar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(toolbar);
		temporary_toolbars.add(toolbar);
	}

	public void removeAllTemporaryToolbars()
	{
		// Only toolbars added as temporary are removed; the bar stays.
		for (SupportToolbar2 toolbar : temporary_toolbars)
			removeView(toolbar);
		temporary_toolbars.clear();
	}

	/**
	 * An icon above a small upper-case word, both in the foreground colour.
	 */
	private LinearLayout makeButton(String label, int icon, final Runnable action)
	{
		LinearLayout button = new LinearLayout(context);
		{
			button.setOrientation(LinearLayout.VERTICAL);
			button.setGravity(Gravity.CENTER);
			// The label is kept as the content description; removeAction matches on it exactly.
			button.setContentDescription(label);
			button.setPadding(SupportMath.inches(0.0625f), 0, SupportMath.inches(0.0625f), 0);
			button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			ImageView image = new ImageView(context);
			image.setImageDrawable(SupportDrawable.tint(SupportDrawable.fromResourceSmall(icon), fg));
			button.addView(image);

			TextView word = new TextView(context);
			word.setText(label == null ? "" : label.toUpperCase());
			word.setTextColor(fg);
			word.setTextSize(8);
			word.setTypeface(Typeface.DEFAULT_BOLD);
			word.setGravity(Gravity.CENTER);
			button.addView(word);

			// With no action the button stays unclickable, and its taps go to the views beneath.
			if (action != null)
			{
				button.setClickable(true);
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						action.run();
					}
				});
			}
		}
		return button;
	}

	/**
	 * The navigation button has no label, so its word comes from the icon's name: ic_arrow_back
	 * gives "arrow back".
	 */
	private String getWord(int icon)
	{
		try
		{
			// The anchored pattern strips ic_ only at the start, and every underscore becomes a
			// space.
			return context.getResources().getResourceEntryName(icon).replaceFirst("^ic_", "").replace('_', ' ');
		}
		catch (Resources.NotFoundException e)
		{
			// An icon id with no resource, such as 0, gives the button an empty word.
			return "";
		}
	}
}

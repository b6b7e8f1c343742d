package com.dramerex.support.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dramerex.support.R;
import com.dramerex.support.SupportApplication;
import com.dramerex.support.utilities.SupportDevice;
import com.dramerex.support.utilities.SupportInput;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.dramerex.support.views.SupportMaterialView2;
import com.dramerex.support.views.SupportToolbar2;

import java.util.HashMap;

/**
 * Screen frame built in code: the toolbar on top, a drawer whose main area is the material layout
 * (content fragment, loading message, floating buttons) and whose side holds the menu fragment,
 * and a strip of bottom views. Subclasses set it up in the no-argument onCreate(). Fragments call
 * many of these methods from background threads, so every method that touches views runs its
 * work on the UI thread.
 */
public class SupportActivity extends Activity
{
	protected SupportToolbar2 toolbar;

	private DrawerLayout drawer_layout;
	private SupportMaterialView2 material_layout;
	private FrameLayout content_layout;
	private FrameLayout menu_layout;
	private LinearLayout bottom_layout;

	private LinearLayout loading_layout;
	private TextView loading_text;

	/**
	 * back_action runs on a back press. menu_closed_back_action is the one to bring back when the
	 * drawer closes.
	 */
	private Runnable back_action, menu_closed_back_action;
	/**
	 * The intent's extras, filled on the first getData() call and shared afterwards.
	 */
	private Bundle data;

	/**
	 * Callbacks per request code. Each entry is removed when its result arrives, so each runs at
	 * most once.
	 */
	private HashMap<Integer, Runnable[]> permission_actions = new HashMap<>();
	/**
	 * Incremented before each request, so codes start at 1 and never repeat within this activity.
	 */
	private int permission_request_code;

	/**
	 * Builds the layout with getContext(), so a subclass's theme applies to the frame, and then
	 * calls the no-argument onCreate() once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Context context = getContext();
		SupportTheme theme = SupportTheme.get(context);

		toolbar = new SupportToolbar2(context);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		content_layout = new FrameLayout(context);
		// replace() takes a container id, so the content area needs a fixed id. The same holds for
		// the menu below.
		content_layout.setId(R.id.support_activity_content);
		content_layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		material_layout = new SupportMaterialView2(context);
		// The content goes below the floating button strip, so the buttons stay on top of it.
		material_layout.addView(content_layout, 0);
		material_layout.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Drawer width examples: a screen 2.5 inches wide gives 1.75 inches, and one 6 inches wide
		// gives the 4-inch cap.
		menu_layout = new FrameLayout(context);
		menu_layout.setId(R.id.support_activity_menu);
		menu_layout.setBackgroundColor(theme.getBackground());
		// The drawer leaves three quarters of an inch of the screen uncovered, and is never wider
		// than four inches.
		menu_layout.setLayoutParams(new DrawerLayout.LayoutParams(Math.min(SupportDevice.screenWidth() - SupportMath.inches(0.75f), SupportMath.inches(4f)), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

		drawer_layout = new DrawerLayout(context);
		// The content view must be DrawerLayout's first child. The child with START gravity
		// becomes the drawer.
		drawer_layout.addView(material_layout);
		drawer_layout.addView(menu_layout);
		// Height 0 with weight 1, so the drawer takes whatever space the toolbar and the bottom
		// strip leave.
		drawer_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// A back action that a menu panel sets ends when the menu closes: the one from before the
		// menu opened comes back.
		drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
		{
			// The last slide offset. 0 means the drawer was fully closed before this slide began.
			float shown;

			@Override
			public void onDrawerSlide(View drawer, float offset)
			{
				// Saved only on the first step out of closed, so a back action set while the menu
				// is open does not replace it.
				if (shown == 0)
					menu_closed_back_action = back_action;

				shown = offset;
			}

			@Override
			public void onDrawerClosed(View drawer)
			{
				back_action = menu_closed_back_action;
			}
		});

		bottom_layout = new LinearLayout(context);
		bottom_layout.setOrientation(LinearLayout.VERTICAL);
		bottom_layout.setBackgroundColor(theme.getBackground());
		// Hidden until addBottomView, so an empty strip takes no space.
		bottom_layout.setVisibility(View.GONE);
		bottom_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(theme.getBackground());
		root.addView(toolbar);
		root.addView(drawer_layout);
		root.addView(bottom_layout);

		setContentView(root);

		onCreate();
	}

	/**
	 * Hook for subclasses, run at the end of onCreate(Bundle) once the frame exists.
	 */
	public void onCreate()
	{

	}

	/**
	 * Subclasses return a themed wrapper of this context.
	 */
	public Context getContext()
	{
		return this;
	}

	/**
	 * Records where the screen was last touched, so menus and dialogs open near that point.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Both down and up are recorded, so the stored point is where the finger last lifted, in
		// screen coordinates.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
		{
			SupportInput.setLastTouchX((int) event.getRawX());
			SupportInput.setLastTouchY((int) event.getRawY());
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * An open menu is closed first. Otherwise the back action runs if one is set (it stays set
	 * until setBackAction(null), or, when a menu panel set it, until the menu closes), and only
	 * then does the back stack pop or the screen close.
	 */
	@Override
	public void onBackPressed()
	{
		if (isMenuOpen())
		{
			// This press only closes the menu. A back action runs on a later press.
			closeMenu();
		}

		else
		if (back_action != null)
		{
			back_action.run();
		}

		else
		{
			super.onBackPressed();
		}
	}

	public void setBackAction(Runnable action)
	{
		back_action = action;

		// A cleared back action stays cleared when the menu closes.
		if (action == null)
			menu_closed_back_action = null;
	}

	/* Toolbar */

	public SupportToolbar2 getToolbar()
	{
		return toolbar;
	}

	public void setTitle(final String title)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null title shows as empty.
				toolbar.setTitle(title == null ? "" : title);
			}
		});
	}

	public void setToolbarColor(final int color)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.setColor(color);
			}
		});
	}

	public void setToolbarElevation(final float inches)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.setElevation(SupportMath.inches(inches));
			}
		});
	}

	public void setNavigationButton(final int icon, final Runnable action)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.setNavigationButton(icon, action);
			}
		});
	}

	public void setNavigationButtonAsBack()
	{
		// Goes through onBackPressed, so an open menu or a back action is handled before the
		// screen closes.
		setNavigationButton(R.drawable.ic_arrow_back, new Runnable()
		{
			@Override
			public void run()
			{
				onBackPressed();
			}
		});
	}

	public void setNavigationButtonAsClose()
	{
		setNavigationButton(R.drawable.ic_close, new Runnable()
		{
			@Override
			public void run()
			{
				onBackPressed();
			}
		});
	}

	public void addAction(final String label, final int icon, final Runnable action)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.addAction(label, icon, action);
			}
		});
	}

	public void removeAction(final String label)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.removeAction(label);
			}
		});
	}

	public void removeAllActions()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toolbar.removeAllActions();
			}
		});
	}

	/* Content and menu */

	public SupportMaterialView2 getMaterialLayout()
	{
		return material_layout;
	}

	public Fragment setContentFragment(Fragment fragment)
	{
		return setContentFragment(fragment, false);
	}

	/**
	 * Shows the fragment in the content area and returns it.
	 */
	public Fragment setContentFragment(final Fragment fragment, final boolean add_to_back_stack)
	{
		// When called off the UI thread, the transaction runs later. The fragment is returned at
		// once, before it is attached.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Arguments are given before the transaction, so the fragment has them when it is
				// created.
				giveData(fragment);

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// replace removes whichever fragment was in the content area.
				transaction.replace(content_layout.getId(), fragment);

				if (add_to_back_stack)
				{
					transaction.addToBackStack(null);
				}

				// The content often changes from onPostExecute, when the activity may already be
				// stopped.
				transaction.commitAllowingStateLoss();
			}
		});

		return fragment;
	}

	/**
	 * Replaces the drawer's fragment without opening the drawer.
	 */
	public void setMenuFragment(final Fragment fragment)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				giveData(fragment);

				getFragmentManager().beginTransaction()
					.replace(menu_layout.getId(), fragment)
					.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * A fragment given no data of its own reads this activity's data as its arguments.
	 */
	private void giveData(Fragment fragment)
	{
		if (fragment.getArguments() == null)
		{
			fragment.setArguments(getData());
		}
	}

	public void openMenu()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				drawer_layout.openDrawer(menu_layout);
			}
		});
	}

	public void closeMenu()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				drawer_layout.closeDrawer(menu_layout);
			}
		});
	}

	public boolean isMenuOpen()
	{
		// Reads view state directly, without runOnUiThread, so call it from the UI thread.
		return drawer_layout.isDrawerOpen(menu_layout);
	}

	public void setDrawerElevation(final float inches)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				drawer_layout.setDrawerElevation(SupportMath.inches(inches));
			}
		});
	}

	/* Bottom views */

	public void addBottomView(final View view)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Views stack top to bottom in call order. The first call makes the strip visible.
				bottom_layout.addView(view);
				bottom_layout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void removeBottomViews()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bottom_layout.removeAllViews();
				bottom_layout.setVisibility(View.GONE);
			}
		});
	}

	public void setBottomViewElevation(final float inches)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bottom_layout.setElevation(SupportMath.inches(inches));
			}
		});
	}

	/* Loading message */

	/**
	 * Shows a small spinning pill with the message over the top of the content, which stays
	 * usable below it. A later call replaces the text.
	 */
	public void setLoadingMessage(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Built only once. Later calls reuse the same views and only change the text.
				if (loading_layout == null)
				{
					Context context = getContext();
					SupportTheme theme = SupportTheme.get(context);

					SupportLoadingView2 spinner = new SupportLoadingView2(context, R.drawable.ic_settings, theme.getForeground());
					spinner.setLayoutParams(new LinearLayout.LayoutParams(SupportMath.inches(0.1875f), SupportMath.inches(0.1875f)));

					loading_text = new TextView(context);
					loading_text.setTextSize(12);
					loading_text.setTextColor(theme.getForeground());
					loading_text.setTypeface(Typeface.DEFAULT_BOLD);
					loading_text.setPadding(SupportMath.inches(0.0625f), 0, 0, 0);

					GradientDrawable background = new GradientDrawable();
					background.setColor(theme.getBackground());
					background.setCornerRadius(SupportMath.inches(0.25f));

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.topMargin = SupportMath.inches(0.125f);

					loading_layout = new LinearLayout(context);
					loading_layout.setOrientation(LinearLayout.HORIZONTAL);
					loading_layout.setGravity(Gravity.CENTER_VERTICAL);
					loading_layout.setBackgroundDrawable(background);
					loading_layout.setElevation(SupportMath.inches(0.0625f));
					loading_layout.setPadding(SupportMath.inches(0.125f), SupportMath.inches(0.0625f), SupportMath.inches(0.125f), SupportMath.inches(0.0625f));
					loading_layout.addView(spinner);
					loading_layout.addView(loading_text);
					loading_layout.setLayoutParams(params);
				}

				loading_text.setText(message);

				// Added only when not already shown, so repeated calls never add it twice.
				// bringToFront keeps it above views added later.
				if (loading_layout.getParent() == null)
				{
					material_layout.addView(loading_layout);
				}

				loading_layout.bringToFront();
			}
		});
	}

	public void removeLoadingMessage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The views are kept for reuse after removal. With no message shown, this does
				// nothing.
				if (loading_layout != null && loading_layout.getParent() != null)
				{
					material_layout.removeView(loading_layout);
				}
			}
		});
	}

	/* Dialogs */

	public void showDialog(String message)
	{
		// Icon 0 means no icon, and a null title means no title bar.
		showDialog(0, null, message, null, null, null, null, false, false);
	}

	/**
	 * The single Close button runs on_close.
	 */
	public void showDialog(String message, Runnable on_close)
	{
		showDialog(0, null, message, null, null, null, on_close, false, false);
	}

	public void showRetryDialog(String message, Runnable retry)
	{
		showRetryDialog(message, retry, false);
	}

	public void showRetryDialog(String message, Runnable retry, boolean force)
	{
		showDialog(R.drawable.ic_error, "Error", message, "Cancel", null, "Retry", retry, false, force);
	}

	/**
	 * The same dialog as HailRecon.showDialog, built on this activity. The second button is drawn
	 * in the accent colour, and is "Close" when it has no label. Each button runs its action and
	 * then dismisses the dialog. With allow_input the message becomes the label of a text field
	 * bound to the "_input" preference. A forced dialog cannot be cancelled.
	 */
	public void showDialog(final int icon, final String title, final String message, final String first_answer, final Runnable first_action, final String second_answer, final Runnable second_action, final boolean allow_input, final boolean force)
	{
		runOnUiThread(new Runnable()
		{
			// A field, so the button actions built before the dialog exists can dismiss it. It is
			// set before any button can be tapped.
			Dialog dialog;

			@Override
			public void run()
			{
				Context context = getContext();

				// Menus open at the last touch point, so it is moved to the screen centre first to
				// centre the dialog.
				SupportInput.setLastTouchX(SupportDevice.screenWidth() / 2);
				SupportInput.setLastTouchY(SupportDevice.screenHeight() / 2);

				SupportListView list = new SupportListView(context);

				if (title != null && title.length() > 0)
				{
					SupportToolbar2 title_toolbar = new SupportToolbar2(context);
					title_toolbar.setTitle(title);

					if (icon != 0)
					{
						title_toolbar.setNavigationButton(icon, null);
					}

					list.addOther(title_toolbar);
				}

				if (allow_input)
				{
					// Cleared first so the field starts empty, and getString("_input") returns
					// only what was typed.
					SupportApplication.setString("_input", "");
					list.add(new SupportListItemView(context).setStringPreference("_input").setSubtitle(message).setWidth(SupportMath.inches(2)));
				}

				else
				{
					list.add(new SupportListItemView(context).setSubtitle(message, 16).setWidth(SupportMath.inches(2)));
				}

				SupportListItemView buttons = new SupportListItemView(context);
				buttons.removeVerticalDivider();

				if (first_answer != null && first_answer.length() > 0)
				{
					buttons.addChoice(first_answer, new Runnable()
					{
						@Override
						public void run()
						{
							if (first_action != null)
							{
								first_action.run();
							}

							dialog.dismiss();
						}
					});
				}

				// The second button always exists, so even a forced dialog can be closed.
				buttons.addChoice(second_answer != null && second_answer.length() > 0 ? second_answer : "Close", SupportTheme.get(context).getAccent(), new Runnable()
				{
					@Override
					public void run()
					{
						if (second_action != null)
						{
							second_action.run();
						}

						dialog.dismiss();
					}
				});

				list.add(buttons);

				dialog = list.showAsMenu(!force);

				// Without a first button, its action runs when the dialog goes away.
				if ((first_answer == null || first_answer.length() <= 0) && first_action != null)
				{
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							first_action.run();
						}
					});
				}
			}
		});
	}

	public void showToast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SupportActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/* Window */

	public void setResizeOnKeyboardShown(boolean resize)
	{
		// ADJUST_RESIZE shrinks the layout above the keyboard, and ADJUST_PAN slides the window
		// instead. This applies to this window only.
		getWindow().setSoftInputMode(resize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/* Data */

	/**
	 * The intent's extras, read once: every call returns the same Bundle, so what one fragment
	 * puts in it the others see. Never null.
	 */
	public Bundle getData()
	{
		if (data == null)
		{
			data = getIntent() == null ? null : getIntent().getExtras();

			if (data == null)
			{
				data = new Bundle();
			}
		}

		return data;
	}

	public void finishWithResult(Bundle result)
	{
		setResult(RESULT_OK, new Intent().putExtras(result));
		finish();
	}

	/* Permissions */

	/**
	 * granted runs at once when every permission is already held. Otherwise the user is asked,
	 * and granted or denied runs with the answer.
	 */
	public void requestPermissions(String[] permissions, Runnable granted, Runnable denied)
	{
		boolean all_granted = true;

		for (String permission : permissions)
		{
			// One missing permission is enough to ask for the whole list, including those already
			// held.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				all_granted = false;
			}
		}

		if (all_granted)
		{
			if (granted != null)
			{
				granted.run();
			}

			return;
		}

		permission_request_code++;
		permission_actions.put(permission_request_code, new Runnable[] { granted, denied });

		requestPermissions(permissions, permission_request_code);
	}

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] results)
	{
		super.onRequestPermissionsResult(request_code, permissions, results);

		// Removing the entry means a repeated or unknown request code runs nothing.
		Runnable[] actions = permission_actions.remove(request_code);

		if (actions == null)
		{
			return;
		}

		// An empty results array counts as denied.
		boolean all_granted = results.length > 0;

		for (int result : results)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				all_granted = false;
			}
		}

		// The first entry is the granted action and the second the denied one. Either may be null.
		Runnable action = all_granted ? actions[0] : actions[1];

		if (action != null)
		{
			action.run();
		}
	}
}

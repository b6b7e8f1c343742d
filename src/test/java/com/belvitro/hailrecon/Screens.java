package com.belvitro.hailrecon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The screen tests' hands and eyes: views found by their text, taps, typing, and waits on the app's background work. */
public final class Screens
{
	/** Pool threads still busy with earlier tests' work when this test began. */
	private static int busy_before;

	/**
	 * The pool is shared by every test in the process; settle counts only threads above this
	 * number as this test's work.
	 */
	public static void noteBusyThreads()
		{ busy_before = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount(); }

	/** The activity's window, once the app's background work has settled. */
	public static View settle(Activity activity) throws Exception
	{
		settle();
		return activity.getWindow().getDecorView();
	}

	/** Runs the main looper until the AsyncTask pool has been idle twice in a row. */
	public static void settle() throws Exception
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

		// Each round advances the looper half a second and sleeps 50 ms; after 100 rounds it
		// returns without failing, so callers check the screen themselves.
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

			// Checked twice because results delivered on the looper can start new background work
			// after the pool first looks idle.
			if (pool.getActiveCount() <= busy_before && pool.getQueue().isEmpty())
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

				if (pool.getActiveCount() <= busy_before && pool.getQueue().isEmpty())
					break;
			}

			// Looper time is simulated, but pool threads need real time to finish.
			Thread.sleep(50);
		}
	}

	/** Runs the loopers until the text shows (a screen's threads may be queued behind others). */
	public static View waitFor(View root, String text) throws Exception
	{
		waitFor(() -> find(root, text) != null);
		return find(root, text);
	}

	public static void waitFor(BooleanSupplier condition)
	{
		// Twenty seconds of real time; each pause advances the looper 50 ms and sleeps 20 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
			if (condition.getAsBoolean())
				return;

		fail("timed out");
	}

	public static void pause()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try { Thread.sleep(20); }
		catch (InterruptedException e) { }
	}

	/** Taps the view showing the text, or the nearest parent that answers taps. */
	public static void tap(View root, String text)
	{
		View view = find(root, text);
		assertNotNull(text, view);

		while (!view.hasOnClickListeners())
			view = (View) view.getParent();

		view.performClick();
		// A row runs its action a quarter of a second after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The first view of the class, or showing the text (any case; "text*" for a start). */
	public static View find(View view, Object wanted)
	{
		// wanted must be a Class or a String. A trailing * makes a prefix match that, unlike the
		// whole-text match, is case-sensitive: "Sign*" finds "Sign in" but not "sign in". replace
		// removes every *, not only the last.
		if (wanted instanceof Class ? ((Class<?>) wanted).isInstance(view) :
			view instanceof TextView && (((String) wanted).endsWith("*")
				? ((TextView) view).getText().toString().startsWith(((String) wanted).replace("*", ""))
				: ((TextView) view).getText().toString().equalsIgnoreCase((String) wanted)))
			return view;

		// Depth-first, a parent before its children and earlier children first; hidden views count
		// too.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), wanted);

				if (found != null)
					return found;
			}

		return null;
	}

	/** The first shown view whose text is the text (any case, spaces around it aside). */
	public static View findShown(View view, String text)
	{
		// A view that isn't visible hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE)
			return null;

		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))
			return view;

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findShown(((ViewGroup) view).getChildAt(i), text);

				if (found != null)
					return found;
			}

		return null;
	}

	// By activity: its window and the dialogs showing over it, waiting up to 20 seconds.

	public static Intent nextStarted(Class<? extends Activity> type)
	{
		return nextStarted(type.getName());
	}

	/** The next started activity of the class, or with the action. */
	public static Intent nextStarted(String name)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
		{
			// Each call takes the intent off the queue, so starts that don't match are dropped and
			// later calls won't see them.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

			if (intent == null)
				pause();
			else if (name.equals(intent.getAction()) || intent.getComponent() != null && intent.getComponent().getClassName().equals(name))
				return intent;
		}

		fail("not started: " + name);
		// Never reached, as fail throws; Java still requires a return here.
		return null;
	}

	public static String dump(View view, String indent)
	{
		// Used in failure messages; a view not shown is marked hidden.
		StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName() + (view.isShown() ? "" : " (hidden)")
			+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + "\n");

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));

		return out.toString();
	}

	public static void waitForText(Activity activity, String text)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
			if (find(activity, text) != null)
				return;

		fail("not shown: " + text + "\n" + dump(activity.getWindow().getDecorView(), ""));
	}

	/** Shown views whose text starts with the text, or (unless text_only) described by it: dialogs, newest first, then the activity. */
	public static List<View> findAll(Activity activity, String text, boolean text_only)
	{
		List<View> roots = new ArrayList<>(), found = new ArrayList<>();

		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				roots.add(0, dialog.getWindow().getDecorView());

		// A null activity searches the dialogs alone, as findInDialogs does.
		if (activity != null)
			roots.add(activity.getWindow().getDecorView());

		for (View root : roots)
			collect(root, text, text_only, found);

		return found;
	}

	static void collect(View view, String text, boolean text_only, List<View> found)
	{
		// The content description must equal the text exactly, case included; the shown text only
		// has to start with it, in any case.
		if (view.isShown() && (!text_only && text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && ((TextView) view).getText().toString().toLowerCase().startsWith(text.toLowerCase())))
			found.add(view);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, text_only, found);
	}

	public static View find(Activity activity, String text)
	{
		// Runs tasks already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> found = findAll(activity, text, false);
		return found.isEmpty() ? null : found.get(0);
	}

	public static View findInDialogs(String text)
	{
		return find((Activity) null, text);
	}

	/** Types into the screen's first shown input. */
	public static void type(Activity activity, String text)
	{
		List<EditText> inputs = new ArrayList<>();
		waitFor(() -> {
			// Cleared each round so inputs from earlier rounds aren't counted twice.
			inputs.clear();
			collectInputs(activity.getWindow().getDecorView(), inputs);
			return !inputs.isEmpty();
		});
		// The first input in tree order, depth-first.
		inputs.get(0).setText(text);
	}

	static void collectInputs(View view, List<EditText> found)
	{
		if (view instanceof EditText && view.isShown())
			found.add((EditText) view);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectInputs(((ViewGroup) view).getChildAt(i), found);
	}

	public static void tap(Activity activity, String text)
	{
		tap(activity, text, false);
	}

	/** A button showing the text (not a toolbar action described by it). */
	public static void tapButton(Activity activity, String text)
	{
		tap(activity, text, true);
	}

	/** Waits for a view showing the text, then taps it or the nearest parent that answers taps. */
	static void tap(Activity activity, String text, boolean text_only)
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause())
		{
			List<View> found = findAll(activity, text, text_only);

			// A button in the content comes after the toolbar's action of the same name.
			if (text_only)
				Collections.reverse(found);

			for (View view : found)
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
					if (v.hasOnClickListeners())
					{
						v.performClick();
						// Covers the quarter-second delay before a choice runs.
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
						return;
					}
		}

		fail("nothing to tap: " + text + "\n" + dump(activity.getWindow().getDecorView(), ""));
	}
}

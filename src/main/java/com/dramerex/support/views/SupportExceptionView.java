/*
 * A list view that shows one exception as a tappable item: the item starts with a shortened stack
 * text and, once tapped, shows the full text from getStack. showAsDialog places this view under a
 * toolbar in a Dialog. showDialog instead shows a plain message without this view. Both store
 * their dialog in one field that their Close actions dismiss.
 */
package com.dramerex.support.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportTheme;

public class SupportExceptionView extends SupportListView
{
	private Context context;
	private Exception exception;
	private SupportListItemView list_item;

	private Dialog dialog;

	public SupportExceptionView(Context c, Exception e)
	{
		super(c);
		context = c;
		exception = e;

		list_item = new SupportListItemView(c)
			.setTitle("An unexpected error occurred")
			.setSubtitle("Tap to see more")
			.setBody(getShortMessage())
			.setAction(new Runnable()
			{
				@Override
				public void run()
				{
					list_item.setBody(getLongMessage());
				}
			});

		add(list_item);

		// This hook for subclasses runs inside the constructor, so an override sees its own
		// subclass fields before their initializers have run.
		onException();
	}

	public Exception getException()
	{
		return exception;
	}

	public String getStack()
	{
		String stack = "No information available.";

		if (exception != null)
		{
			// Builds the message line, then one line per frame; cause frames are listed without
			// the two-space indent.
			stack = String.format("%s\n", exception.getMessage());

			for (StackTraceElement el : exception.getStackTrace())
			{
				stack += String.format("  %s() in %s:%s\n", el.getMethodName(), el.getFileName(), el.getLineNumber());
			}

			if (exception.getCause() != null)
			{
				stack += String.format("Caused by %s\n", exception.getCause().getMessage());

				for (StackTraceElement el : exception.getCause().getStackTrace())
				{
					stack += String.format("%s() in %s:%s\n", el.getMethodName(), el.getFileName(), el.getLineNumber());
				}
			}

			// Also prints to standard error on each call, which happens at construction through
			// getShortMessage and again on every tap.
			exception.printStackTrace();
		}

		return stack;
	}

	public String getLongMessage()
	{
		return getStack();
	}

	public String getShortMessage()
	{
		String stack = getStack();

		// Cuts the text to at most 100 characters, then always appends "...", so the result is at
		// most 103 characters; the 25-character "No information available." becomes "No
		// information available....".
		while (stack.length() > 100)
		{
			stack = stack.substring(0, stack.length() - 1);
		}

		stack = String.format("%s...", stack);

		return stack;
	}

	public void onException()
	{

	}

	public SupportExceptionView showAsDialog()
	{
		// Fragments call this from onCreateView, which SupportAsyncFragment runs off the UI thread: the
		// dialog is then built on the UI thread, before the fragment's result arrives there.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { showAsDialog(); } });
			return this;
		}

		SupportListView control_panel = new SupportListView(context);

		SupportToolbar2 toolbar = new SupportToolbar2(context);
		toolbar.setTitle("Exception");
		toolbar.setColor(SupportTheme.get(getContext()).getAccent());
		toolbar.setNavigationButton(R.drawable.ic_warning, null);
		toolbar.addAction("Close", R.drawable.ic_close, new Runnable()
			{
				@Override
				public void run()
				{
					dialog.dismiss();
				}
			});

		control_panel.addOther(toolbar);
		// This view becomes a child of the panel, so it must not already have another parent.
		control_panel.addOther(this);
		control_panel.add(new SupportListItemView(context)
				.addChoice("Close", new Runnable()
			{
				@Override
				public void run()
				{
					dialog.dismiss();
				}
			}));

		// The field is assigned before show and the Close actions read it when tapped, so they
		// dismiss this dialog; a later showAsDialog or showDialog call replaces it.
		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(control_panel);
		dialog.show();

		return this;
	}

	public SupportExceptionView showDialog(String message)
	{
		// Does no thread check, so it builds the dialog on whichever thread calls it.
		SupportListView control_panel = new SupportListView(context);

		SupportToolbar2 toolbar = new SupportToolbar2(context);
		toolbar.setTitle("Warning");
		toolbar.setColor(SupportTheme.get(getContext()).getAccent());
		toolbar.setNavigationButton(R.drawable.ic_warning, null);
		toolbar.addAction("Close", R.drawable.ic_close, new Runnable()
			{
				@Override
				public void run()
				{
					dialog.dismiss();
				}
			});

		control_panel.addOther(toolbar);
		control_panel.add(new SupportListItemView(context)
			.setBody(message));
		control_panel.add(new SupportListItemView(context)
			.removeVerticalDivider()
				.addChoice("Close", new Runnable()
			{
				@Override
				public void run()
				{
					dialog.dismiss();
				}
			}));

		dialog = new Dialog(getContext());
		dialog.setContentView(control_panel);
		dialog.show();

		return this;
	}
}

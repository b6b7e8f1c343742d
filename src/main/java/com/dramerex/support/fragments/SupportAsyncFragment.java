package com.dramerex.support.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportExceptionView;
import com.dramerex.support.views.SupportLoadingView2;

/**
 * Fragment whose view is built off the UI thread. The no-argument onCreateView() runs in the
 * background (it may make network calls) while onCreateLoadingView() shows; its result then
 * takes the loading view's place. Subclasses that override the framework onCreateView instead
 * build their view as usual.
 */
public class SupportAsyncFragment extends Fragment
{
	private Bundle data;
	private boolean slide_in_right;
	private FrameLayout root;

	/**
	 * Runs on a background thread and returns the content view, or null for none. An exception
	 * thrown here is shown in place of the content.
	 */
	public View onCreateView()
	{
		return null;
	}

	/**
	 * Runs on the UI thread and returns the view shown while onCreateView() runs.
	 */
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportTheme.get(getContext()).getForeground()).getWrapped("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The frame is the fixed view the framework holds. Loads only swap its children.
		root = new FrameLayout(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Fills the frame before it is returned, so the loading view is visible from the first
		// frame.
		load();

		if (slide_in_right)
		{
			root.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
		}

		return root;
	}

	/**
	 * Shows the loading view and builds the content again in the background.
	 */
	public void recreate()
	{
		// Before onCreateView there is no frame to fill, so the call does nothing.
		if (root != null)
		{
			load();
		}
	}

	private void load()
	{
		// The task writes into the frame it started with, even if a later onCreateView builds a
		// new root.
		final FrameLayout view_root = root;
		// Built on the UI thread before the task starts. Whether it still sits in view_root is how
		// onPostExecute tells a current result from a stale one.
		final View loading_view = onCreateLoadingView();

		// This also detaches the loading view of any earlier load still running, so that load's
		// result is dropped when it arrives.
		view_root.removeAllViews();
		view_root.addView(loading_view);

		// THREAD_POOL_EXECUTOR lets several fragments build their views at once instead of
		// queueing behind one another on the default serial executor.
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... nothing)
			{
				// Views that need a Looper when built (a WebView) can be built on this thread too.
				if (Looper.myLooper() == null)
				{
					Looper.prepare();
				}

				try
				{
					// Runs on a pool thread, so the override must not touch view_root or other
					// live views.
					return onCreateView();
				}

				catch (Exception exception)
				{
					// Only Exception is caught; an Error still escapes the task.
					return exception;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// A newer load, or the loss of the view, makes this result stale.
				if (!isAdded() || loading_view.getParent() != view_root)
				{
					return;
				}

				// Removes the loading view whether the result is a view, an exception or null, so
				// a null result leaves the frame empty.
				view_root.removeAllViews();

				if (result instanceof Exception)
				{
					view_root.addView(new SupportExceptionView(getContext(), (Exception) result));
				}

				// A view that already has a parent (one shown as a dialog) stays where it is.
				else
				if (result != null && ((View) result).getParent() == null)
				{
					view_root.addView((View) result);
				}
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Makes the view enter from the right, as a page pushed onto the one before it.
	 */
	public SupportAsyncFragment slideInRight()
	{
		slide_in_right = true;

		return this;
	}

	public boolean hasView()
	{
		// Null before onCreateView has returned and after the view is destroyed.
		return getView() != null;
	}

	/**
	 * The hosting SupportActivity, or null when the host is another kind of activity.
	 */
	public SupportActivity getSupportActivity()
	{
		if (getActivity() instanceof SupportActivity)
		{
			return (SupportActivity) getActivity();
		}

		return null;
	}

	/**
	 * The bundle given to setData (the same instance), else the arguments, else the activity's
	 * data. Never null.
	 */
	public Bundle getData()
	{
		if (data != null)
		{
			return data;
		}

		if (getArguments() != null)
		{
			return getArguments();
		}

		if (getSupportActivity() != null)
		{
			return getSupportActivity().getData();
		}

		// The empty bundle is kept, so later calls return this same instance and values put into
		// it stay.
		data = new Bundle();

		return data;
	}

	/**
	 * Before the fragment is attached the bundle also becomes its arguments, so both read the
	 * same values; once attached, only getData() sees a new bundle.
	 */
	public SupportAsyncFragment setData(Bundle data)
	{
		this.data = data;

		if (getActivity() == null)
		{
			// Only before attachment does the bundle also become the arguments.
			setArguments(data);
		}

		return this;
	}

	public Context requireContext()
	{
		Context context = getContext();

		if (context == null)
		{
			throw new IllegalStateException("Fragment " + this + " is not attached to a context.");
		}

		return context;
	}

	public Activity requireActivity()
	{
		Activity activity = getActivity();

		if (activity == null)
		{
			throw new IllegalStateException("Fragment " + this + " is not attached to an activity.");
		}

		return activity;
	}
}

package com.dramerex.support.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.dramerex.support.SupportApplication;

/**
 * Runnables that run in the background, call a method by name, or run one after another.
 */
public class SupportRunnable
{
	/**
	 * Runs background on AsyncTask's thread pool, then on_ui_thread (when not null) on the UI
	 * thread. When background throws, the exception is logged and on_ui_thread is skipped.
	 */
	public static void runAsynchronously(final Runnable background, final Runnable on_ui_thread)
	{
		// The Boolean result tells onPostExecute whether background finished without throwing.
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... nothing)
			{
				try
				{
					if (background != null)
						background.run();

					return true;
				}
				catch (Exception e)
				{
					// Only Exception is caught; an Error from background is not logged here.
					SupportApplication.log("SupportRunnable: " + Log.getStackTraceString(e));
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean completed)
			{
				// onPostExecute runs on the UI thread, after background has returned.
				if (completed && on_ui_thread != null)
					on_ui_thread.run();
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A Runnable that calls target's public method method_name (no arguments) by reflection. A
	 * failure is logged.
	 */
	public static Runnable fromMethod(final Object target, final String method_name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// getMethod finds only public methods, inherited ones included, with no
					// parameters; a missing name fails when run and is logged, not thrown.
					target.getClass().getMethod(method_name).invoke(target);
				}
				catch (Exception e)
				{
					SupportApplication.log("SupportRunnable: " + method_name + ": " + Log.getStackTraceString(e));
				}
			}
		};
	}

	/**
	 * A Runnable that runs first, then second; a null one is skipped.
	 */
	public static Runnable join(final Runnable first, final Runnable second)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				if (first != null)
					first.run();

				// An exception from first keeps second from running.
				if (second != null)
					second.run();
			}
		};
	}
}

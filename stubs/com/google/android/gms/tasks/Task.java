/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task, used with the Firebase
 * messaging stand-in. A task here is created already finished, with a result or an exception;
 * listeners are called on the main thread, as with the real Task.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful()
	{
		return exception == null;
	}

	public Exception getException()
	{
		return exception;
	}

	public TResult getResult()
	{
		if (exception != null)
		{
			// Google's Task throws RuntimeExecutionException for a failed task; this stub throws
			// IllegalStateException.
			throw new IllegalStateException("The task failed", exception);
		}

		return result;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onComplete(Task.this);
			}
		});

		return this;
	}
}

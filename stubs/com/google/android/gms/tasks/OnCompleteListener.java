/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener, used with
 * the Firebase messaging stand-in.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
	void onComplete(Task<TResult> task);
}

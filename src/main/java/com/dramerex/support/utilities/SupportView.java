package com.dramerex.support.utilities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays anim resources on views. The visibility of the view is left to the caller.
 */
public class SupportView
{
	public static void animate(View view, int animation_resource)
	{
		animate(view, animation_resource, null);
	}

	/**
	 * on_end runs once the animation has ended, posted to the view.
	 */
	public static void animate(final View view, int animation_resource, final Runnable on_end)
	{
		// The view's context loads the animation, so view must not be null.
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animation_resource);

		if (on_end != null)
		{
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) { view.post(on_end); }

				@Override
				public void onAnimationRepeat(Animation animation) { }
			});
		}

		// Replaces any animation already running on the view.
		view.startAnimation(animation);
	}
}

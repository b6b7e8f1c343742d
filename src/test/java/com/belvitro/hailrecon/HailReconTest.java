/*
 * Drives the session-expired dialog and the general dialog through Robolectric's main looper. Each
 * helper advances the looper's clock by the delay the app waits before showing a dialog or running
 * a choice, then checks the result. shownDialog returns the newest dialog and asserts it is
 * showing; click finds a view by its label with Screens.find and taps it.
 */
package com.belvitro.hailrecon;

import static com.belvitro.hailrecon.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.belvitro.hailrecon.activities.SignInActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HailReconTest
{
	@Test
	public void sessionExpiredDialogSignsInAndItsCancelButtonRunsItsAction()
	{
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		HailRecon app = (HailRecon) RuntimeEnvironment.getApplication();

		// Nothing is shown until shownDialog advances the clock.
		app.showSessionExpiredDialog(activity);
		Dialog dialog = shownDialog();
		assertNotNull(find(dialog.getWindow().getDecorView(), "You've Been Signed Out"));

		// Sign in must start SignInActivity from the given activity and close the dialog.
		click(dialog, "Sign in");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(dialog.isShowing());

		AtomicBoolean cancelled = new AtomicBoolean();
		// Cancel carries the action under test, and Sign in gets none.
		app.showDialog(com.dramerex.support.R.drawable.ic_error, "Title", "Message", "Cancel", () -> cancelled.set(true), "Sign in", null, false, false, activity);
		dialog = shownDialog();

		click(dialog, "Cancel");
		assertTrue(cancelled.get());
		assertFalse(dialog.isShowing());
	}

	static Dialog shownDialog()
	{
		// The dialog is built half a second after the call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// If a new dialog were not shown, this would still return the earlier, dismissed one, and
		// the isShowing check catches that.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		return dialog;
	}

	static void click(Dialog dialog, String label)
	{
		// A label that is not found gives null, and the test fails here rather than at a later
		// check.
		find(dialog.getWindow().getDecorView(), label).performClick();
		// A choice runs its action a quarter of a second after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}
}

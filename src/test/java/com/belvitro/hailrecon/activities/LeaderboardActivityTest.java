/*
 * Drives the leaderboard screen as a signed-in canvasser. Before sign-in it moves the seeded visit
 * notes relative to the real clock, so each date range picks a known set of visits. It then
 * changes the metric and the date range through pop-up menus and checks each rebuilt row's count,
 * percentage and badge colour. Last, it opens the user's own detail and goes back to the list. The
 * helpers climb the view tree from a matched text to its list row or badge, and read the newest
 * dialog as the open menu.
 */
package com.belvitro.hailrecon.activities;

import static com.belvitro.hailrecon.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import backend.BackendState;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.Screens;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.fragments.LeaderboardDetailFragment;
import com.belvitro.hailrecon.fragments.LeaderboardFragment;
import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;

import java.time.Instant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The canvassing leaderboard and a user's detail. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest
{
	/**
	 * The rule exposes the server whose seeded state the test edits directly, and the sign-in that
	 * creates the device's session.
	 */
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void metricAndRangeChoicesRebuildTheRowsAndOwnRowOpensTheDetail() throws Exception
	{
		// Marcus logged a "Contact Made" and a "Lead" visit on 12/2 and 12/5 (seed), moved as if today were 12/12/2026;
		// the lead is moved to now.
		long shift = System.currentTimeMillis() - Instant.parse("2026-12-12T12:00:00Z").toEpochMilli();
		// Every note on every marker is rewritten. The note with the inspection text gets the
		// current time, so it lands in "Today". The rest move by the same shift, so they keep
		// their distance from now. Example: a note logged ten days before the reference instant
		// ends up ten days before the current time.
		for (BackendState.Marker marker : backend.server.state().markers())
			for (BackendState.Note note : marker.notes)
				note.created = note.note.equals("Wants an inspection next week.") ? System.currentTimeMillis() : note.created + shift;
		backend.signIn("marcus@flinthills.example", "canvass-2026");
		LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		// settle returns the window's root view. The activity is never rebuilt here, so that same
		// view is searched after every later choice.
		View screen = settle(activity);
		assertNotNull(waitFor(screen, "Contact Attempts"));
		assertNotNull(find(screen, "Today"));

		// The first screen's "Today" counts today's visit only.
		assertNotNull(find(row(waitFor(screen, "Marcus Webb")), "1/1"));
		// "Yesterday" leaves it out.
		tap(screen, "Date Range");
		// menu() gives the decor view of the newest dialog, so the choice is tapped inside the
		// pop-up and not on a same-named screen label.
		tap(menu(), "Yesterday");
		settle(activity);
		assertNotNull(waitFor(screen, "Yesterday"));
		// Only the note moved to now falls in today's range, so yesterday's range counts nothing
		// for the user: 0/0.
		assertNotNull(find(row(waitFor(screen, "Marcus Webb")), "0/0"));
		tap(screen, "Metric");
		tap(menu(), "Leads");
		settle(activity);
		// The rows rebuild after each choice, so the test waits for the "Date Range" label to
		// return before tapping it again.
		waitFor(screen, "Date Range");
		tap(screen, "Date Range");
		tap(menu(), "Last 30 Days");
		settle(activity);
		// The chosen metric is persisted as a string preference; choosing Leads stores "2".
		assertEquals("2", HailRecon.getString("leaderboard_metric", ""));
		assertNotNull(waitFor(screen, "Leads"));
		assertNotNull(find(screen, "Last 30 Days"));

		// Marcus met the quota (1 lead of 2 visits, green); Dana logged 2 visits and no lead (grey).
		assertEquals(SupportColors.get("green"), badgeColour(waitFor(screen, "50.0 %")));
		assertNotNull(find(screen, "1/2"));
		// Finds after this are kept inside that one list row, so a shared text such as "0/2" can't
		// match another row.
		View dana = row(find(screen, "Dana Reyes"));
		assertEquals(SupportColors.get("grey"), badgeColour(find(dana, "0.0 %")));
		assertNotNull(find(dana, "0/2"));

		// Another user's row opens nothing for a canvasser.
		assertFalse(((SupportListItemView) dana).hasAction());

		tap(screen, "Marcus Webb");
		settle(activity);
		// Tapping one's own row replaces the list fragment with the detail fragment in the
		// activity's content slot.
		assertTrue(content(activity) instanceof LeaderboardDetailFragment);
		assertNotNull(waitFor(screen, "1412 Laramie St, Manhattan, KS 66502"));
		assertNotNull(find(screen, "Wants an inspection next week."));
		assertNotNull(find(screen, "Lead"));
		// The detail lists the lead's note but not the user's other visit note.
		assertNull(find(screen, "Talked with Helen, roof is 12 years old."));
		assertNotNull(find(activity.getToolbar(), "Marcus Webb"));

		// Back pops the detail and returns to the list, with the toolbar title restored and the
		// activity still running.
		activity.onBackPressed();
		settle(activity);
		assertTrue(content(activity) instanceof LeaderboardFragment);
		assertNotNull(waitFor(activity.getToolbar(), "Canvassing Leaderboard"));
		assertTrue(!activity.isFinishing());
	}

	// Helpers

	private static Object content(LeaderboardActivity activity)
		{ return activity.getFragmentManager().findFragmentById(R.id.support_activity_content); }

	/**
	 * The given view must sit inside a list item. The loop stops only on a SupportListItemView and
	 * has no stop at the root.
	 */
	private static View row(View view)
	{
		while (!(view instanceof SupportListItemView))
			view = (View) view.getParent();

		return view;
	}

	/**
	 * The percentage text's grandparent is its badge. The badge's tint default colour is what is
	 * compared against the palette colours.
	 */
	private static int badgeColour(View value)
		{ return ((View) value.getParent().getParent()).getBackgroundTintList().getDefaultColor(); }

	private static View menu()
	{
		// Pop-up menus appear as dialogs. The assert fails the test if the newest dialog was
		// already dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		return dialog.getWindow().getDecorView();
	}

	/** Pool threads still busy with earlier tests' work when this test began. */
	@Before
	public void noteBusyThreads()
		{ Screens.noteBusyThreads(); }
}

package com.dramerex.support.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportListViewTest
{
	private static int windowTop(View view)
	{
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	/**
	 * Rows tagged "sticky" as ExternalNotificationsFragment tags its day headers: each one stays
	 * at the top of the list once scrolled past, until the next one pushes it away.
	 */
	@Test
	public void keepsStickyRowOnTopAfterScrolling()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SupportListView list = new SupportListView(activity);
		SupportListItemView[] rows = new SupportListItemView[60];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = new SupportListItemView(activity).setTitle("Row " + i);
			if (i == 10 || i == 40)
				rows[i].setTag("sticky");
			list.add(rows[i]);
		}
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		SupportListItemView first_header = rows[10];
		SupportListItemView second_header = rows[40];
		int list_top = windowTop(list);
		int first_header_top = windowTop(first_header);
		assertTrue(first_header.getHeight() > 0);
		assertTrue(list.getChildAt(0).getHeight() > list.getHeight());

		// Scrolled well past the first header: it is drawn at the top edge of the list.
		list.scrollTo(0, rows[20].getTop());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top, windowTop(first_header));

		// The second header, arriving, pushes the first one up by the overlap.
		int overlap = first_header.getHeight() / 2;
		list.scrollTo(0, second_header.getTop() - first_header.getHeight() + overlap);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top - overlap, windowTop(first_header));

		// Past the second header, it takes the top and the first goes back to its place.
		list.scrollTo(0, rows[50].getTop());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top, windowTop(second_header));
		assertEquals(first_header_top - list.getScrollY(), windowTop(first_header));

		// Back at the start, nothing is pinned.
		list.scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first_header_top, windowTop(first_header));
	}
}

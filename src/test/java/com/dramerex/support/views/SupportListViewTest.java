package com.dramerex.support.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.dramerex.support.SupportApplication;

import java.util.ArrayList;

// The library's own Application, so the app's start-up is not part of this test.
@RunWith(RobolectricTestRunner.class)
@Config(application = SupportApplication.class)
public class SupportListViewTest
{
	/**
	 * Window coordinates include parent scrolling and view translation, so they show where a
	 * pinned row is drawn; getTop would not.
	 */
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
		// setup() takes the activity through resume, so the content view set below gets laid out.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SupportListView list = new SupportListView(activity);
		SupportListItemView[] rows = new SupportListItemView[60];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = new SupportListItemView(activity).setTitle("Row " + i);
			// There are two sticky rows, 30 rows apart, so the first can be pinned and then pushed
			// away by the second.
			if (i == 10 || i == 40)
				rows[i].setTag("sticky");
			list.add(rows[i]);
		}
		activity.setContentView(list);
		// Idling the main looper runs the pending layout pass; without it every height would still
		// be 0.
		shadowOf(Looper.getMainLooper()).idle();

		SupportListItemView first_header = rows[10];
		SupportListItemView second_header = rows[40];
		int list_top = windowTop(list);
		int first_header_top = windowTop(first_header);
		// A zero height would let the offset checks below pass without anything being pinned.
		assertTrue(first_header.getHeight() > 0);
		// The content must be taller than the list, or scrollTo could not move it far enough.
		assertTrue(list.getChildAt(0).getHeight() > list.getHeight());

		// Scrolled well past the first header: it is drawn at the top edge of the list.
		list.scrollTo(0, rows[20].getTop());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top, windowTop(first_header));

		// The second header, arriving, pushes the first one up by the overlap.
		int overlap = first_header.getHeight() / 2;
		// The second header's top lands overlap pixels above the pinned first header's bottom. For
		// example, with a height of 90, overlap is 45.
		list.scrollTo(0, second_header.getTop() - first_header.getHeight() + overlap);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top - overlap, windowTop(first_header));

		// Past the second header, it takes the top and the first goes back to its place.
		list.scrollTo(0, rows[50].getTop());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list_top, windowTop(second_header));
		// Once unpinned, a row sits at its laid-out place minus the scroll.
		assertEquals(first_header_top - list.getScrollY(), windowTop(first_header));

		// Back at the start, nothing is pinned.
		list.scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first_header_top, windowTop(first_header));
	}

	/**
	 * The titles are joined in order, so a lost, repeated or moved item shows up as a different
	 * string.
	 */
	private static String titles(ArrayList<SupportListItemView> items)
	{
		String titles = "";
		for (SupportListItemView item : items)
			titles += ((TextView) item.findViewWithTag("title")).getText();
		return titles;
	}

	/**
	 * Items in rows from addRow keep their places in the table that getAsScrollingTableLayout
	 * builds, and in the grid that gridify builds, once or twice.
	 */
	@Test
	public void itemsInRowsSurviveTheTableAndTheGrid()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SupportListView table_list = new SupportListView(activity);
		// addRow puts both items in one row; add puts C in a row of its own.
		table_list.addRow(new SupportListItemView(activity).setTitle("A"), new SupportListItemView(activity).setTitle("B"));
		table_list.add(new SupportListItemView(activity).setTitle("C"));
		assertEquals("ABC", titles(table_list.getItems((ViewGroup) table_list.getAsScrollingTableLayout(2))));

		SupportListView grid_list = new SupportListView(activity);
		grid_list.addRow(new SupportListItemView(activity).setTitle("A"), new SupportListItemView(activity).setTitle("B"));
		grid_list.add(new SupportListItemView(activity).setTitle("C"));
		grid_list.gridify();
		// The second call checks that gridding a list that is already a grid neither repeats nor
		// reorders its items.
		grid_list.gridify();
		assertEquals("ABC", titles(grid_list.getItems()));
	}
}

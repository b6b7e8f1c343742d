package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.decor;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.dialog;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.find;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.idle;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.open;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.root;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.tap;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.texts;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.dramerex.support.views.SupportListItemView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import backend.BackendState.Contact;
import backend.BackendState.Marker;
import backend.BackendState.Note;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The marker screen's sub-screens (issue 15, J54–J62, J77, J78), driven as their user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ReconMarkerSubScreensTest
{
	@Rule public TestBackend backend = new TestBackend();

	private ReconMarkerActivity signInAndOpen(long markerId) throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		return open(markerId);
	}

	@Test
	public void j54EditsTheAddress() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "2201 College Heights Rd");
		waitFor(() -> find(root(activity), "Street address") != null);
		type(root(activity), "2201 College Heights Rd", "77 Vattier St");
		type(root(activity), "66502", "66506");
		tap(root(activity), "Save");
		try {
		waitFor(() -> find(root(activity), "77 Vattier St") != null && find(root(activity), "Map Date") != null);
		} catch (Throwable t) { throw new AssertionError(texts(root(activity)) + HailRecon.getString("_street", "?") + backend.server.state().marker(1045).street); }
		Marker marker = backend.server.state().marker(1045);
		assertEquals("77 Vattier St", marker.street);
		assertEquals("66506", marker.zip);
		assertTrue(texts(root(activity)).contains("Manhattan, KS 66506"));
	}

	@Test
	public void j55SetsAndClearsTheMapDate() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "Any date");
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(2026, 5, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> marker.fileDate != null && find(root(activity), "June 14, 2026") != null);
		assertEquals(LocalDate.of(2026, 6, 14).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) marker.fileDate);

		tap(root(activity), "June 14, 2026");
		((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(marker.fileDate != null);

		tap(root(activity), "June 14, 2026");
		((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> marker.fileDate == null && find(root(activity), "Any date") != null);
	}

	@Test
	public void j56AssignsTheMarkerOrSaysTheTeamCannotBeHad() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Marcus Webb");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && find(decor(ShadowDialog.getLatestDialog()), "Priya Natarajan") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Priya Natarajan");
		waitFor(() -> find(root(activity), "Priya Natarajan") != null);
		assertEquals(103L, (long) backend.server.state().marker(1045).assignedTo);

		backend.server.stop();
		tap(root(activity), "Priya Natarajan");
		waitFor(() -> find(decor(ShadowDialog.getLatestDialog()), "This team list cannot be retrieved at this time.") != null);
	}

	@Test
	public void j57AddsAContactAndEditsIt() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Add Contact");
		waitFor(() -> find(root(activity), "Customer Name") != null);
		List<EditText> fields = editTexts(root(activity));
		fields.get(0).setText("Ruth Gale");
		fields.get(1).setText("785-555-0123");
		tap(root(activity), "Save");
		try {
		waitFor(() -> find(root(activity), "Ruth Gale") != null && find(root(activity), "Map Date") != null);
		} catch (Throwable t) { throw new AssertionError(texts(root(activity)) + backend.server.state().marker(1045).contacts.size()); }
		Contact contact = backend.server.state().marker(1045).contacts.get(0);
		assertEquals("785-555-0123", contact.phone);

		tap(root(activity), "Ruth Gale");
		waitFor(() -> find(root(activity), "Customer Name") != null);
		type(root(activity), "785-555-0123", "785-555-0124");
		tap(root(activity), "Save");
		waitFor(() -> find(root(activity), "785-555-0124") != null);
		assertEquals(1, backend.server.state().marker(1045).contacts.size());
		assertEquals("Ruth Gale", contact.name);
		assertEquals("785-555-0124", contact.phone);
	}

	@Test
	public void j58MakesAContactPrimaryAndDeletesOne() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1044);
		List<Contact> contacts = backend.server.state().marker(1044).contacts;
		tap(root(activity), "Ana Lindgren");
		waitFor(() -> find(root(activity), "Make primary contact") != null);
		tap(root(activity), "Make primary contact");
		tap(decor(dialog()), "Yes");
		waitFor(() -> find(decor(ShadowDialog.getLatestDialog()), "Ana Lindgren is now the primary contact for this address.") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Close");
		waitFor(() -> find(root(activity), "Map Date") != null);
		assertTrue(contacts.get(1).primary && !contacts.get(0).primary);
		String screen = texts(root(activity));
		assertTrue(screen.indexOf("Ana Lindgren", screen.indexOf("#1044")) < screen.indexOf("Tomas Lindgren", screen.indexOf("#1044")));

		tap(root(activity), "Tomas Lindgren");
		waitFor(() -> find(root(activity), "Delete contact") != null);
		assertNull(find(root(activity), "Make primary contact"));
		tap(root(activity), "Delete contact");
		View confirm = decor(dialog());
		assertTrue(texts(confirm).contains("Are you sure you want to delete this contact?"));
		tap(confirm, "Yes");
		waitFor(() -> find(root(activity), "Map Date") != null);
		assertEquals(1, contacts.size());
		assertFalse(texts(root(activity)).contains("Tomas Lindgren"));
	}

	@Test
	public void j59EditsTheComments() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1042);
		tap(root(activity), "Dented gutters on the north side.");
		waitFor(() -> find(root(activity), "Comments") != null);
		type(root(activity), "Dented gutters on the north side.", "New gutters ordered.");
		tap(root(activity), "Save");
		waitFor(() -> find(root(activity), "New gutters ordered.") != null && find(root(activity), "Map Date") != null);
		assertEquals("New gutters ordered.", backend.server.state().marker(1042).comments);
	}

	@Test
	public void j60AddsANoteWithStatusAndFollowUpThenRespondsToIt() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "Add Note");
		waitFor(() -> find(root(activity), "Contact Attempt?") != null);
		tap(root(activity), "Sales");
		item(root(activity), "ReconMarkerStatus_id", "6").getAction().run();
		idle();
		assertTrue(texts(root(activity)).contains("Inspection Scheduled"));
		editTexts(root(activity)).get(0).setText("Booked the inspection.");
		tap(root(activity), "Follow up?");
		tap(root(activity), "Choose assignee");
		tap(decor(dialog()), "Marcus Webb");
		tap(root(activity), "Choose date");
		((DatePicker) first(decor(dialog()), DatePicker.class)).updateDate(2026, 11, 20);
		tap(decor(ShadowDialog.getLatestDialog()), "Select");
		tap(root(activity), "Choose time");
		TimePicker time = (TimePicker) first(decor(dialog()), TimePicker.class);
		time.setHour(9);
		time.setMinute(30);
		tap(decor(ShadowDialog.getLatestDialog()), "Select");
		tap(root(activity), "Choose duration");
		tap(decor(dialog()), "45 minutes");
		tap(root(activity), "Save");
		waitFor(() -> find(root(activity), "Map Date") != null && texts(root(activity)).contains("Booked the inspection."));

		assertEquals(6, marker.statusId);
		Note note = marker.notes.get(marker.notes.size() - 1);
		assertEquals("Booked the inspection.", note.note);
		assertEquals(102L, (long) note.followUp.userId);
		assertEquals(LocalDate.of(2026, 12, 20).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + (9 * 60 + 30) * 60000, note.followUp.date);
		assertEquals(45, (int) note.followUp.duration);
		assertTrue(texts(root(activity)).contains("Inspection Scheduled"));
		assertTrue(HailRecon.getString("refresh_this_marker", "").contains("1045"));
		assertTrue(HailRecon.getBoolean("needs_reload", false));

		tap(root(activity), "Respond");
		waitFor(() -> find(root(activity), "Contact Attempt?") != null);
		assertTrue(texts(root(activity)).contains("Booked the inspection."));
		assertNull(find(root(activity), "Follow up?"));
		editTexts(root(activity)).get(0).setText("Inspection done.");
		tap(root(activity), "Save");
		waitFor(() -> note.followUp.answered);
		assertEquals("Inspection done.", marker.notes.get(marker.notes.size() - 1).note);
	}

	@Test
	public void j61MonitorsForASizeAndStops() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "--- not being monitored ---");
		tap(decor(dialog()), "Monitor for 1.75\" hail");
		waitFor(() -> find(root(activity), "Monitoring for 1.75\" Hail") != null);
		assertEquals(1.75, marker.monitoredSize, 0);

		tap(root(activity), "Monitoring for 1.75\" Hail");
		tap(decor(dialog()), "Don't Monitor");
		waitFor(() -> find(root(activity), "--- not being monitored ---") != null);
		assertNull(marker.monitoredSize);
	}

	// ---------------------------------------------------------------------------------------

	/** Replaces the text of the field that shows the old text. */
	static void type(View root, String old_text, String new_text)
	{
		for (EditText field : editTexts(root))
			if (field.getText().toString().equals(old_text))
			{
				field.setText(new_text);
				return;
			}
		throw new AssertionError(old_text + " not in a field");
	}

	static List<EditText> editTexts(View view)
	{
		List<EditText> fields = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return fields;
		if (view instanceof EditText)
			fields.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fields.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
		return fields;
	}

	static View first(View view, Class<?> type)
	{
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The row that carries the metadata. */
	static SupportListItemView item(View view, String key, String value)
	{
		if (view instanceof SupportListItemView && value.equals(((SupportListItemView) view).getMetadata(key)))
			return (SupportListItemView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				SupportListItemView found = item(((ViewGroup) view).getChildAt(i), key, value);
				if (found != null)
					return found;
			}
		return null;
	}
}

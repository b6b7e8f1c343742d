/*
 * Drives the marker screen's sub-screens under Robolectric against a per-test backend. Each test
 * signs in, opens a marker by id and taps visible text to reach a sub-screen. It then edits fields
 * and checks both what the screen shows and the marker record in the backend's state. Several
 * tests stop the server partway through to check that a failed save leaves the edit screen and its
 * typed values in place. The static view-tree helpers at the end are package-private so other
 * tests in this package can reuse them; preference keys read through HailRecon carry state between
 * screens and assertions.
 */
package com.belvitro.hailrecon.fragments;

import static com.belvitro.hailrecon.Screens.findShown;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.decor;
import static com.belvitro.hailrecon.fragments.ReconMarkerFragmentTest.dialog;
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.reconpics.ReconPicDetailFragment;
import com.dramerex.support.views.SupportListItemView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import backend.BackendState.Contact;
import backend.BackendState.Marker;
import backend.BackendState.Note;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The marker screen's sub-screens (address, map date, assignee, contacts, comments, notes, monitoring, photos),
 *  territory mode and canned responses, driven as their user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ReconMarkerSubScreensTest
{
	/**
	 * Tests read this rule's server state directly, so assertions see what the screen actually
	 * sent; some tests stop the server to make the next request fail.
	 */
	@Rule public TestBackend backend = new TestBackend();

	/**
	 * Sign-in comes first because requests made later, such as those in photo and canned, read the
	 * session token it stores.
	 */
	private ReconMarkerActivity signInAndOpen(long markerId) throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		return open(markerId);
	}

	@Test
	public void editsTheAddress() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "2201 College Heights Rd");
		// Tapping the shown street opens the address editor; waiting for exactly four visible
		// fields confirms the editor has replaced the summary before typing starts.
		waitFor(() -> editTexts(root(activity)).size() == 4);
		type(root(activity), "2201 College Heights Rd", "77 Vattier St");
		// type finds a field by its current text, so the zip field is located by its old value
		// rather than by its position.
		type(root(activity), "66502", "66506");
		tap(root(activity), "Save");
		// Waiting for both the new street and the Map Date row means the save has finished and the
		// summary screen is back.
		waitFor(() -> findShown(root(activity), "77 Vattier St") != null && findShown(root(activity), "Map Date") != null);
		Marker marker = backend.server.state().marker(1045);
		assertEquals("77 Vattier St", marker.street);
		assertEquals("66506", marker.zip);
		// City and state were not edited, so the summary line pairs the stored city and state with
		// the new zip.
		assertTrue(texts(root(activity)).contains("Manhattan, KS 66506"));
	}

	@Test
	public void setsAndClearsTheMapDate() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "Any date");
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// DatePicker months are zero-based: 5 here is the sixth month, which the assertion below
		// builds with LocalDate's one-based month 6.
		picker.updateDate(2026, 5, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> marker.fileDate != null && findShown(root(activity), "June 14, 2026") != null);
		// The stored file date is midnight UTC of the chosen day, in epoch milliseconds, not local
		// midnight.
		assertEquals(LocalDate.of(2026, 6, 14).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) marker.fileDate);

		tap(root(activity), "June 14, 2026");
		((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button only cancels, so after pending work runs the date must still be set.
		idle();
		assertTrue(marker.fileDate != null);

		// The neutral button clears the date: fileDate becomes null and the row falls back to its
		// placeholder label.
		tap(root(activity), "June 14, 2026");
		((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> marker.fileDate == null && findShown(root(activity), "Any date") != null);
	}

	@Test
	public void assignsTheMarkerOrSaysTheTeamCannotBeHad() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Marcus Webb");
		// The team list dialog fills in only after the team loads, so the wait is on the dialog's
		// text rather than on the dialog alone.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && findShown(decor(ShadowDialog.getLatestDialog()), "Priya Natarajan") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Priya Natarajan");
		waitFor(() -> findShown(root(activity), "Priya Natarajan") != null);
		// 103 is the user id of the member picked above; it is what the backend stores as
		// assignedTo.
		assertEquals(103L, (long) backend.server.state().marker(1045).assignedTo);

		// With the server down, the team request fails: the dialog must show the error text, and
		// no loading text may remain on the screen.
		backend.server.stop();
		tap(root(activity), "Priya Natarajan");
		waitFor(() -> findShown(decor(ShadowDialog.getLatestDialog()), "This team list cannot be retrieved at this time.") != null);
		assertNull(findShown(root(activity), "Loading team"));
	}

	@Test
	public void addsAContactAndEditsIt() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Add Contact");
		// The contact editor has five fields; only the first two are filled, by position, which
		// relies on editTexts returning fields in layout order.
		waitFor(() -> editTexts(root(activity)).size() == 5);
		List<EditText> fields = editTexts(root(activity));
		fields.get(0).setText("Ruth Gale");
		fields.get(1).setText("785-555-0123");
		tap(root(activity), "Save");
		waitFor(() -> findShown(root(activity), "Ruth Gale") != null && findShown(root(activity), "Map Date") != null);
		// This keeps the backend's own contact object, so later edits are checked on that same
		// object.
		Contact contact = backend.server.state().marker(1045).contacts.get(0);
		assertEquals("785-555-0123", contact.phone);

		tap(root(activity), "Ruth Gale");
		waitFor(() -> editTexts(root(activity)).size() == 5);
		type(root(activity), "785-555-0123", "785-555-0124");
		tap(root(activity), "Save");
		waitFor(() -> findShown(root(activity), "785-555-0124") != null);
		// An edit updates the existing contact in place: the list keeps one entry, and the earlier
		// reference holds the new phone.
		assertEquals(1, backend.server.state().marker(1045).contacts.size());
		assertEquals("Ruth Gale", contact.name);
		assertEquals("785-555-0124", contact.phone);

		// A save that gets no answer keeps the screen and its edits.
		tap(root(activity), "Ruth Gale");
		waitFor(() -> editTexts(root(activity)).size() == 5);
		type(root(activity), "785-555-0124", "785-555-0125");
		// The server is stopped only after typing, so the unsaved edit exists when the save fails.
		backend.server.stop();
		tap(root(activity), "Save");
		// The failure shows as a dialog containing "Exception"; idle then flushes remaining work
		// before checking that the field kept the unsaved value.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && findShown(decor(ShadowDialog.getLatestDialog()), "Exception") != null);
		idle();
		assertTrue(editTexts(root(activity)).stream().anyMatch(field -> field.getText().toString().equals("785-555-0125")));
	}

	@Test
	public void makesAContactPrimaryAndDeletesOne() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1044);
		// This is the backend's live list, so each assertion below reads the contacts as they are
		// after the preceding action.
		List<Contact> contacts = backend.server.state().marker(1044).contacts;
		tap(root(activity), "Ana Lindgren");
		waitFor(() -> findShown(root(activity), "Make primary contact") != null);

		// Signed out meanwhile: only the sign-in dialog shows, and the screen stays.
		String token = HailRecon.getString("session_token", "");
		// The real token is saved first and swapped for one the server rejects, so the confirmed
		// action takes the signed-out path; the token is restored after the dialog is dismissed.
		HailRecon.setString("session_token", "signed-out");
		tap(root(activity), "Make primary contact");
		tap(decor(dialog()), "Yes");
		waitFor(() -> findShown(decor(ShadowDialog.getLatestDialog()), "You've Been Signed Out") != null);
		// Every dialog shown so far is checked, so the signed-out path must not also have reported
		// success in an earlier dialog.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertNull(findShown(decor(shown), "Ana Lindgren is now the primary contact for this address."));
		ShadowDialog.getLatestDialog().dismiss();
		HailRecon.setString("session_token", token);

		tap(root(activity), "Make primary contact");
		tap(decor(dialog()), "Yes");
		waitFor(() -> findShown(decor(ShadowDialog.getLatestDialog()), "Ana Lindgren is now the primary contact for this address.") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Close");
		waitFor(() -> findShown(root(activity), "Map Date") != null);
		// The tapped contact, second in the list, becomes primary and the first loses it.
		assertTrue(contacts.get(1).primary && !contacts.get(0).primary);
		String screen = texts(root(activity));
		// Both searches start after the marker number text, so earlier matches on screen do not
		// count: the new primary contact must be listed first.
		assertTrue(screen.indexOf("Ana Lindgren", screen.indexOf("#1044")) < screen.indexOf("Tomas Lindgren", screen.indexOf("#1044")));

		tap(root(activity), "Tomas Lindgren");
		waitFor(() -> findShown(root(activity), "Delete contact") != null);
		tap(root(activity), "Delete contact");
		// Delete asks for confirmation in a dialog before removing anything.
		View confirm = decor(dialog());
		assertTrue(texts(confirm).contains("Are you sure you want to delete this contact?"));
		tap(confirm, "Yes");
		waitFor(() -> findShown(root(activity), "Map Date") != null);
		// Only one contact remains on the server, and the deleted name is gone from the screen.
		assertEquals(1, contacts.size());
		assertFalse(texts(root(activity)).contains("Tomas Lindgren"));
	}

	@Test
	public void editsTheComments() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1042);
		tap(root(activity), "Dented gutters on the north side.");
		// The comments editor has a single field.
		waitFor(() -> editTexts(root(activity)).size() == 1);
		type(root(activity), "Dented gutters on the north side.", "New gutters ordered.");
		tap(root(activity), "Save");
		waitFor(() -> findShown(root(activity), "New gutters ordered.") != null && findShown(root(activity), "Map Date") != null);
		assertEquals("New gutters ordered.", backend.server.state().marker(1042).comments);
	}

	@Test
	public void addsANoteWithStatusAndFollowUpThenRespondsToIt() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "Add Note");
		// "Contact Attempt?" appears only once the note editor is open.
		waitFor(() -> findShown(root(activity), "Contact Attempt?") != null);
		tap(root(activity), "Sales");
		// The status row is found by its metadata id and its action is run directly rather than
		// tapped; idle lets the chosen status reach the screen.
		item(root(activity), "ReconMarkerStatus_id", "6").getAction().run();
		idle();
		assertTrue(texts(root(activity)).contains("Inspection Scheduled"));
		editTexts(root(activity)).get(0).setText("Booked the inspection.");
		// Checking "Follow up?" reveals the assignee, date, time and duration pickers, and each is
		// opened, set and confirmed in turn.
		tap(root(activity), "Follow up?");
		tap(root(activity), "Choose assignee");
		tap(decor(dialog()), "Marcus Webb");
		// Month 11 is zero-based, so it is the twelfth month, matched below by LocalDate month 12.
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
		waitFor(() -> findShown(root(activity), "Map Date") != null && texts(root(activity)).contains("Booked the inspection."));

		assertEquals(6, marker.statusId);
		Note note = marker.notes.get(marker.notes.size() - 1);
		assertEquals("Booked the inspection.", note.note);
		// 102 is the user id of the assignee picked in the dialog.
		assertEquals(102L, (long) note.followUp.userId);
		// The follow-up instant is the chosen day's UTC midnight plus 9 h 30 min: (9 * 60 + 30) *
		// 60000 = 34,200,000 ms.
		assertEquals(LocalDate.of(2026, 12, 20).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + (9 * 60 + 30) * 60000, note.followUp.date);
		assertEquals(45, (int) note.followUp.duration);
		assertTrue(texts(root(activity)).contains("Inspection Scheduled"));
		// Saving a note also leaves the marker id under refresh_this_marker and sets needs_reload.
		assertTrue(HailRecon.getString("refresh_this_marker", "").contains("1045"));
		assertTrue(HailRecon.getBoolean("needs_reload", false));

		// Respond opens the note editor prefilled with the note but without follow-up controls;
		// saving the reply marks the follow-up answered.
		tap(root(activity), "Respond");
		waitFor(() -> findShown(root(activity), "Contact Attempt?") != null);
		assertTrue(texts(root(activity)).contains("Booked the inspection."));
		assertNull(findShown(root(activity), "Follow up?"));
		editTexts(root(activity)).get(0).setText("Inspection done.");
		tap(root(activity), "Save");
		waitFor(() -> note.followUp.answered);
		assertEquals("Inspection done.", marker.notes.get(marker.notes.size() - 1).note);
	}

	@Test
	public void clearDropsTheFollowUpTimeAndANoteThatGetsNoAnswerStays() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Add Note");
		waitFor(() -> findShown(root(activity), "Contact Attempt?") != null);
		tap(root(activity), "Follow up?");
		tap(root(activity), "Choose time");
		// Clear stores an empty string under _time; the "unset" default shows the key was written
		// and is not merely absent.
		tap(decor(dialog()), "Clear");
		assertEquals("", HailRecon.getString("_time", "unset"));

		editTexts(root(activity)).get(0).setText("Left a door hanger.");
		backend.server.stop();
		tap(root(activity), "Save");
		waitFor(() -> findShown(decor(ShadowDialog.getLatestDialog()), "Exception") != null);
		idle();
		// After the failure dialog, the editor must still be open and still hold the typed note.
		assertEquals("Left a door hanger.", editTexts(root(activity)).get(0).getText().toString());
		assertTrue(texts(root(activity)).contains("Contact Attempt?"));
	}

	@Test
	public void monitorsForASizeAndStops() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		Marker marker = backend.server.state().marker(1045);
		tap(root(activity), "--- not being monitored ---");
		// Picking a size stores it as the marker's monitoredSize; "Don't Monitor" later sets it
		// back to null.
		tap(decor(dialog()), "Monitor for 2.0\" hail");
		waitFor(() -> findShown(root(activity), "Monitoring for 2.0\" Hail") != null);
		assertEquals(2.0, marker.monitoredSize, 0);

		tap(root(activity), "Monitoring for 2.0\" Hail");
		tap(decor(dialog()), "Don't Monitor");
		waitFor(() -> findShown(root(activity), "--- not being monitored ---") != null);
		assertNull(marker.monitoredSize);
	}

	@Test
	public void listsThePhotosOrSaysWhyNot() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The two photos are 0.006 degrees of latitude apart, about 0.41 mile. They are added
		// before the marker opens so that its photo count reads two.
		photo(1042, 39.184, -96.579);
		photo(1042, 39.19, -96.579);
		ReconMarkerActivity activity = open(1042);
		tap(root(activity), "2 Photos");
		waitFor(() -> texts(root(activity)).contains("Taken at location"));
		String list = texts(root(activity));
		assertTrue(list, list.contains("Dana Reyes") && list.contains("Taken 0.41 mi N"));
		tap(root(activity), "Taken at location");
		// Tapping a photo row replaces the content fragment with the photo detail fragment.
		waitFor(() -> activity.getFragmentManager().findFragmentById(com.dramerex.support.R.id.support_activity_content) instanceof ReconPicDetailFragment);

		// Marker 1045 has no photos, so its list shows the empty message.
		ReconMarkerActivity empty = open(1045);
		tap(root(empty), "No Photos");
		waitFor(() -> findShown(root(empty), "No photos available") != null);

		ReconMarkerActivity lost = open(1046);
		// The bad token is set only after the marker screen has loaded, so only the photo list
		// request fails.
		HailRecon.setString("session_token", "signed-out");
		tap(root(lost), "No Photos");
		waitFor(() -> texts(root(lost)).contains("Unable to view photos: "));
	}

	/** A photo taken at the point and uploaded, as the camera leaves it. */
	private static void photo(long markerId, double lat, double lng) throws Exception
	{
		String token = HailRecon.getString("session_token", "");
		// AddPhoto answers with JSON that holds the new photo's id. PhotoUploaded then reports an
		// uploaded size equal to the declared Size of 1000.
		String id = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddPhoto", new String[][] { { "Token", token },
			{ "ReconMarker_id", "" + markerId }, { "Lat", "" + lat }, { "Long", "" + lng }, { "Width", "640" }, { "Height", "480" }, { "Size", "1000" } }))
			.getString("ReconPic_id");
		HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/PhotoUploaded", new String[][] { { "Token", token }, { "ReconPic_id", id }, { "UploadedSize", "1000" } });
	}

	@Test
	public void territoryModeShowsTheTerritoryUntilItsExit() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		ReconActivity2 map = Robolectric.buildActivity(ReconActivity2.class).setup().get();
		// The map fragment and its map appear after setup, so both are waited for before territory
		// mode is entered for territory 21.
		waitFor(() -> map.getReconMapFragment() != null && map.getReconMapFragment().getMap() != null);
		map.getReconMapFragment().enterTerritoryMode(21);
		waitFor(() -> findShown(root(map), "Exit Territory Mode") != null && findShown(root(map), "Manhattan West") != null);
		assertTrue(map.getReconMapFragment().viewing_territory);

		tap(root(map), "Exit Territory Mode");
		// Exiting is checked right after the tap, with no wait, so the flag and the territory name
		// must go synchronously.
		assertFalse(map.getReconMapFragment().viewing_territory);
		assertNull(findShown(root(map), "Manhattan West"));
	}

	@Test
	public void cannedResponsesFillTheNoteOrAreDeleted() throws Exception
	{
		ReconMarkerActivity activity = signInAndOpen(1045);
		tap(root(activity), "Add Note");
		// Once the note editor is open, the canned-response list is opened by running the
		// fragment's action directly.
		waitFor(() -> findShown(root(activity), "Contact Attempt?") != null);
		((ReconMarkerAddNoteFragment) content(activity)).showCannedResponses().run();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && findShown(decor(ShadowDialog.getLatestDialog()), "Nobody home, left a door hanger.") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Nobody home, left a door hanger.");
		waitFor(() -> editTexts(root(activity)).size() == 1 && editTexts(root(activity)).get(0).getText().toString().equals("Nobody home, left a door hanger."));
		// Picking a canned response also sets the note's status to "2" and flags it as a contact
		// attempt, through the _status and _contact_attempt preferences.
		assertEquals("2", HailRecon.getString("_status", ""));
		assertTrue(HailRecon.getBoolean("_contact_attempt", false));

		// The current latest dialog is remembered so that the wait below passes only once a new
		// list dialog has been shown.
		Dialog first = ShadowDialog.getLatestDialog();
		((ReconMarkerAddNoteFragment) content(activity)).showCannedResponses().run();
		waitFor(() -> ShadowDialog.getLatestDialog() != first && findShown(decor(ShadowDialog.getLatestDialog()), "Nobody home, left a door hanger.") != null);
		tap(decor(ShadowDialog.getLatestDialog()), "Delete");
		// Delete acts on the server, so the wait polls the server's list until one entry remains.
		waitFor(() -> canned("ReconMarkerNoteCannedResponses") == 1);

		// The territory list returns its pick to the screen that opened it.
		activity.setContentFragment(new ReconMarkerCannedResponseFragment());
		// Picking a response on this screen finishes the activity with a result intent whose
		// status id and contact-attempt flag are both strings.
		waitFor(() -> findShown(root(activity), "Interested, wants a free inspection.") != null);
		tap(root(activity), "Interested, wants a free inspection.");
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("5", result.getStringExtra("ReconMarkerStatus_id"));
		assertEquals("true", result.getStringExtra("ContactAttempt"));
	}

	private static Fragment content(Activity activity)
	{
		// Sub-screens are swapped into this support content container, so the fragment found here
		// is the current sub-screen.
		return activity.getFragmentManager().findFragmentById(com.dramerex.support.R.id.support_activity_content);
	}

	private static int canned(String list)
	{
		try
		{
			// The count comes from the server's list for the stored token. Any failure, including
			// a reply that is not an array, yields -1, which never equals a real count.
			return new JSONArray(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/" + list, new String[][] { { "Token", HailRecon.getString("session_token", "") } })).length();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	// ---------------------------------------------------------------------------------------

	/** Replaces the text of the field that shows the old text. */
	static void type(View root, String old_text, String new_text)
	{
		// Only the first visible field whose text equals old_text is changed; if none matches, the
		// test fails with the missing text in the message.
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
		// A view that is not VISIBLE hides its whole subtree, so recursion stops here and its
		// fields are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return fields;
		if (view instanceof EditText)
			fields.add((EditText) view);
		// Children are visited in index order, depth-first, so the result follows layout order,
		// and tests index into it.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fields.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
		return fields;
	}

	static View first(View view, Class<?> type)
	{
		// The root itself can match; unlike editTexts, this search ignores visibility and returns
		// null when no view of the type exists.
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
		// value.equals is used, so a row whose metadata lacks the key (null) never matches; the
		// first depth-first match is returned.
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

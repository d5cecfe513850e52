/*
 * Tests the phone's favourite-contacts settings screens end to end against a fake contacts
 * provider registered under the "com.android.contacts" authority. setUp opens the settings
 * activity from the launcher row. pick() starts the picker from the add button and feeds its
 * result back. saved() reads the JSON stored in the "CymenexAndroidWearSettings" preferences, so
 * assertions check what was stored, not what is on screen. The view helpers always search the
 * fragment currently in the settings container, so they follow each change from list to detail to
 * vibration recorder.
 */
package com.cymenex.app.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.app.ui.fragments.AWFragmentSettingsContactDetail;
import com.cymenex.app.ui.fragments.AWFragmentSettingsVibrationPattern;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.settings.AWSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsTest {
	/** The contacts provider's phone data rows the picker chooses from: data id, contact id, name, number. */
	public static class Contacts extends ContentProvider {
		/**
		 * The second row has no name; the list and stored data then show it by its number.
		 */
		static final Object[][] PHONES = { { 11L, 1L, "Ada Byron", "+15550101" }, { 12L, 2L, null, "+15550102" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] phone : PHONES) {
				if (!uri.equals(Uri.withAppendedPath(Data.CONTENT_URI, phone[0].toString()))) continue;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Each requested column is mapped to its place in PHONES, and columns outside
					// the four get null. For example, a projection {NUMBER, DISPLAY_NAME} on data
					// id 11 yields {"+15550101", "Ada Byron"}.
					int column = Arrays.asList(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER).indexOf(projection[i]);
					row[i] = column < 0 ? null : phone[column];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * The provider is read-only; the write methods change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private AWActivitySettings activity;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// The provider is registered before the settings open, so the first pick can already query
		// it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// The user opens the favourite contacts row of the launcher.
		activity = Host.openSettings(R.id.row_favorite_contacts);
	}

	@Test
	public void favouritesAddedReorderedRemovedAndEditedInTheirDetail() {
		pick(Activity.RESULT_OK, 11);
		// Picking a contact goes straight to its detail page, and back() returns to the list.
		assertTrue(page() instanceof AWFragmentSettingsContactDetail);
		back();
		pick(Activity.RESULT_OK, 12);
		back();
		assertEquals(Arrays.asList("Ada Byron", "+15550102"), names(saved()));

		// The unnamed contact is dragged above Ada, then deleted with its row's button.
		ListView list = list();
		// The saved order follows the drag from row 1 to row 0.
		Host.dragRow(list, 1, 0);
		assertEquals(Arrays.asList("+15550102", "Ada Byron"), names(saved()));
		// After the drag, row 0 is the unnamed contact.
		list.getChildAt(0).findViewById(R.id.quickReplyDeleteButton).performClick();
		Host.idle();
		assertEquals(Arrays.asList("Ada Byron"), names(saved()));

		// Ada's detail: relationship, a recorded vibration that plays and is then deleted, replies.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle();
		assertEquals("Ada Byron", ((TextView) view(R.id.text_contact_name)).getText().toString());
		((Spinner) view(R.id.spinner_contact_relationship)).setSelection(AWContact.AWRelationship.FRIEND.ordinal());
		Host.idle();
		assertEquals(AWContact.AWRelationship.FRIEND, saved().get(0).getRelationship());

		click(R.id.button_edit_custom_vibration);
		// Down and up times pair into presses: (1000, 1200) and (1500, 1650). That gives a leading
		// 0, a press of 200, a gap of 1500 − 1200 = 300 and a press of 150, which is the pattern
		// saved below.
		record(1000, 1200, 1500, 1650);
		click(R.id.button_save_custom_vibration);
		assertEquals(Arrays.asList(0L, 200L, 300L, 150L), saved().get(0).getVibrationPattern());
		click(R.id.button_play_custom_vibration);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Play passes the saved pattern to the Vibrator unchanged.
		assertArrayEquals(new long[] { 0, 200, 300, 150 }, shadowOf(vibrator).getPattern());
		click(R.id.button_delete_custom_vibration);
		// Deleting leaves no pattern at all (null), not an empty list.
		assertNull(saved().get(0).getVibrationPattern());

		addReply("On my way");
		// The empty reply is dropped, so the list holds only the two texts.
		addReply("");
		addReply("Call you later");
		AWContact ada = saved().get(0);
		assertEquals(Arrays.asList("On my way", "Call you later"), ada.getCustomReplies());
		// Editing the detail updates the contact without adding a second one.
		assertEquals(1, saved().size());

		// Opened again, the detail shows the saved relationship and keeps it.
		back();
		list().performItemClick(list().getChildAt(0), 0, 0);
		Host.idle();
		assertEquals(AWContact.AWRelationship.FRIEND, ((Spinner) view(R.id.spinner_contact_relationship)).getSelectedItem());
		assertEquals(AWContact.AWRelationship.FRIEND, saved().get(0).getRelationship());
		// Each page's spinner went with its view: the container holds only the shown page's.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.settings_activity_container);
		int spinners = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			// Counts ProgressBar children directly inside the container.
			if (container.getChildAt(i) instanceof ProgressBar) spinners++;
		}
		assertEquals(1, spinners);
	}

	@Test
	public void cancelledOrUnknownPickAddsNothing() {
		pick(Activity.RESULT_CANCELED, 11);
		// Row 99 is not in PHONES, so the provider returns no row for it.
		pick(Activity.RESULT_OK, 99);
		// Neither pick adds a row or a stored contact.
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, saved().size());
	}

	@Test
	public void reRecordingStartsOverAfterFiveQuietSecondsAndBackKeepsTheSavedPattern() {
		pick(Activity.RESULT_OK, 11);
		click(R.id.button_edit_custom_vibration);
		// This first recording, one press of 300, is saved as 0, 300.
		record(1000, 1300);
		click(R.id.button_save_custom_vibration);

		click(R.id.button_edit_custom_vibration);
		record(2000, 2100);
		// Five quiet seconds after the last tap show the timeout text.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view(R.id.textView_tap_timeout).getVisibility());
		// The taps after the timeout start a new pattern and the 2000 tap is dropped. The presses
		// are 9100 − 9000 = 100 and 9500 − 9400 = 100, with a gap of 9400 − 9100 = 300, giving 0,
		// 100, 300, 100.
		record(9000, 9100, 9400, 9500);
		// The new pattern is only in the fragment's field and has not been saved.
		assertEquals(Arrays.asList(0L, 100L, 300L, 100L), ((AWFragmentSettingsVibrationPattern) page()).vibrationPattern);
		back();
		// Leaving with back() and no save keeps the earlier pattern, both through AWSettings and
		// in the stored JSON.
		assertEquals(Arrays.asList(0L, 300L), AWSettings.getFavoriteContacts(activity).get(0).getVibrationPattern());
		assertEquals(Arrays.asList(0L, 300L), saved().get(0).getVibrationPattern());
	}

	/** The add button starts the picker; the picker's answer comes back through the activity. */
	private void pick(int result, long phoneRow) {
		click(R.id.btn_add_favorite_contact);
		// Checks that the picker asks for a phone number, then answers with a data URI of the same
		// form the fake provider matches.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(Phone.CONTENT_TYPE, picker.getType());
		// Passing the started intent back lets the activity match the result to its request.
		shadowOf(activity).receiveResult(picker, result, new Intent().setData(Uri.withAppendedPath(Data.CONTENT_URI, String.valueOf(phoneRow))));
		Host.idle();
	}

	/** Taps on the vibration area, given as down and up times in pairs. */
	private void record(long... times) {
		View area = view(R.id.layout_tap_custom_vibration);
		// Times are read as down, up pairs; an odd count throws at times[i + 1].
		for (int i = 0; i < times.length; i += 2) {
			Host.tap(area, times[i], times[i + 1]);
		}
	}

	private void addReply(String text) {
		click(R.id.btn_add_reply_shortcut);
		// Types the reply into the dialog the add button opened and confirms it.
		Host.typeAndOk(text);
	}

	private Fragment page() {
		// Returns whichever fragment the last navigation left in the container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.settings_activity_container);
	}

	private View view(int id) {
		return page().getView().findViewById(id);
	}

	private ListView list() {
		return (ListView) view(android.R.id.list);
	}

	private void click(int id) {
		view(id).performClick();
		// Idles after each click so any page change or save is done before the next step.
		Host.idle();
	}

	private void back() {
		activity.onBackPressed();
		Host.idle();
	}

	/** The favourites as saved, read back from the preferences as a new process would. */
	private List<AWContact> saved() {
		// The "[]" default gives an empty list when nothing has been stored yet, which the
		// cancelled-pick test relies on.
		String json = activity.getSharedPreferences("CymenexAndroidWearSettings", Context.MODE_PRIVATE).getString("FavoriteContactsSettings", "[]");
		// The anonymous TypeToken subclass keeps the generic type, so Gson builds AWContact
		// objects rather than maps.
		return new Gson().fromJson(json, new TypeToken<ArrayList<AWContact>>() {}.getType());
	}

	private static List<String> names(List<AWContact> contacts) {
		List<String> names = new ArrayList<>();
		for (AWContact contact : contacts) names.add(contact.getDisplayName());
		return names;
	}
}

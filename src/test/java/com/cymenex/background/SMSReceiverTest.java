/*
 * Feeds a raw SMS-received broadcast to the phone and checks what reaches the watch. setUp fills
 * in-memory contacts and SMS tables with three senders: a starred contact, a plain contact and an
 * unknown number. deliverPdu builds each message as a GSM SMS-DELIVER PDU, optionally one part of
 * a concatenated message. The test checks that parts are joined, the sender's contact is attached,
 * and the SMS history is limited and ordered. PhoneProviders answers the app's content queries
 * from these tables. CymenexServiceTest reuses it too.
 */
package com.cymenex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.cymenex.Host;
import com.cymenex.coffee.models.ReceivedSms;
import com.google.android.gms.wearable.DataLayerHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
	/**
	 * Ann is starred, Bob is not, and the stranger has no contact row, so the three senders cover
	 * a favourite, a plain contact and an unknown number.
	 */
	static final String ANN = "+15551230001", BOB = "+15559870002", STRANGER = "+15550000003";

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		PhoneProviders.install();
		PhoneProviders.phone(11, "Ann Lee", ANN, true);
		PhoneProviders.phone(12, "Bob Ray", BOB, false);
		PhoneProviders.sms(ANN, Telephony.Sms.MESSAGE_TYPE_INBOX, "Are you free?", 1000);
		PhoneProviders.sms(ANN, Telephony.Sms.MESSAGE_TYPE_SENT, "Yes", 2000);
		// Ann's draft is stored next to her inbox and sent messages, and it must stay out of her
		// history.
		PhoneProviders.sms(ANN, Telephony.Sms.MESSAGE_TYPE_DRAFT, "not sent", 3000);
		// Bob gets eleven inbox messages, m0 to m10, dated 0 to 10. That is one more than the ten
		// his history keeps, so it comes back cut and flagged truncated.
		for (int i = 0; i <= 10; i++) PhoneProviders.sms(BOB, Telephony.Sms.MESSAGE_TYPE_INBOX, "m" + i, i);
	}

	@Test
	public void receivedPartsReachTheWatchJoinedWithContactAndHistory() {
		CymenexService service = Host.startPhoneService();
		DataLayerHost.takeMessages();

		// The radio's broadcast: Ann's message in two parts (with a concatenation header), Bob's and a stranger's between them.
		Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp").putExtra("pdus", new Object[] {
				deliverPdu(ANN, "Running late, ", 1, 2), deliverPdu(BOB, "Call me?", 0, 0),
				deliverPdu(ANN, "see you at six.", 2, 2), deliverPdu(STRANGER, "Hi", 0, 0) });
		// The broadcast goes to the SMS receiver, and the start intent it queues is then replayed
		// into the service.
		Host.app().sendBroadcast(received);
		Host.idle();
		service.onStartCommand(Host.nextStartedService(CymenexService.class), 0, 2);

		@SuppressWarnings("unchecked")
		List<ReceivedSms> toWatch = (List<ReceivedSms>) Host.sent("/receivedSMS").get(0);
		// Four PDUs become three messages. Ann's two parts, with Bob's and the stranger's in
		// between, are joined, and the results follow the order of each sender's first part.
		assertEquals(3, toWatch.size());
		ReceivedSms ann = toWatch.get(0), bob = toWatch.get(1), stranger = toWatch.get(2);
		assertEquals("Running late, see you at six.", ann.message);
		assertEquals(ANN, ann.address);
		assertEquals(1426345766000L, ann.timestampMillis); // 2015-03-14 15:09:26 UTC, as the PDU says
		assertEquals("Ann Lee", ann.contact.getDisplayName());
		assertTrue(ann.contact.getIsFavorite()); // starred, so a favourite since the service started
		// History is newest first, labels the user's sent message "Me", and leaves out the draft.
		assertEquals(Arrays.asList("Me", "Ann Lee"), ann.history.senders);
		assertEquals(Arrays.asList("Yes", "Are you free?"), ann.history.messages);
		assertFalse(ann.history.truncated);

		assertEquals("Call me?", bob.message);
		assertEquals(12, bob.contact.getContactID());
		assertEquals("Bob Ray", bob.contact.getDisplayName());
		assertFalse(bob.contact.getIsFavorite());
		assertEquals(10, bob.history.messages.size());
		assertEquals("m10", bob.history.messages.get(0));
		assertTrue(bob.history.truncated);

		assertEquals("Hi", stranger.message);
		// With no contact row, the display name falls back to the number and the history is empty.
		assertEquals(STRANGER, stranger.contact.getDisplayName());
		assertEquals(0, stranger.history.messages.size());
	}

	/** A GSM SMS-DELIVER PDU with 7-bit text, no service centre, sent 2015-03-14 15:09:26 UTC; part > 0 adds a concatenation header. */
	static byte[] deliverPdu(String from, String text, int part, int parts) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC address
		pdu.write(part > 0 ? 0x44 : 0x04); // SMS-DELIVER, no more messages, user data header when a part
		// Drops the leading '+'. The address length byte counts digits, not bytes, so
		// "15551230001" gives 11.
		String digits = from.substring(1);
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		// Digits are packed two per byte with the later digit in the high nibble, and an odd count
		// pads the last high nibble with 0xF. So "15" becomes 0x51 and a final lone "1" becomes
		// 0xF1.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0); // protocol id
		pdu.write(0); // GSM 7-bit
		// The timestamp is swapped BCD: year 15, month 3, day 14, hour 15, minute 9, second 26 and
		// a zero time zone. Each value is written units digit first, so 15 becomes 0x51 and 26
		// becomes 0x62.
		for (int v : new int[] { 15, 3, 14, 15, 9, 26, 0 }) pdu.write((v % 10) << 4 | v / 10);
		// Concatenation header: a header length of 5, then element 0 of length 3 carrying
		// reference 42, the total number of parts and this part's number. Both of Ann's parts
		// share reference 42, which is what lets them be joined.
		byte[] header = part > 0 ? new byte[] { 5, 0, 3, 42, (byte) parts, (byte) part } : new byte[0];
		// Text starts on a septet boundary after the header. A 6-byte header is 48 bits, rounded
		// up to 7 septets with one fill bit. Without a header, skip is 0. The length byte counts
		// septets, this skip included.
		int skip = (header.length * 8 + 6) / 7, septets = skip + text.length();
		// Bytes needed for all septets, rounded up. "Call me?" is 8 septets, 56 bits, 7 bytes.
		// "Running late, " as a part is 7 + 14 = 21 septets, 147 bits, 19 bytes.
		byte[] data = new byte[(septets * 7 + 7) / 8];
		System.arraycopy(header, 0, data, 0, header.length);
		for (int i = 0; i < text.length(); i++) {
			int bit = (skip + i) * 7, c = text.charAt(i); // letters, digits and ".,?! " have the same codes in the GSM alphabet
			// Each 7-bit character is ORed in at its bit offset, lowest bits first. The compound
			// assignment keeps only the low 8 bits in the byte.
			data[bit / 8] |= c << (bit % 8);
			// At offsets 0 and 1 all 7 bits fit in one byte; from offset 2 upward the rest spills
			// into the next byte. For example, at bit 14 (offset 6) the low 2 bits go to byte 1
			// and c >> 2 puts the other 5 into byte 2.
			if (bit % 8 > 1) data[bit / 8 + 1] |= c >> (8 - bit % 8);
		}
		pdu.write(septets);
		pdu.write(data, 0, data.length);
		return pdu.toByteArray();
	}

	/** The phone's contacts and SMS providers, as SQLite tables: phone numbers (Phone rows, PhoneLookup) and messages. */
	public static class PhoneProviders extends ContentProvider {
		/**
		 * One in-memory database, shared by both registered authorities. install replaces it, so
		 * each test starts with empty tables.
		 */
		static SQLiteDatabase db;

		static void install() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE phone (contact_id INTEGER, display_name TEXT, data1 TEXT, photo_id INTEGER, photo_file_id INTEGER,"
					+ " starred INTEGER, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
			// The lookup view exposes contact_id again as _id, next to every phone column.
			db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, * FROM phone");
			db.execSQL("CREATE TABLE sms (address TEXT, type INTEGER, body TEXT, date INTEGER)");
			// The same class serves the contacts authority and the "sms" authority, and query
			// tells them apart by URI.
			Robolectric.setupContentProvider(PhoneProviders.class, ContactsContract.AUTHORITY);
			Robolectric.setupContentProvider(PhoneProviders.class, "sms");
		}

		static void phone(long contactId, String name, String number, boolean starred) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contactId);
			row.put("display_name", name);
			row.put("data1", number);
			row.put("starred", starred ? 1 : 0);
			db.insert("phone", null, row);
		}

		static void sms(String address, int type, String body, long date) {
			db.execSQL("INSERT INTO sms VALUES (?, ?, ?, ?)", new Object[] { address, type, body, date });
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			// A query on the sms authority with no path reads the sms table. It passes the
			// caller's projection, selection and order through unchanged.
			if (uri.getAuthority().equals("sms") && path.isEmpty()) return db.query("sms", projection, selection, args, null, null, order);
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return db.query("phone", projection, selection, args, null, null, order);
			// A phone_lookup/<number> path ignores the caller's selection and order. It matches
			// the number exactly against data1.
			if (path.size() == 2 && path.get(0).equals("phone_lookup"))
				return db.query("phone_lookup", projection, "data1 = ?", new String[] { path.get(1) }, null, null, null);
			return null; // photos: none
		}

		/**
		 * The remaining operations do nothing, since the tests fill the tables through db
		 * directly.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}

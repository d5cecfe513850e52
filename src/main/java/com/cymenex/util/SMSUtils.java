package com.cymenex.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.coffee.utils.ContactsHelperShared;
import com.cymenex.settings.AWSettings;

import java.util.ArrayList;

public class SMSUtils {
	/**
	 * The most messages a history holds; an older one makes it truncated.
	 */
	private static final int SMS_HISTORY_LENGTH = 10;
	private static final String SMS_HISTORY_ME = "Me";

	/**
	 * A text too long for one SMS goes as a multipart message.
	 */
	public static void sendSMS(Context ctx, String address, String message) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(message);
			if(parts.size() > 1) {
				smsManager.sendMultipartTextMessage(address, null, parts, null, null);
			} else {
				smsManager.sendTextMessage(address, null, message, null, null);
			}
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	/**
	 * Opens the SMS composer for the number, with the message filled in when there is one.
	 */
	public static void openMessageComposerOnPhone(Context ctx, String number, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		if(message != null) {
			intent.putExtra("sms_body", message);
		}
		// Started from a service, so it needs a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	/**
	 * A favorite with this number is returned as that favorite. Otherwise the contact the number
	 * belongs to, or for an unknown number a contact named by the number.
	 */
	public static AWContact getContactFromPhoneNumber(Context ctx, String number) {
		for(AWContact favorite : AWSettings.getFavoriteContacts(ctx)) {
			if(ContactsHelperShared.samePhoneNumber(number, favorite.getPrimaryPhoneNumber())) {
				return favorite;
			}
		}
		AWContact contact = new AWContact(-1, number, number);
		Cursor c = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			c = ctx.getContentResolver().query(uri,
					new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID, PhoneLookup.PHOTO_FILE_ID }, null, null, null);
			if(c != null && c.moveToFirst()) {
				contact = new AWContact(c.getLong(0), c.isNull(1) ? number : c.getString(1), number);
				if(!c.isNull(2)) contact.setThumbnailID(c.getLong(2));
				if(!c.isNull(3)) contact.setPhotoID(c.getLong(3));
			}
		} catch(Exception e) {
			AWException.log(e);
		} finally {
			if(c != null) c.close();
		}
		return contact;
	}

	/**
	 * The contact of the phone data row the contact picker returns, or null when there is none.
	 */
	public static AWContact getContactFromID(Context ctx, Uri phoneUri) {
		AWContact contact = null;
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(phoneUri, ContactsHelper.PHONE_PROJECTION, null, null, null);
			if(c != null && c.moveToFirst()) {
				contact = ContactsHelper.contactFromPhoneRow(c);
			}
		} catch(Exception e) {
			AWException.log(e);
		} finally {
			if(c != null) c.close();
		}
		return contact;
	}

	/**
	 * The latest messages with the sender of message, newest at index 0, received ones under the
	 * contact's name and sent ones under "Me". Truncated when older ones exist.
	 */
	public static ReceivedSms.History getSMSHistory(Context ctx, SmsMessage message, AWContact contact) {
		ReceivedSms.History history = new ReceivedSms.History();
		history.senders = new ArrayList<String>();
		history.messages = new ArrayList<String>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Telephony.Sms.CONTENT_URI,
					new String[] { Telephony.Sms.TYPE, Telephony.Sms.BODY },
					Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.TYPE + " IN (?, ?)",
					new String[] { message.getOriginatingAddress(), String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT) },
					Telephony.Sms.DATE + " DESC");
			while(c != null && c.moveToNext()) {
				if(history.messages.size() == SMS_HISTORY_LENGTH) {
					history.truncated = true;
					break;
				}
				boolean received = c.getInt(0) == Telephony.Sms.MESSAGE_TYPE_INBOX;
				history.senders.add(received ? contact.getDisplayName() : SMS_HISTORY_ME);
				history.messages.add(c.getString(1));
			}
		} catch(Exception e) {
			AWException.log(e);
		} finally {
			if(c != null) c.close();
		}
		return history;
	}
}

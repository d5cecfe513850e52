package com.cymenex.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactsHelper {
	/**
	 * The columns contactFromPhoneRow reads, in its order.
	 */
	static final String[] PHONE_PROJECTION = new String[] {
			Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, Phone.PHOTO_FILE_ID
	};

	/**
	 * The starred contacts that have a phone number, one each, as favorites. A contact's
	 * default number comes first, so it is the one taken.
	 */
	public static ArrayList<AWContact> favoriteContacts(Context ctx) {
		ArrayList<AWContact> favorites = new ArrayList<AWContact>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION,
					Phone.STARRED + " = ?", new String[] { "1" },
					Phone.DISPLAY_NAME + " ASC, " + Phone.CONTACT_ID + " ASC, " + Phone.IS_SUPER_PRIMARY + " DESC, " + Phone.IS_PRIMARY + " DESC");
			HashSet<Long> seen = new HashSet<Long>();
			while(c != null && c.moveToNext()) {
				AWContact contact = contactFromPhoneRow(c);
				if(seen.add(contact.getContactID())) {
					contact.setIsFavorite(true);
					favorites.add(contact);
				}
			}
		} catch(Exception e) {
			AWException.log(e);
		} finally {
			if(c != null) c.close();
		}
		return favorites;
	}

	/**
	 * A contact from a row of PHONE_PROJECTION; one without a name is named by its number. No
	 * photo leaves the IDs at -1.
	 */
	static AWContact contactFromPhoneRow(Cursor c) {
		AWContact contact = new AWContact(c.getLong(0), c.isNull(1) ? c.getString(2) : c.getString(1), c.getString(2));
		if(!c.isNull(3)) contact.setThumbnailID(c.getLong(3));
		if(!c.isNull(4)) contact.setPhotoID(c.getLong(4));
		return contact;
	}
}

package com.cymenex.coffee.utils;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Phone number helpers for both apps.
 */
public class ContactsHelperShared {
	/**
	 * One form for every way of writing a number: E.164 read in the device's country, or the
	 * bare digits and '+' when it is no full number (short codes). Null gives "".
	 */
	public static String canonicalizePhoneNumber(String number) {
		String e164 = number == null ? null : PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry());
		return e164 != null ? e164 : PhoneNumberUtils.normalizeNumber(number);
	}

	public static boolean samePhoneNumber(String number1, String number2) {
		return PhoneNumberUtils.compare(number1, number2);
	}
}

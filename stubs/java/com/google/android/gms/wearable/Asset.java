// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Asset {
	final byte[] data;
	final String digest;

	private Asset(byte[] data) {
		this.data = data;
		try {
			digest = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Asset createFromBytes(byte[] data) {
		return new Asset(data);
	}
}

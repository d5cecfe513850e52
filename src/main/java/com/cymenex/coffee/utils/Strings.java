package com.cymenex.coffee.utils;

import com.cymenex.coffee.AWException;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Strings {
	/**
	 * Reads the stream to its end as UTF-8 and closes it. A failed read gives the fallback.
	 */
	public static String toString(InputStream in, String fallback) {
		try {
			return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		} catch(Exception e) {
			AWException.log(e);
			return fallback;
		} finally {
			Closeables.closeQuietly(in);
		}
	}
}

package com.cymenex.coffee.utils;

import com.cymenex.coffee.AWException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Strings {
	/**
	 * Reads the stream to its end as UTF-8 and closes it. A failed read gives the fallback.
	 */
	public static String toString(InputStream in, String fallback) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch(Exception e) {
			AWException.log(e);
			return fallback;
		} finally {
			try {
				in.close();
			} catch(Exception e) {
			}
		}
	}
}

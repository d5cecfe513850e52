package com.cymenex.util;

import com.cymenex.coffee.AWException;
import com.splunk.mint.Mint;

/**
 * The phone's exception handler: hands every exception to the crash reporter.
 */
public class PhoneExceptionHandler implements AWException.ExceptionHandler {
	@Override
	public void log(Exception ex) {
		Mint.logException(ex);
	}

	@Override
	public void logWithMessage(Exception ex, String message, String params) {
		Mint.logExceptionMessage(message, params, ex);
	}

	/**
	 * The process is about to die, so the report is flushed at once.
	 */
	@Override
	public void logUncaughtException(Thread thread, Throwable ex) {
		Mint.logException(ex instanceof Exception ? (Exception) ex : new Exception(ex));
		Mint.flush();
	}
}

/*
 * Funnels exceptions into the platform log and an optional pluggable ExceptionHandler. Reports
 * made before setExceptionHandler is called are held in a static queue and replayed once a handler
 * arrives. AWUncaughtExceptionHandler installs a process-wide default handler that routes crashes
 * through logUncaughtException and then hands them to whatever default handler existed before. All
 * state is static, so one handler serves the whole process.
 */
package com.cymenex.coffee;

import java.util.ArrayList;
import java.util.List;

public class AWException
{
	/**
	 * Receiver for every report; it is installed through setExceptionHandler.
	 */
	public interface ExceptionHandler
	{
		void log(Exception ex);
		void logWithMessage(Exception ex, String message, String params);
		void logUncaughtException(Thread thread, Throwable ex);
	}
	
	public static class AWUncaughtExceptionHandler
	{
		/**
		 * Logs the crash first, then passes it to the previous default handler, so the platform's
		 * normal crash handling still runs.
		 */
		private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
			{	
				@Override
				public void uncaughtException(Thread thread, Throwable ex)
				{
					logUncaughtException(thread, ex);
					mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			};
			
		private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
		
		public AWUncaughtExceptionHandler()
		{
			// The previous default is captured before being replaced so that the chained call in
			// uncaughtException can forward to it.
			mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (mDefaultUncaughtExceptionHandler instanceof AWUncaughtExceptionHandler)
			{
				AWException.log(new Exception("Setting UncaughtExceptionHandler twice on same thread"));
			}
			else
			{
				Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
			}
		}
	};
	
	private static ExceptionHandler   exceptionHandler;
	/**
	 * Holds reports made while no handler is set. Entries are replayed through log only, so a
	 * message and params given to logWithMessage are not kept.
	 */
	private static List<Exception>    queuedExceptions = new ArrayList<Exception>();

	public static void setExceptionHandler(ExceptionHandler _exceptionHandler)
	{
		exceptionHandler = _exceptionHandler;
		// Drains the backlog in arrival order and then empties it, so each queued exception is
		// delivered once.
		for(Exception ex : queuedExceptions)
		{
			exceptionHandler.log(ex);
		}
		queuedExceptions.clear();
	}

	public static void log(Exception ex)
	{
		// Local logging failures are swallowed so that forwarding to the handler below still
		// happens.
		try
		{
			if(ex.getMessage() != null) AWLog.e(ex.getMessage());
			ex.printStackTrace();
		}
		catch(Exception ex2)
		{
		}
		
		if(exceptionHandler != null)
		{
			exceptionHandler.log(ex);
		}
		else
		{
			queuedExceptions.add(ex);
		}
	}

	public static void logWithMessage(Exception ex, String message, String params)
	{
		try
		{
			if(ex.getMessage() != null) AWLog.e(ex.getMessage());
			ex.printStackTrace();
		}
		catch(Exception ex2)
		{
		}
		
		if(exceptionHandler != null)
		{
			exceptionHandler.logWithMessage(ex, message, params);
		}
		else
		{
			queuedExceptions.add(ex);
		}
	}

	/**
	 * Unlike log and logWithMessage, nothing is queued here: an uncaught failure before a handler
	 * is set reaches only the local log.
	 */
	public static void logUncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			if(ex.getMessage() != null) AWLog.e(ex.getMessage());
			ex.printStackTrace();
		}
		catch(Exception ex2)
		{
		}
		
		if(exceptionHandler != null)
		{
			exceptionHandler.logUncaughtException(thread, ex);
		}
	}
}

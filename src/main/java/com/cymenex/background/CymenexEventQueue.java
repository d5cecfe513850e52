package com.cymenex.background;

import android.os.Handler;
import android.util.Log;

import com.cymenex.coffee.AWLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds pending event chains. Only the current head of each chain sits in the list.
 */
public class CymenexEventQueue {
	private final CymenexService cymenexService;
	ArrayList<CymenexEvent>     events          = new ArrayList<CymenexEvent>();
	private int               secondsInState  = 0;
	Timer timer;
	/**
	 * Counts seconds since the last manager state change. It runs on the timer thread, not the
	 * main thread.
	 */
	TimerTask                 tickQueue       = new TimerTask() {
		@Override
		public void run() {
			secondsInState++;
		}
	};

	public CymenexEventQueue(CymenexService s) {
		cymenexService = s;
		timer = new Timer("EventQueueTimer");
		try {
			// First tick after 1 s, then every second.
			timer.schedule(tickQueue, 1000, 1000);
		} catch (IllegalStateException e) {
			AWLog.e("EventQueue timer already scheduled");
		}
	}

	private boolean isEmpty() {
		return events.size() == 0;
	}

	public void onManagerChangedState() {
		secondsInState = 0;
		processQueue();
	}

	// Queues the event chain on the main thread, then tries to process the queue.
	public void queueEventChain(final CymenexEvent firstEvent) { // Pass in the first event of the queued chain, will find the rest.
		Handler mainHandler = new Handler(cymenexService.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// Removes at most the first matching queued event. The new event is always
				// appended at the end.
				if (!firstEvent.allowQueuedDuplicates()) {
					for (int i = 0; i < events.size(); i++) {
						// Replace a queued event of the same class that also disallows duplicates
						if (events.get(i).getClass().equals(firstEvent.getClass())) {
							if (!events.get(i).allowQueuedDuplicates()) {
								events.remove(i);
								break;
							}
						}
					}
				}
				events.add(firstEvent);
				processQueue();
			}
		};
		mainHandler.post(myRunnable);
	}

	private boolean canProcessEvent(CymenexEvent evt) {
		Log.d("Coffee", "Can't process event until watch is ready");
		return false;
	}

	public void processQueue() { // Tries to get all events processed. If it can't it'll try again when the manager state changes
		Handler mainHandler = new Handler(cymenexService.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < events.size(); ) {
					CymenexEvent evt = events.get(i);
					if (canProcessEvent(evt)) {
						evt.execute(cymenexService); // Processes event
						if (evt.getNextEvent() != null) {
							// The successor takes the head's slot and i does not advance, so it is
							// checked in the same pass.
							events.set(i, evt.getNextEvent());
						}
						else {
							events.remove(i);
						}
					}
					else {
						i++; // Increments if it didn't remove the event, because then i will point to the next event already
					}
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	public void logState() {
		AWLog.d("EventQueue: secondsInState = " + secondsInState);
		for (CymenexEvent evt : events) {
			String msg = "Queued event: " + evt.getClass().getName();
			CymenexEvent next = evt.getNextEvent();
			while (next != null) {
				msg += ", next: " + next.getClass().getName();
				next = next.getNextEvent();
			}
			AWLog.d("Queued event: " + msg);
		}
	}
}

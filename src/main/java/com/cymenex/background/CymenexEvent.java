package com.cymenex.background;

/**
 * A unit of background work. Events form a singly linked chain through nextEvent and run one after
 * another.
 */
public abstract class CymenexEvent {
	private CymenexEvent nextEvent;

	public abstract void execute(CymenexService service);

	public CymenexEvent getNextEvent() {
		return nextEvent;
	} // Event queue uses this to find the next event

	public boolean needsAuth() {
		return false;
	}

	public boolean needsWatch() {
		return false;
	}

	public boolean needsLocation() {
		return false;
	}

	public boolean allowQueuedDuplicates() {
		return true;
	} // When false, queuing replaces an already queued event of the same class that also disallows duplicates

	/**
	 * Replaces any previously chained event, so each link holds at most one successor.
	 */
	public void chainEvent(CymenexEvent e) {
		nextEvent = e;
	}
}

package com.alsara.core.util;

/**
 * The one dispatcher every class hands its log events to. A dispatched event is written at once
 * by its own log4j logger at its level.
 */
public final class EventDispatcher {
	private static final EventDispatcher INSTANCE = new EventDispatcher();

	private EventDispatcher() {
	}

	public static EventDispatcher getInstance() {
		return INSTANCE;
	}

	public void dispatch(LogEvent event) {
		event.write();
	}

	/**
	 * Same as {@link #dispatch(LogEvent)}.
	 */
	public void post(LogEvent event) {
		dispatch(event);
	}
}

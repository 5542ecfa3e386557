package com.alsara.core.util;

import org.apache.log4j.Logger;

/**
 * Carries the log4j logger of the class that raised a {@link LogEvent} and writes the event's
 * text there at the event's level.
 */
public final class LoggerAdapter {
	private final Logger logger;

	public LoggerAdapter(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The levels the callers pass: 0 warn, 1 info, 2 error, 3 debug.
	 */
	void log(int level, String text) {
		switch (level) {
		case 0:
			logger.warn(text);
			break;
		case 1:
			logger.info(text);
			break;
		case 2:
			logger.error(text);
			break;
		default:
			logger.debug(text);
			break;
		}
	}
}

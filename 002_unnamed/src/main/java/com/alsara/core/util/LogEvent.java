package com.alsara.core.util;

/**
 * One log line on its way through the {@link EventDispatcher}: the logger it belongs to, its text
 * and its level (0 warn, 1 info, 2 error, 3 debug).
 */
public final class LogEvent {
	private final LoggerAdapter logger;
	private final String text;
	private final int level;

	public LogEvent(LoggerAdapter logger, String text, int level) {
		this.logger = logger;
		this.text = text;
		this.level = level;
	}

	void write() {
		logger.log(level, text);
	}
}

/*
 * Prepends a formatted local date-time to each message and hands it, unchanged in type, to the
 * wrapped logger. Output looks like "[TYPE]  [date time] message" when the inner logger is a
 * PrintStreamLogger.
 */
package ru.lanbetor.svace.projectdir.log;

import java.text.DateFormat;
import java.util.Date;

import ru.lanbetor.svace.projectdir.api.ILogger;

/**
 * decorator, prints time before logging message
 */
public class TimeLoggerWrapper extends  ILogger {
	private final DateFormat converter = DateFormat.getDateTimeInstance();
	private final ILogger logger;
	public TimeLoggerWrapper(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public void log(String message, MessageType type) {
		StringBuilder sb = new StringBuilder();
		// The leading space separates the stamp from whatever prefix the inner logger adds.
		sb.append(" [");
		sb.append(getTime());
		sb.append("] ");
		sb.append(message);
		logger.log(sb.toString(), type);
	}

	private String getTime() {
		// DateFormat is not thread-safe, so the shared formatter is locked while formatting.
		synchronized (converter) {
			return converter.format(new Date());
		}
	}
}

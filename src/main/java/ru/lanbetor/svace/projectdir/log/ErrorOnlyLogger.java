/*
 * Sends only ERROR messages to the error stream and counts them, while every other type goes to an
 * optional debug stream. The count can be read afterwards to tell whether any error was logged.
 */
package ru.lanbetor.svace.projectdir.log;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.projectdir.api.ILogger;

public class ErrorOnlyLogger extends ILogger {
	private final PrintStream errStream, dbgStream;
	/**
	 * Atomic because log may be called from several threads at once.
	 */
	private final AtomicInteger errCount = new AtomicInteger();
	public ErrorOnlyLogger(PrintStream target, PrintStream dbgStream) {
		this.errStream = target;
		this.dbgStream = dbgStream;
	}

	@Override
	public void log(String message, MessageType type) {
		if (type == MessageType.ERROR) {
			errStream.println("[" + type + "]" + message);
			errCount.incrementAndGet();
		} else {
			// With a null debug stream, non-error messages are dropped silently.
			if (dbgStream != null) dbgStream.println("[" + type + "]" + message);
		}
	}

	public int getErrCount() {
		return errCount.get();
	}
}

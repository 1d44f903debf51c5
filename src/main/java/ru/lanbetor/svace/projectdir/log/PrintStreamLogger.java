/*
 * Logs each message as "[TYPE] message", routing ERROR to one stream and all other types to
 * another, and flushes after every line.
 */
package ru.lanbetor.svace.projectdir.log;

import java.io.PrintStream;

import ru.lanbetor.svace.projectdir.api.ILogger;

public class PrintStreamLogger extends ILogger {
	private final PrintStream err, out;
	public PrintStreamLogger(PrintStream out) {
		// Uses one stream for both routes.
		this(out, out);
	}
	public PrintStreamLogger(PrintStream out, PrintStream err) {
		this.err = err;
		this.out = out;
	}

	@Override
	public void log(String message, MessageType type) {
		PrintStream err = type == MessageType.ERROR ? this.err : out;
		err.println("[" + type + "] " + message);
		// Flushes immediately so output interleaves correctly with other writers.
		err.flush();
	}
}

/*
 * Marks failures of the program's own logic by prefixing "Internal svace error: " to the message
 * and supplying a default report-to-developers advice whenever none is given. The constructor
 * taking only a Throwable packs a trimmed stack trace of that throwable into the advice text, so
 * the user can paste it into a report.
 */
package ru.lanbetor.svace.projectdir.exceptions;

public class InternalSvaceProjectException extends SvaceProjectException {
	private static final long serialVersionUID = -5547061140201012989L;

	public InternalSvaceProjectException(String message, String fixAdvice) {
		// A null fixAdvice is replaced with the default text, so getAdvice never returns null from
		// this path.
		super("Internal svace error: " + message, fixAdvice == null ? "Please report this issue to developers." : fixAdvice);
	}

	public InternalSvaceProjectException(String message, String fixAdvice, Throwable cause) {
		super("Internal svace error: " + message, fixAdvice == null ? "Please report this issue to developers." : fixAdvice, cause);
	}

	/**
	 * Builds the advice from the embedded throwable's filtered frames followed by its cause; with
	 * a null throwable only the fixed header text remains.
	 */
	public InternalSvaceProjectException(String message, Throwable embedded) {
		this(message, "Please report this issue to developers.\nThe following data may be useful: \nmain:\n" + encodeStacktrace(embedded, new StringBuilder()).toString(), embedded);
	}

	/**
	 * The message comes from cause.getMessage(), which may be null and then appears as "Internal
	 * svace error: null"; the null advice becomes the default.
	 */
	public InternalSvaceProjectException(Throwable cause) {
		this(cause.getMessage(), null, cause);
	}

	/**
	 * Appends nothing for a null throwable; otherwise appends the filtered frames and, if present,
	 * one line describing the direct cause.
	 */
	private static StringBuilder encodeStacktrace(Throwable e, StringBuilder collector) {
		if (e != null) {
			collector.append(packedStacktrace(e));
			if (e.getCause() != null) {
				collector.append("\nreason:\n");
				// Appends the cause's toString, not its frames, and deeper causes are not visited.
				collector.append(e.getCause());
			}
		}
		return collector;
	}

	/**
	 * Routes through the Throwable constructor with null, so the advice is just the header with an
	 * empty trace.
	 */
	public InternalSvaceProjectException(String message) {
		this(message, (Throwable) null);
	}

	/**
	 * Returns one frame per line, each ending in a newline, or an empty string when no frame
	 * qualifies.
	 */
	private static String packedStacktrace(Throwable e) {
		StackTraceElement[] data = e.getStackTrace();
		StringBuilder result = new StringBuilder();
		int position = 0;
		for(StackTraceElement d : data) {
			// Skips the first two frames and keeps only ru.lanbetor.svace frames, so a five-frame trace
			// yields at most frames 2 to 4.
			if (position >= 2 && d.getClassName().startsWith("ru.lanbetor.svace")) result.append(d).append("\n");
			position++;
		}

		return result.toString();
	}
}

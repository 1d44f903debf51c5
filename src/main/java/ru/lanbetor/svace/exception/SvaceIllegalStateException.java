/*
 * Non-critical unchecked exception for illegal state; the third constructor keeps the underlying
 * cause for the stack trace.
 */
package ru.lanbetor.svace.exception;

public class SvaceIllegalStateException extends SvaceRuntimeException {
	private static final long serialVersionUID = -8593835069613095127L;

	public SvaceIllegalStateException() {
		super();
	}

	public SvaceIllegalStateException(String message) {
		super(message);
	}

	public SvaceIllegalStateException(String message, Throwable reason) {
		super(message, reason);
	}

}

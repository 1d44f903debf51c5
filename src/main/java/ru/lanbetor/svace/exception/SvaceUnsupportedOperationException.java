/*
 * Non-critical unchecked exception for unsupported operations, created with or without a message.
 */
package ru.lanbetor.svace.exception;

public class SvaceUnsupportedOperationException extends SvaceRuntimeException {
	private static final long serialVersionUID = -7638464898646841010L;

	public SvaceUnsupportedOperationException() {
		super();
	}


	public SvaceUnsupportedOperationException(String message) {
		super(message);
	}
}

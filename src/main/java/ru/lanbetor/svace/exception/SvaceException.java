/*
 * Checked base exception, built either with no detail or with a reason message.
 */
package ru.lanbetor.svace.exception;

public class SvaceException extends Exception {
    private static final long serialVersionUID = -6537063054380109577L;

    public SvaceException() {
		super();
	}

	public SvaceException(String reason) {
		super(reason);
	}

}

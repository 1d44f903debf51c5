/*
 * Subclass of SvaceAPIException for authentication and session errors, so any handler for
 * SvaceAPIException also catches it.
 */
package ru.lanbetor.svace.projectdir.api;

public class SvaceAuthException extends SvaceAPIException {
	private static final long serialVersionUID = 4973624888072537468L;


	public SvaceAuthException(String message) {
		super(message);
	}

}

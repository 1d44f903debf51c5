/*
 * Checked exception for API failures, with constructors that wrap project errors and markup errors
 * under a fixed message prefix.
 */
package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.projectdir.dxr.provider.DXRException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public class SvaceAPIException extends Exception {
	private static final long serialVersionUID = -7570908134770703669L;
	
	public SvaceAPIException(String message) {
		super(message);
	}
	
	public SvaceAPIException(String message, Exception e) {
		super(message, e);
	}
	
	public SvaceAPIException(SvaceProjectException e) {
		// The message is "Internal error: " followed by the cause's toString, and the cause is
		// kept.
		super("Internal error: " + e.toString(), e);
	}
	
	/**
	 * Package-private, so only classes in this package can wrap a DXRException this way.
	 */
	SvaceAPIException(DXRException e) {
		super("Failed to obtain markup data: " + e.toString(), e);
	}
}

/*
 * Raised when history control holds nothing for the named branch, advising the user to run an
 * analysis first.
 */
package ru.lanbetor.svace.projectdir.exceptions;

public class NoDataException extends SvaceProjectException {
	private static final long serialVersionUID = 1L;
	public NoDataException(String branch) {
		super("No data in svace history control (at least for branch '" + branch + "')", "Try analyzing something first");
	}
}

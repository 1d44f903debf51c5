/*
 * Signals a branch-related project error, passing a message and fix advice straight to
 * SvaceProjectException.
 */
package ru.lanbetor.svace.projectdir.exceptions;

public class BranchException extends SvaceProjectException {
    private static final long serialVersionUID = 6163596443325530916L;

    public BranchException(String message, String fixAdvice) {
        super(message, fixAdvice);
    }
}

/*
 * Root unchecked exception with an optional message and cause; isCritical() returns false here and
 * true in SvaceCriticalRuntimeException, which overrides it.
 */
package ru.lanbetor.svace.exception;

/**
 * Basic class for runtime exceptions
 *
 */
public class SvaceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 3583428037480524458L;

    public SvaceRuntimeException() {
        super();
    }

    public boolean isCritical() {
        return false;
    }

    public SvaceRuntimeException(String message) {
        super(message);
    }

    public SvaceRuntimeException(String message, Throwable reason) {
        super(message, reason);
    }
}

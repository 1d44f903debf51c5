/*
 * Unchecked IllegalArgumentException for invalid program arguments, built from a message or
 * wrapping a cause.
 */
package ru.lanbetor.svace.projectdir.util.cli;

public class ProgArgException extends IllegalArgumentException {
    private static final long serialVersionUID = -5587893240871754226L;

    public ProgArgException(String message) {
        super(message);
    }

    public ProgArgException(Throwable throwable) {
        super(throwable);
    }
}

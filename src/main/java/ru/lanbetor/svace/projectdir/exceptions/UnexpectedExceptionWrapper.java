/*
 * Wraps an unforeseen throwable with generic advice; a non-null situation such as "loading" adds "
 * while loading" to the message.
 */
package ru.lanbetor.svace.projectdir.exceptions;

public class UnexpectedExceptionWrapper extends SvaceProjectException {
    private static final long serialVersionUID = -9054866916843042896L;

    public UnexpectedExceptionWrapper(Throwable cause,  String situation) {
        // cause must be non-null, because its message is read before the superclass constructor
        // runs.
        super("Unexpected exception caught: " + cause.getMessage() + (situation == null?"":" while " + situation), "please try fixing it", cause);
    }
}

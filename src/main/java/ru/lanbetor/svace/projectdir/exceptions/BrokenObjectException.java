/*
 * Reports a stored object that failed to read or check correctly, with the internal-error prefix
 * and default advice added by InternalSvaceProjectException.
 */
package ru.lanbetor.svace.projectdir.exceptions;

import java.io.InputStream;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class BrokenObjectException extends InternalSvaceProjectException {
    private static final long serialVersionUID = 8835772619170874189L;

    public BrokenObjectException(SvaceHash hash, InputStream brokenStream, String message) {
        // Only the stream's class name goes into the message, not its contents; hash must be
        // non-null.
        super("Object [" + hash.getAsciiHash() + "] in [" + brokenStream.getClass() + "] is broken: " + message);
    }
}

/*
 * Contract for a value that can report its byte size, stream those bytes and feed them to a
 * digest.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.InputStream;
import java.security.MessageDigest;

public interface StreamRepresentation {
    long size();
    InputStream getStream();
    void updateDigest(MessageDigest md);
}

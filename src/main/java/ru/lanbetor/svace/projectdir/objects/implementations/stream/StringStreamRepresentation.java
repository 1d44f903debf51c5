/*
 * Stores a string as its UTF-8 bytes behind the 4-byte length prefix of
 * ByteArrayStreamRepresentation and keeps the decoded string alongside. The prefix counts bytes,
 * not characters: 00 00 00 02 followed by 'h' and 'i' reads back as "hi".
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.lanbetor.svace.util.Utils;

public class StringStreamRepresentation extends ByteArrayStreamRepresentation {
    public final String data;

    /**
     * The original string is kept as given rather than decoded back from the bytes.
     */
    public static StringStreamRepresentation make(String data) {
        return new StringStreamRepresentation(Utils.toUTF8(data), data);
    }

    private StringStreamRepresentation(byte[] data, String s) {
        super(data);
        this.data = s;
    }

    public StringStreamRepresentation(InputStream data) throws IOException {
        super(data);
        // Decodes the payload read by the superclass, after its 4-byte length prefix.
        this.data = new String(bytes, 4, bytes.length - 4, StandardCharsets.UTF_8);
    }
}

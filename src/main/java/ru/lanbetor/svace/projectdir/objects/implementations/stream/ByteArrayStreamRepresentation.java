/*
 * Holds a byte blob as a 4-byte big-endian length followed by the data, and stores the prefix with
 * the data. size, getStream and updateDigest therefore all cover the prefix too: 3 data bytes
 * become 7 bytes, 00 00 00 03 and then the data.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class ByteArrayStreamRepresentation implements StreamRepresentation {
    protected final byte[] bytes;

    public ByteArrayStreamRepresentation(byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(4 + data.length).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(data.length);
        buf.put(data);
        bytes = buf.array();
    }

    /**
     * Reads the prefix and then exactly that many bytes one at a time. It throws IOException on a
     * negative length or an early end of the stream, and caps the initial buffer at 8192 bytes.
     */
    public ByteArrayStreamRepresentation(InputStream data) throws IOException {
        byte[] buf = new byte[4];
        for (int i = 0; i < 4; i++) {
            int next = data.read();
            if (next < 0)
                throw new IOException("Stream ended");
            buf[i] = (byte) next;
        }

        int length = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN).getInt();
        if (length < 0)
            throw new IOException("Negative length");
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        // The prefix is kept so the result matches the in-memory constructor byte for byte.
        out.write(buf, 0, 4);

        for (int i = 0; i < length; i++) {
            int next = data.read();
            if (next < 0)
                throw new IOException("Stream ended");
            out.write(next);
        }

        this.bytes = out.toByteArray();
    }

    @Override
    public long size() {
        return bytes.length;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void updateDigest(MessageDigest md) {
        md.update(this.bytes);
    }
}

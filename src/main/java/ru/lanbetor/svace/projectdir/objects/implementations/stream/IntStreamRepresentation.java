/*
 * Holds one int as 4 big-endian bytes, built either from a value or from a stream. The stream and
 * the digest both see the same 4 bytes, e.g. 258 as 00 00 01 02.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class IntStreamRepresentation implements StreamRepresentation {
    public final int val;

    public IntStreamRepresentation(int val) {
        this.val = val;
    }

    /**
     * Reads exactly four bytes and throws IOException if the stream ends sooner.
     */
    public IntStreamRepresentation(InputStream data) throws IOException {
        byte[] buf = new byte[4];
        for (int i = 0; i < 4; i++) {
            int next = data.read();
            if (next < 0)
                throw new IOException("Stream ended");
            buf[i] = (byte) next;
        }
        this.val = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * The bytes are rebuilt on every call, so getStream and updateDigest never share a buffer.
     */
    private byte[] getBytes() {
        ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(val);
        return buf.array();
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(getBytes());
    }

    @Override
    public long size() {
        return 4;
    }

    @Override
    public void updateDigest(MessageDigest md) {
        md.update(getBytes());
    }
}

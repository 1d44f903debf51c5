/*
 * Exposes at most a fixed number of bytes of a SvaceInputStream as an InputStream that reports end
 * of stream once the limit is used.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.IOException;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;

class BoundWrapperStream extends InputStream {
    private final SvaceInputStream wrapped;
    private long remaining;

    public BoundWrapperStream(
            SvaceInputStream wrapped,
            long limit
    ) {
        this.wrapped = wrapped;
        remaining = limit;
    }

    /**
     * Reads and discards the unread rest of the bound, leaving the wrapped stream past it.
     */
    public void finish() {
        try {
            while (remaining-- > 0)
                wrapped.read();
        } catch (IOException e) {
            // ignored
        }
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0)
            return -1;
        remaining--;
        return wrapped.read();
    }
}

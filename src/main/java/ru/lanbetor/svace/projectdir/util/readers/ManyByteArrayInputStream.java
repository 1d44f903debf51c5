/*
 * Presents byte arrays added over time as one continuous input stream. add queues a buffer and
 * opens it as cur when none is open yet. Reads drain cur and move to the next queued buffer once
 * it is exhausted. The add, read, skip, available, reset and close methods synchronize on the
 * stream. Skip, available, mark and reset throw, and close only drops the queued buffers.
 */
package ru.lanbetor.svace.projectdir.util.readers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import ru.lanbetor.svace.util.CollectionUtils;

public class ManyByteArrayInputStream extends InputStream {
    private final LinkedList<byte[]> data = CollectionUtils.createLinkedList();
    /**
     * Stays null until the first add; after that it always holds the most recently opened buffer,
     * even when that buffer is exhausted.
     */
    private ByteArrayInputStream cur = null;
    
    public synchronized void add(byte[] buf) {
        data.add(buf);
        if (cur == null) {
            next();
        }
    }
    
    private void next() {
        if (hasNext()) {
            cur = new ByteArrayInputStream(data.removeFirst());
        }
    }
    
    
    private boolean hasNext() {
        return !data.isEmpty();
    }
    

    @Override
    public synchronized int read() {
        if (cur == null) {
            return -1;
        }
        
        int res = cur.read();
        // cur is exhausted, so switch to the next queued buffer; with none queued, cur stays the
        // drained stream and this read returns -1.
        if (res == -1) {
            next();
            return cur.read();
        }
        return res;
    }
    
    
    @Override
    public synchronized int read(byte b[], int off, int len) {
        if (cur == null) {
            return -1;
        }
        
        int res = cur.read(b, off, len);
        if (res == len) {
            return res;
        }
        // The current buffer was already empty: move on and retry the whole request, or report end
        // of stream if nothing is queued.
        if (res == -1) {
            if (!hasNext()) {
                return -1;
            }
            next();
            return read(b, off, len);
        }
        
        // Partial read: with len 10 and 4 bytes left, res is 4, the next buffer fills the
        // remaining 6 from off + 4, and a -1 from that call counts as 0, giving 4.
        next();
        int newRes = read(b, off + res, len - res);
        return res + Math.max(0, newRes);
    }

    @Override
    public synchronized long skip(long n) {
        throw new IllegalStateException();
    }

    @Override
    public synchronized int available() {
        throw new IllegalStateException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readAheadLimit) {
        throw new IllegalStateException();
    }

    @Override
    public synchronized void reset() {
        throw new IllegalStateException();
    }

    @Override
    public synchronized void close() throws IOException {
        // cur is left as it is, so bytes still unread in it remain readable.
        data.clear();
    }
    
}

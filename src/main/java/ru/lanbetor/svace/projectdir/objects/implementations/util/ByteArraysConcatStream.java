/*
 * Presents a chain of byte arrays as one input stream. Bytes come from the current array, and when
 * it runs out the subclass's getNextSource supplies the next one; a null array ends the stream.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class ByteArraysConcatStream extends InputStream {
    int index = 0;
    byte[] currentArr;

    public ByteArraysConcatStream(byte[] firstElement)
    {
        currentArr = firstElement;
    }

    protected abstract byte[] getNextSource() throws IOException;

    @Override
    public int read() throws IOException {
        if (currentArr == null)
            return -1;
        else if (index == currentArr.length) {
            currentArr = getNextSource();
            index = 0;
            // Recursing skips zero-length arrays until bytes or a null arrive.
            return read();
        } else
            return currentArr[index++]&0xFF;
    }

    @Override
    public int available() throws IOException {
        if (currentArr == null)
            return 0;
        else if (index == currentArr.length) {
            currentArr = getNextSource();
            index = 0;
            return available();
        } else
            return currentArr.length - index;
    }
}

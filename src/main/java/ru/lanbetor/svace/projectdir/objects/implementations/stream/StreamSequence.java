/*
 * Joins several representations end to end. size adds up their sizes, updateDigest feeds each part
 * in order, and getStream reads the parts one after another, opening each only when the previous
 * one runs dry.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import ru.lanbetor.svace.util.ShorthandUtils;

public class StreamSequence implements StreamRepresentation {
    private final StreamRepresentation[] parts;

    public StreamSequence(List<StreamRepresentation> partList) {
        // The zero-length template only supplies the array type; toArray allocates an array of the
        // right size.
        parts = partList.toArray(arrayTemplate);
        ShorthandUtils.requireStrict(parts.length != 0, "At least one part is required");
    }

    public StreamSequence(StreamRepresentation... parts) {
        // The varargs array is copied so that later changes by the caller do not alter the
        // sequence.
        this.parts = Arrays.copyOf(parts, parts.length);
        ShorthandUtils.requireStrict(this.parts.length != 0, "At least one part is required");
    }

    @Override
    public long size() {
        long sum = 0;
        for (StreamRepresentation part : parts)
            sum += part.size();
        return sum;
    }

    @Override
    public InputStream getStream() {
        return new InputStream() {
            int curPartIndex = 0;
            // The first part is opened as soon as the stream is created, which is why a sequence
            // needs at least one part.
            InputStream curPartStream = parts[0].getStream();

            @Override
            public int read() throws IOException {
                if (curPartStream == null)
                    return -1;
                while (true) {
                    int nextByte = curPartStream.read();
                    if (nextByte != -1)
                        return nextByte;
                    // Parts that are exhausted, or empty from the start, are closed and skipped;
                    // the loop keeps going until a byte arrives or the last part ends.
                    curPartStream.close();
                    curPartIndex++;
                    if (curPartIndex >= parts.length) {
                        // Setting the stream to null makes every later read return -1 at once.
                        curPartStream = null;
                        return -1;
                    }
                    curPartStream = parts[curPartIndex].getStream();
                }
            }

            @Override
            public void close() throws IOException {
                // Only the part currently open is closed; parts not yet reached were never opened.
                if (curPartStream != null) {
                    curPartStream.close();
                    curPartStream = null;
                }
            }
        };
    }

    @Override
    public void updateDigest(MessageDigest md) {
        for (StreamRepresentation part : parts)
            part.updateDigest(md);
    }

    private static final StreamRepresentation[] arrayTemplate = new StreamRepresentation[0];
}

/*
 * Wraps an SvaceAnalysisTask as a hashed file object of type TASK. An object is built either from
 * stored bytes, where the caller supplies the hash and size, or from a task in memory, where both
 * are computed by digesting the task's own serialized stream. Its closure is the task's build
 * hash, and getStream reserializes the task on each call.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.util.Collections;

import ru.lanbetor.svace.projectdir.SvaceAnalysisTask;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.Pair;

public class SvaceTaskObject extends AbstractFileObject {
    private final SvaceAnalysisTask task;

    /**
     * Hash and size are stored as given and are not checked against the task's content.
     */
    public SvaceTaskObject(SvaceAnalysisTask task,
                           SvaceHash hash,
                           long size) throws SvaceProjectException {
        super(hash, size);
        this.task = task;
    }

    /**
     * Parses the task from the stream; the supplied hash and size are kept as they are, not
     * recomputed.
     */
    public static SvaceTaskObject create(SvaceHash hash, InputStream source, long size) {
        SvaceAnalysisTask task = SvaceAnalysisTask.fromStream(source);
        return new SvaceTaskObject(task, hash, size);
    }

    /**
     * A new digest from createDigest is used each time, so no earlier state leaks into the hash.
     */
    public static SvaceTaskObject createAnalysisTask(SvaceAnalysisTask task) {
        Pair<SvaceHash, Long> data = calculateHash(task, SvaceHash.createDigest());
        return new SvaceTaskObject(task, data.first(), data.second());
    }

    @Override
    public Iterable<SvaceHash> getClosure() {
        // The only dependency reported is the build the task refers to.
        return Collections.singleton(task.getBuild());
    }

    @Override
    public InputStream getStream() throws SvaceProjectException {
        return task.toStream();
    }

    public SvaceAnalysisTask getTask() {
        return task;
    }

    @Override
    public String toString() {
        return task.toString();
    }

    /**
     * Reads the serialized task in 1024-byte chunks, feeding each chunk to the digest and summing
     * the byte counts. Example: 2500 bytes arrive as 1024, 1024 and 452, so size is 2500. The hash
     * is then made from the digest with the TASK type.
     */
    private static Pair<SvaceHash, Long> calculateHash(SvaceAnalysisTask task, MessageDigest md)
                                                                     throws SvaceProjectException {
        byte[] buf = new byte[1024];
        BufferedInputStream dataStream = null;
        try {
            dataStream = new BufferedInputStream(task.toStream());
            long size = 0;

            int read = 0;
            try {
                // Reading stops only at -1 (end of stream); a 0-byte read adds nothing and the
                // loop goes on.
                while ((read = dataStream.read(buf)) >= 0) {
                    size += read;
                    md.update(buf, 0, read);
                }
            } catch (IOException e) {
                // A failed read must not yield a hash and size of partial data.
                throw new UncheckedIOException(e);
            }
            SvaceHash hash = SvaceHash.makeSvaceHash(md, SvaceObjectsType.TASK);
            return new Pair<>(hash, size);
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                    // FIXME, why on close of stream we don't throw ?
                }
            }
        }
    }
}

/*
 * Represents raw data as a pool object, either backed by a file on disk or by a stream supplied
 * once at creation. Raw data references no other objects, so its closure is empty and closure
 * status updates are ignored. getStream opens a new stream from the file on every call, but hands
 * out the single supplied stream as-is.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;

/**
 * Wrapped object that represents raw data, backed either by a file or by a one-shot stream.
 */
public class RealFileObject extends AbstractFileObject {
    private final InputStream sourceStream;

    public RealFileObject(final SvaceHash hash, final File source)
        throws InternalSvaceProjectException {
        super(hash, source);
        sourceStream = null;
    }

    public RealFileObject(final SvaceHash hash, final InputStream dataStream, long size)
        throws InternalSvaceProjectException {
        super(hash, size);
        sourceStream = dataStream;
    }

    @Override
    public void setClosureStatus(final SvaceObject.ClosureStatus status) {
        //empty
    }

    @Override
    public Iterable<SvaceHash> getClosure() {
        return Collections.emptySet();
    }

    @Override
    public InputStream getStream() throws SvaceProjectException {
        // A new FileInputStream per call lets the data be read any number of times; the caller
        // owns and must close it.
        if (dataFile != null) {
            try {
                return new FileInputStream(dataFile);
            } catch (FileNotFoundException e) {
                throw new SvaceProjectException("File ["+dataFile.getAbsolutePath()+"] magically disappeared."
                                ,"Please check your file system is stable.");
            }
        }
        // The same stream object is returned on every call, so once it has been consumed, its data
        // cannot be read again.
        if (sourceStream != null) {
            return sourceStream;
        }
        throw new InternalSvaceProjectException(
            "Svace architecture issue; Svace tried to reuse stream-based "
                    + "file object.");
    }
}

/*
 * Serializes a hash as 21 bytes: its type code, then 20 hash bytes. The stream constructor reads
 * the type byte itself and hands the remainder to SvaceHash.fromStream.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

public class SvaceHashStreamRepresentation implements StreamRepresentation {
    public final SvaceHash svaceHash;

    public SvaceHashStreamRepresentation(SvaceHash hash) {
        this.svaceHash = hash;
    }

    public SvaceHashStreamRepresentation(InputStream source) throws IOException, SvaceProjectException {
        int next = source.read();
        // An empty stream fails here, before any type lookup takes place.
        if (next < 0)
            throw new IOException("Failed to read object");
        this.svaceHash = SvaceHash.fromStream(SvaceObjectsType.getType((byte) next), source);
    }

    @Override
    public InputStream getStream() {
        byte[] data = new byte[21];
        data[0] = svaceHash.getType().getCode();
        // Only the first 20 bytes of the byte hash are copied; a shorter array makes arraycopy
        // throw.
        System.arraycopy(svaceHash.getByteHash(), 0, data, 1, 20);
        return new ByteArrayInputStream(data);
    }

    @Override
    public long size() {
        return 1 + 20;
    }

    @Override
    public void updateDigest(MessageDigest md) {
        // Feeds the type code and then the byte hash, the same order that getStream writes them
        // in.
        md.update(svaceHash.getType().getCode());
        md.update(svaceHash.getByteHash());
    }
}

/*
 * Packs a list of role-named warning traces into one byte array and identifies it by a digest of
 * those bytes. make(trace, pool, treeHash) writes each role name, then that role's trace nodes
 * from oldest to newest, and resolves every node's file to a hash inside the given source tree.
 * loadTraceData reads the same byte layout back into role and trace pairs. The second make and the
 * byte constructor wrap already-serialized bytes with a known hash and do not re-check them.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.location.SourceAndHashLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.AbstractSvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.trace.AttributeTrace;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.trace.TraceInfo;
import ru.lanbetor.svace.trace.TraceNode;
import ru.lanbetor.svace.warning.RoleLocationPair;

public class TraceObject extends AbstractSvaceObject
{
    /**
     * The whole serialized trace set. getStream, getSize and getData all expose exactly these
     * bytes.
     */
    private final byte[] data;

    public static TraceObject make(List<RoleLocationPair> trace, DBPool pool, SvaceHash treeHash) throws SvaceProjectException
    {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final OutputStream def = new BufferedOutputStream(buf);
        try {
            // OutputStream.write(int) keeps only the low 8 bits, so 300 roles would be stored as
            // 44. loadTraceData skips this byte and reads until the data ends.
            def.write(trace.size());
            for( RoleLocationPair p : trace ) {
                final String root_role = p.getRole().getName();
                Serialization.writeString(root_role, def);
                final IAttributeTrace traceElement = p.getTrace();
                writeTrace(def, traceElement, pool, treeHash);
                // A zero byte ends this role's node list. Each node is preceded by a byte 1, so
                // the reader loops while it sees 1.
                def.write(0);
            }
            // Closing flushes the buffered stream into buf. Without it, toByteArray could miss the
            // last bytes and the hash would cover truncated data.
            def.close();
            final byte[] data = buf.toByteArray();
            return new TraceObject(data, makeSvaceHash(data));
        } catch (IOException e) {
            throw new InternalSvaceProjectException("Failed to serialize data: " + e.toString(), e);
        }
    }

    public TraceObject(byte[] bytes, SvaceHash hash) {
        data = bytes;
        this.hash = hash;
    }

    /**
     * Reads exactly size bytes, one at a time. A stream that ends early raises an IOException,
     * which is reported as a SvaceProjectException. The supplied hash is not checked against the
     * data.
     */
    public static TraceObject make(SvaceHash hash, InputStream dataStream, long size) throws SvaceProjectException
    {
        try {
            byte[] data = new byte[(int) size];
            for (int i=0; i<size; i++) {
                int b = dataStream.read();
                if (b < 0) {
                    throw new IOException("Stream ended!");
                }
                data[i] = (byte) b;
            }
            return new TraceObject(data, hash);
        } catch (IOException e) {
            throw new SvaceProjectException("Failed to deserialize object: " + e.getMessage(), "Make sure IO works correct or inform svace developers");
        }
    }

    private static SvaceHash makeSvaceHash(byte[] data)
    {
        final MessageDigest md = SvaceHash.createDigest();
        md.update(data);
        return SvaceHash.makeSvaceHash(md, SvaceObjectsType.WARNING_TRACE);
    }

    /**
     * Recurses into the previous element before writing the current one, so the oldest node comes
     * first and the element passed in comes last. A null element writes nothing.
     */
    private static void writeTrace(OutputStream def, IAttributeTrace traceElement, DBPool pool, SvaceHash treeHash) throws IOException, SvaceProjectException {
        if (traceElement == null) {
            return;
        }
        writeTrace(def, traceElement.getPrevious(), pool, treeHash);
        def.write(1);
        final SourceAndHashLocation snh = makeLocation(traceElement.getLocation(), pool, treeHash);
        Serialization.writeString(snh.getSourceFile(), def);
        Serialization.writeInt(snh.getSourceLine(), def);
        Serialization.writeString(snh.fileHash, def);
        Serialization.writeString(traceElement.getInfo().toString(), def);
        // Writes the specification flag as an int (1 or 0), and the reader treats only 1 as true.
        Serialization.writeInt(traceElement.getLocation().isSpecification() ? 1 : 0, def);
    }

    /**
     * A null tree hash is rejected, because every stored location must carry a file hash. The
     * original source path is kept, but the line comes from the normalized location.
     */
    private static SourceAndHashLocation makeLocation(SourceLocation orig, DBPool pool, SvaceHash treeHash) throws SvaceProjectException
    {
        if (treeHash == null) {
            throw new InternalSvaceProjectException("Somebody is transferring warnig objects with non-hashing locations");
        }
        final NormalizedFileLocation norm = DBPool.normalizeFileLocation(orig);
        final SvaceHash fileHash = pool.hashHelper.hashLocation(norm, treeHash);
        return new SourceAndHashLocation(orig.getSourceFile(), norm.line, fileHash);
    }

    @Override
    public SvaceObjectsType getType()
    {
        return SvaceObjectsType.WARNING_TRACE;
    }

    /**
     * Reports no dependent objects. The file hashes inside the data are stored as strings and are
     * not listed here.
     */
    @Override
    public Iterable<SvaceHash> getClosure()
    {
        return Collections.emptySet();
    }

    @Override
    public long getSize() throws SvaceProjectException
    {
        return data.length;
    }

    @Override
    public InputStream getStream() throws SvaceProjectException
    {
        return new ByteArrayInputStream(data);
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Rebuilds the chain by wrapping each newly read node around the previous top. Since the
     * oldest node was written first, the last node read ends up on top. A role with no nodes gets
     * a null trace.
     */
    public static List<RoleLocationPair> loadTraceData(byte[] data) throws InternalSvaceProjectException
    {

        LinkedList<RoleLocationPair> result = new LinkedList<>();
        final ByteArrayInputStream bin = new ByteArrayInputStream(data);
        InputStream iin = new BufferedInputStream(bin);
        try {
            iin.read();//количество ролей, не используется
            while(true) {
                // Peeks one byte and steps back, so the end of data is found before trying to read
                // a role name.
                iin.mark(1);
                if (iin.read() < 0)
                    break;
                iin.reset();
                final String roleName = Serialization.readString(iin);
                IAttributeTrace top = null;
                while (iin.read() == 1) {
                    final String file = Serialization.readString(iin);
                    final int line = Serialization.readInt(iin);
                    final String fHash = Serialization.readString(iin);
                    final String info = Serialization.readString(iin);
                    boolean isSpec = Serialization.readInt(iin) == 1 ? true : false;
                    final SourceAndHashLocation loc = new SourceAndHashLocation(file, line, fHash, isSpec);
                    if (top == null) {
                        top = TraceNode.createTrace(loc, TraceInfo.createTextInfo(info));
                    } else {
                        top = AttributeTrace.create(loc, info, top);
                    }
                }
                result.add(RoleLocationPair.create(roleName, top));
            }
        } catch (IOException e) {
            throw new InternalSvaceProjectException("Failed to deserialize data", e);
        }
        return result;
    }

}

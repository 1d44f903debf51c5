/*
 * Base for packets that name one stored object by hash. Its final doSendWork writes the hash
 * header and then calls doSendObjectWork, and the stream constructor reads the same header.
 * Subclasses therefore write their own fields after the header and read them in their constructors
 * once super returns.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

public abstract class ISvaceObjectPacket extends SimpleTaskPacket {
    private final SvaceHash hash;

    public ISvaceObjectPacket(
            PacketType type,
            SvaceInputStream input
    ) throws IOException {
        super(type, input);
        // Header layout: a presence byte, then, if it is nonzero, the object type code and a
        // 20-byte raw hash.
        byte isNull = input.readByte();
        if (isNull != 0) {
            byte objectType = input.readByte();
            byte[] objecthash = new byte[20];
            input.readFully(objecthash);
            this.hash = SvaceHash.makeSvaceHash(objecthash, SvaceObjectsType.getType(objectType));
        } else {
            // A zero presence byte means no hash, so getSvaceHash returns null and toString omits
            // the bracketed hash.
            this.hash = null;
        }
    }

    public ISvaceObjectPacket(
            SvaceHash hash,
            PacketType type,
            long taskID
    ) {
        super(type, taskID);
        this.hash = hash;

    }

    @Override
    protected final void doSendWork(
            SvaceOutputStream stream
    ) throws IOException, InterruptedException, SvaceProjectException {
        // Must stay in step with the stream constructor: a presence byte, then the type code, then
        // the raw hash bytes.
        stream.writeByte(hash == null ? 0 : 1);
        if (hash != null) {
            stream.writeByte(hash.getType().getCode());
            stream.write(hash.getByteHash());
        }
        doSendObjectWork(stream);
    }

    protected abstract void doSendObjectWork(
            SvaceOutputStream out
    ) throws IOException, InterruptedException, SvaceProjectException;

    protected final SvaceHash getSvaceHash() {
        return hash;
    }

    protected final SvaceObject getReferencedObject(NDTalker context) throws SvaceProjectException {
        // Looks the hash up in the context's object pool each time it is called.
        return context.getPool().getObject(hash);
    }

    @Override
    public String toString() {
        return super.toString() +
                ((hash != null) ? ("[" + getSvaceHash().toString() + "]") : "");
    }
}

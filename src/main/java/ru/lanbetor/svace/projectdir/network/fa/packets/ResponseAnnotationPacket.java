/*
 * Returns the answer to a single annotation query, either a byte payload or a problem text, but
 * not both on the wire. After the superclass fields, a flag byte selects the form. A 0 flag is
 * followed by the problem string; any other value is followed by an int length and that many
 * bytes. On arrival, the packet hands both values to the AnnotationRequestTask it was routed to.
 */
package ru.lanbetor.svace.projectdir.network.fa.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.tasks.AnnotationRequestTask;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**********************************************************************************************************************
 This packet receives client response to an annotation, i.e. it is ANNOTATION response.
 **********************************************************************************************************************/
public class ResponseAnnotationPacket extends SimpleTaskPacket {

    // ============================================================================
    // |                                 ALIENATED                                |
    // ============================================================================

    private final byte[] payload;
    public final String problem;

    /**
     * The payload wins: when it is non-null, the problem is not sent and reads back as null on the
     * peer.
     */
    public ResponseAnnotationPacket(long taskID, byte[] response, String problem) {
        super(PacketType.ANNOTATION_RESPONSE, taskID);
        this.payload = response;
        this.problem = problem;
    }

    public ResponseAnnotationPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.ANNOTATION_RESPONSE, sourceStream);
        // Only 0 selects the problem form; any other flag value is read as the payload form.
        if(sourceStream.readByte() == 0)
        {
            payload = null;
            problem = sourceStream.readString();
        }
        else
        {
            // The array is sized from the length prefix and readFully fills all of it; for a
            // 3-byte payload the wire holds 1, 3 and then the 3 bytes.
            payload = new byte[sourceStream.readInt()];
            sourceStream.readFully(payload);
            problem = null;
        }
    }

    @Override
    protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException, SvaceProjectException {
        // Mirrors the stream constructor; the flag, length and bytes must stay in the same order
        // on both sides.
        if(payload == null)
        {
            stream.writeByte(0);
            stream.writeString(problem);
        }
        else
        {
            stream.writeByte(1);
            stream.writeInt(payload.length);
            stream.write(payload);
        }
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) throws InterruptedException, SvaceProjectException {
        // A reply with no task, or with a task of another type, is dropped without effect.
        if(assignedTask == null) return;
        if(assignedTask instanceof AnnotationRequestTask)
        {
            AnnotationRequestTask task = (AnnotationRequestTask)assignedTask;
            task.takeResponse(payload, problem);
        }

    }

}

/*
 * Returns the answer to a request for complete annotation results. The payload is the byte form of
 * a task-completion hash, and the alternative is a problem text. The encoding is the same as that
 * of ResponseAnnotationPacket: a flag byte, then either the problem string or an int length
 * followed by the bytes. On arrival, the packet passes the raw bytes and the problem to an
 * AnnotationResultsRequestTask, and that task turns the bytes back into a hash.
 */
package ru.lanbetor.svace.projectdir.network.fa.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.tasks.AnnotationResultsRequestTask;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**********************************************************************************************************************
 This packet receives client response to an annotation, i.e. it is ANNOTATION RESULTS response.
 **********************************************************************************************************************/
public class ResponseAnnotationResultsPacket extends SimpleTaskPacket {

    // ============================================================================
    // |                                 ALIENATED                                |
    // ============================================================================

    private final byte[] payload;
    public final String problem;

    /**
     * When response is non-null, problem is not serialized and the peer reads it back as null.
     */
    public ResponseAnnotationResultsPacket(long taskID, byte[] response, String problem) {
        super(PacketType.ANNOTATION_RES_RESPONSE, taskID);
        this.payload = response;
        this.problem = problem;
    }

    public ResponseAnnotationResultsPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.ANNOTATION_RES_RESPONSE, sourceStream);
        // A 0 flag means no hash; every other value means a length-prefixed hash follows.
        if(sourceStream.readByte() == 0)
        {
            payload = null;
            problem = sourceStream.readString();
        }
        else
        {
            // The length prefix sizes the array exactly, and readFully blocks until every byte of
            // the hash has arrived.
            payload = new byte[sourceStream.readInt()];
            sourceStream.readFully(payload);
            problem = null;
        }
    }

    @Override
    protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException, SvaceProjectException {
        // The payload null test decides the branch, so a reply with neither value is written in
        // the problem form.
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
        // Replies whose task is missing or of a different type are ignored.
        if(assignedTask == null) return;
        if(assignedTask instanceof AnnotationResultsRequestTask)
        {
            AnnotationResultsRequestTask task = (AnnotationResultsRequestTask)assignedTask;
            // The bytes are passed on unconverted; the task builds the SvaceHash itself.
            task.takeResponse(payload, problem);
        }
    }

}

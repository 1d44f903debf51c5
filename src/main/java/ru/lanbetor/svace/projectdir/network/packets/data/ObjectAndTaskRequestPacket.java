/*
 * Asks the peer to start a transfer task for one object. After the inherited hash header it
 * carries the parent task id and a one-byte code for how much of the object and its closure the
 * requester still needs. On arrival applyToContext builds a TransferObjectTask under the matching
 * parent, using this packet's task id.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.ReceiveObjectTask;
import ru.lanbetor.svace.projectdir.network.tasks.TransferObjectTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class ObjectAndTaskRequestPacket extends ISvaceObjectPacket {
    private final long parentID;
    /**
     * Despite its name, this holds the ReceiveType passed in as havings.
     */
    private final ReceiveObjectTask.ReceiveType remaining;

    public ObjectAndTaskRequestPacket(
            SvaceHash hash,
            ReceiveObjectTask.ReceiveType havings,
            long taskId,
            long parentTaskID
    ) {
        super(hash, PacketType.NEW_TRANSFER_TASK, taskId);
        this.parentID = parentTaskID;
        this.remaining = havings;
    }

    public ObjectAndTaskRequestPacket(
            SvaceInputStream istream
    ) throws IOException {
        super(PacketType.NEW_TRANSFER_TASK, istream);
        parentID = istream.readLong();
        int code = istream.readByte();
        // Code 0 maps to COMPLETE and 1 to CLOSURE_REMAINS. Any other byte, including the 2
        // written by doSendObjectWork, reads as OBJECT_AND_CLOSURE_REMAINS.
        switch (code) {
            case 0:
                this.remaining = ReceiveObjectTask.ReceiveType.COMPLETE;
                break;
            case 1:
                this.remaining = ReceiveObjectTask.ReceiveType.CLOSURE_REMAINS;
                break;
            default:
                this.remaining = ReceiveObjectTask.ReceiveType.OBJECT_AND_CLOSURE_REMAINS;
                break;
        }
    }

    @Override
    protected void doSendObjectWork(
            SvaceOutputStream ostream
    ) throws IOException, InterruptedException, SvaceProjectException {
        int code;
        switch (remaining) {
            case CLOSURE_REMAINS:
                code = 1;
                break;
            case COMPLETE:
                code = 0;
                break;
            default:
                code = 2;
        }
        // The field order must match the stream constructor: the parent id first, then the code
        // byte.
        ostream.writeLong(parentID);
        ostream.writeByte(code);
    }

    @Override
    public void applyToContext(
            NDTalker context,
            NetworkTask assignedTask
    ) throws InterruptedException, SvaceProjectException {
        NetworkTask parent = context.tasks.get(parentID);
        // A parent id with no registered task falls back to the task this packet was delivered to.
        if (parent == null) {
            parent = assignedTask;
        }
        new TransferObjectTask(getSvaceHash(), remaining, parent, context, taskID);
    }


}

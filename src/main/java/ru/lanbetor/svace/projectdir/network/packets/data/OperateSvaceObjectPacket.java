/*
 * Exchanges per-object requests and replies during object transfer. After the hash header it
 * carries a one-byte Subtype code, a flag byte and an optional string. applyToContext dispatches
 * on the subtype to answer a state request, complete or wake the waiting task, send the object,
 * start assembly or accept a push. sendObject is public and static, so it can be called without a
 * packet instance.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.service.TaskCompletionPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.AssembleObjectTask;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.ReceiveObjectTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.util.CollectionUtils;

public class OperateSvaceObjectPacket extends ISvaceObjectPacket {
    private final Subtype type;
    private final String data;

    public OperateSvaceObjectPacket(
            SvaceInputStream istream
    ) throws IOException {
        super(PacketType.CHECK_OBJECT_STATUS, istream);
        type = Subtype.getType(istream.readByte());
        // A flag of 1 means a string follows; any other value leaves data null. This matches
        // doSendObjectWork, which writes 0 or 1.
        byte anotherObjectFollows = istream.readByte();
        if (anotherObjectFollows == 1) {
            this.data = istream.readString();
        } else {
            this.data = null;
        }
    }

    public OperateSvaceObjectPacket(Subtype requestType, SvaceHash hash, long taskId) {
        this(requestType, hash, taskId, null);
    }

    public OperateSvaceObjectPacket(
            Subtype requestType,
            SvaceHash hash,
            long taskId,
            String data
    ) {
        super(hash, PacketType.CHECK_OBJECT_STATUS, taskId);
        type = requestType;
        this.data = data;
    }

    @Override
    protected void doSendObjectWork(
            SvaceOutputStream ostream
    ) throws IOException, InterruptedException {
        ostream.writeByte(type.getCode());
        if (data == null) {
            ostream.writeByte(0);
        } else {
            ostream.writeByte(1);
            ostream.writeString(data);
        }
    }

    @Override
    public void applyToContext(
            NDTalker context,
            NetworkTask task
    ) throws InterruptedException, SvaceProjectException {
        switch (type) {
            case STATEREQUEST:
                // A state request starts a local ReceiveObjectTask under this packet's task id.
                processStateRequest(context, getSvaceHash());
                break;
            case RESPONCE_COMPLETE:
                taskComplete(task, context);
                break;
            case RESPONCE_PARTIAL:
                break;
            case RESPONCE_NEED:
                sendObject(context, getSvaceHash(), taskID);
                // The object packet is queued first. Waking the task and marking it as awaiting
                // both happen while holding the task's monitor, so code that synchronizes on the
                // task sees both changes at once.
                synchronized (task) {
                    task.wakeOnResponce();
                    task.setAwaiting();
                }
                break;
            case ASSEMBLE:
                new AssembleObjectTask(context, task, getSvaceHash(), taskID);
                break;
            case ACCEPTPUSH:
                // The optional string is passed to acceptPush together with the hash, and task
                // completion is reported to the peer right after.
                context.getPool().getHistoryContainer().acceptPush(data, getSvaceHash());
                context.addNetworkPacket(new TaskCompletionPacket(taskID));
                break;
            default:
                System.err.println("unsupported action [" + String.valueOf(type) + "] for " + getSvaceHash().toString());
                break;
        }
    }

    private void processStateRequest(
            NDTalker context,
            SvaceHash requestedHash
    ) throws SvaceProjectException {
        SvaceObject requestedObject = context.getPool().getObject(requestedHash);
        // our own receive-object task
        new ReceiveObjectTask(requestedHash, requestedObject, context.tasks.get(taskID), context, taskID);
    }

    public static void sendObject(
            NDTalker context,
            SvaceHash hash,
            long taskID
    ) {
        // Any SvaceProjectException raised while finding or wrapping the object shuts the context
        // down instead of reaching the caller.
        try {
            SvaceObject responceData =
                    context.getPool().getStreamableObject(hash);
            if (responceData == null)
                throw new InternalSvaceProjectException("We have no such requested object " + hash);
            context.addNetworkPacket(new TransferObjectPacket(responceData, taskID, context));
        } catch (SvaceProjectException e) {
            context.shutdown(e);
        }
    }

    /**
     * Codes 0 to 5 are the wire values, and getType maps a read byte back to its constant through
     * byteMap.
     */
    public enum Subtype {
        STATEREQUEST(0),
        RESPONCE_COMPLETE(1),
        RESPONCE_PARTIAL(2),
        RESPONCE_NEED(3),
        ASSEMBLE(4),
        ACCEPTPUSH(5);

        private final byte code;
        private static final Map<Byte, Subtype> byteMap = CollectionUtils.createHashMap();

        static {
            // The map is filled from each constant's code once all constants exist, so getType
            // returns null for any byte outside 0 to 5.
            for (final Subtype type : EnumSet.allOf(Subtype.class)) {
                byteMap.put(type.getCode(), type);
            }
        }

        Subtype(int opcode) {
            this.code = (byte) opcode;
        }

        Subtype(Byte opcode) {
            code = opcode;
        }

        public Byte getCode() {
            return code;
        }

        public static Subtype getType(Byte readByte) {
            return byteMap.get(readByte);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(type) + ":" + super.toString();
    }

}

/*
 * Names an object by hash together with an action, encoded as 0 for START and 1 for JOIN. On
 * receipt, START asks the context to analyze the object. JOIN registers, for that hash, analysis
 * status callbacks created for this packet's task ID.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.data.ISvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class RemoteTaskPacket extends ISvaceObjectPacket {
    private final TaskActions action;

    public RemoteTaskPacket(SvaceInputStream input) throws IOException {
        super(PacketType.REMOTETASK, input);
        // Any value other than 0 decodes as JOIN.
        switch (input.readInt()) {
            case 0:
                action = TaskActions.START;
                break;
            default:
                action = TaskActions.JOIN;
        }
    }

    public RemoteTaskPacket(SvaceHash objectHash, TaskActions action, long taskID) {
        super(objectHash, PacketType.REMOTETASK, taskID);
        this.action = action;
    }

    @Override
    protected void doSendObjectWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        // Encoding mirrors the decoding in the stream constructor: START is 0 and everything else
        // is 1.
        switch (action) {
            case START:
                stream.writeInt(0);
                break;
            default:
                stream.writeInt(1);
        }
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) throws SvaceProjectException {
        switch (action) {
            case START:
                context.pdcontext.analyzeTask(getSvaceHash());
                break;
            default:
                // The callbacks are created by the receiving talker for this packet's task ID.
                context.pdcontext.addListener(getSvaceHash(), context.createNetworkAnalysisStatusCallbacks(taskID));
        }
    }

    public enum TaskActions {
        START, JOIN
    }
}

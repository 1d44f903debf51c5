/*
 * Starts a task on the peer from a task object. The first pass transfers and assembles the object
 * remotely through a child task. The second sends a START RemoteTaskPacket and creates a
 * JoinStartedTask child, given the status callbacks, to follow the started run; the task completes
 * after that child. isSuccess then reports the join child's outcome.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.RemoteTaskPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

public final class TaskTransferTask extends NetworkTask {
    /**
     * Set on the first pass so that the call re-entered after the transfer child finishes sends
     * the start request.
     */
    boolean transferDone = false;

    private final SvaceHash objectHash;
    private final SvaceRunStatusCallbacks scb;
    /**
     * Stays null until the start request is sent, which isSuccess treats as failure.
     */
    private JoinStartedTask joinTask = null;

    public TaskTransferTask(SvaceHash objectHash, NetworkTask parent, SvaceRunStatusCallbacks scb, NDTalker context)
                                                                    throws InternalSvaceProjectException {
        super(null, parent, context);
        this.objectHash = objectHash;
        this.scb = scb;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        if (!transferDone) {
            transferDone = true;
            new TransferAndAssembleTask(this, objectHash);
            resumeAfterChildren();
        } else {
            context.addNetworkPacket(new RemoteTaskPacket(objectHash,
                                                          RemoteTaskPacket.TaskActions.START,
                                                          this.getTaskID())
                                    );
            joinTask = new JoinStartedTask(objectHash, this, scb, context);
            completeAfterChildren();
        }
    }

    public SvaceRunStatusCallbacks getCallbacks() {
        return scb;
    }

    protected boolean expectsMoreChildren() {
        return false;  // XXX: first remote failure brings whole thing down as we only have work on single task and no meaningful recover scenarios
    }

    public boolean isSuccess() {
        if (joinTask == null) {
            return false;    // the remote task was never started
        }
        return joinTask.success;
    }

}

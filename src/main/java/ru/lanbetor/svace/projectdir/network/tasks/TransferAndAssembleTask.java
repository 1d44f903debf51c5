/*
 * Sends one object to the peer and has it assembled there. The first pass creates a
 * TransferObjectTask child and waits for it; the second sends an ASSEMBLE request for the same
 * hash and waits for the reply. One constructor attaches the task under a parent task, and the
 * other starts it without a parent on a given connection context.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.data.OperateSvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class TransferAndAssembleTask extends NetworkTask {

    private final SvaceHash objectHash;

    /**
     * False on the first pass; set once the child exists, so the next call sends ASSEMBLE instead
     * of transferring again.
     */
    boolean transferDone = false;

    public TransferAndAssembleTask(NetworkTask parent, SvaceHash objectHash) throws InternalSvaceProjectException {
        super(parent);
        this.objectHash = objectHash;
        publish();
    }

    /*
     * only a connection-scoped workers and temporal-scoped tasks,
     * e.g. workers and tasks intervened other tasks queue
     * are allowed such behaviour - start from external asynchronous stimuli
     */
    public TransferAndAssembleTask(NDTalker context, SvaceHash head) throws InternalSvaceProjectException {
        super(null, null, context);
        objectHash = head;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        if (!transferDone) {
            new TransferObjectTask(objectHash, this, context);
            resumeAfterChildren();
            transferDone = true;
        } else {
            context.addNetworkPacket(new OperateSvaceObjectPacket(OperateSvaceObjectPacket.Subtype.ASSEMBLE,
                                                                  objectHash,
                                                                  this.getTaskID()));
            setAwaiting();
        }
    }
}

/*
 * Pushes a head object to a remote branch. The first pass transfers and assembles the object on
 * the peer through a child task. The second sends an ACCEPTPUSH request with the branch name and
 * waits for the answer. A null head means there is nothing to push, so the task completes at once.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.data.OperateSvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public final class PushTask extends NetworkTask{
    private final SvaceHash pushHead;
    private final String remoteBranch;
    /**
     * Set on the first pass so that processInContext, re-entered after the child finishes, sends
     * the accept request instead of transferring again.
     */
    boolean transferred = false;

    public PushTask(SyncTask parent, String remoteBranch, SvaceHash pushHead) throws InternalSvaceProjectException {
        super(parent);
        this.pushHead = pushHead;
        this.remoteBranch = remoteBranch;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        if (pushHead != null) {
            if (!transferred) {
                transferred = true;
                new TransferAndAssembleTask(this, pushHead);
                resumeAfterChildren();
            } else {
                setAwaiting();
                context.addNetworkPacket(new OperateSvaceObjectPacket(OperateSvaceObjectPacket.Subtype.ACCEPTPUSH,
                                                                      pushHead,
                                                                      this.getTaskID(),
                                                                      remoteBranch)
                );
            }
        } else {
            setComplete();
        }
    }

    @Override
    protected void complete(NDTalker context) throws InternalSvaceProjectException {
        super.complete(context);
    }

}

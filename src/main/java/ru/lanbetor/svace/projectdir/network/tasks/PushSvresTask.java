/*
 * Pushes an analysis result to the peer in two passes. The first pass spawns transfers of the tree
 * object and the result object and waits for both children. The second sends a PushSVRESPacket
 * naming the branch, both hashes and the snapshot name, then waits for a reply. processRun
 * receives the peer's Run, stores it in the caller-supplied AtomicReference and completes the
 * task.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.PushSVRESPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;

public class PushSvresTask extends NetworkTask{

    private State internalState = State.TRANSFER;
    private final SvaceHash treeHash;
    private final SvaceHash svresHash;
    private final String remoteBranch;
    private final String snapshotName;
    /**
     * Caller-owned slot that processRun fills with the peer's Run.
     */
    private final AtomicReference<Run> collector;

    enum State{
        TRANSFER,
        ACTIVATE
    }

    public PushSvresTask(NetworkTask parent, NDTalker context, String snapshotName, SvaceHash treeHash, SvaceHash svresHash, String remoteBranch,AtomicReference<Run> resultCollector) throws InternalSvaceProjectException{
        super(null, parent, context);
        this.treeHash = treeHash;
        this.svresHash = svresHash;
        this.remoteBranch = remoteBranch;
        this.collector = resultCollector;
        this.snapshotName = snapshotName;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException{
        switch (internalState){
            case TRANSFER:
            {
                // The state advances before the children are created, so the call made after they
                // finish goes to ACTIVATE.
                internalState = State.ACTIVATE;
                new TransferAndAssembleTask(this, treeHash);
                new TransferAndAssembleTask(this, svresHash);
                resumeAfterChildren();
                break;
            }
            case ACTIVATE:
            {
                internalState = null;
                context.addNetworkPacket(new PushSVRESPacket(this, remoteBranch, treeHash, svresHash, snapshotName));
                setAwaiting();
                break;
            }
            default:
                context.logInfo("Svace almost gone into endless cycle: PushSvresTask, "+internalState);
                setComplete();
        }
    }

    public synchronized void processRun(Run data) throws InternalSvaceProjectException {
        // Marks the task as woken by the reply before storing the result and completing it.
        wakeOnResponce();
        collector.set(data);
        setComplete();
    }
}

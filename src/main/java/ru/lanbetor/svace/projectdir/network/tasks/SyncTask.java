/*
 * Synchronises a local branch with a remote one as a pull followed by an optional push.
 * processInContext runs as a three-step state machine over nextAction. PULL starts a
 * PullAndSyncTask child that fetches the remote head and merges. PUSH compares the merged head
 * with the head the peer reported and starts a PushTask only when they differ. DONE completes the
 * task. pullTask is shared between the steps, and getSyncData works only once the PULL step has
 * created it.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.DebugObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Solver;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SyncData;

public class SyncTask extends NetworkTask {

    enum ACTION {
        PULL,
        PUSH,
        DONE
    }

    private PullAndSyncTask pullTask = null;

    private final String localBranch;
    private final String remoteBranch;
    private final String remoteDescriptor;
    private final DebugObject syncDebug;
    private final Solver solver;
    private final InfoData user;

    /**
     * Advanced before child tasks are started, so the call made after they finish runs the next
     * step.
     */
    ACTION nextAction = ACTION.PULL;

    public SyncTask(AppendableNetworkTask parent, String localBranch,
                                                  String remoteDescriptor,
                                                  String remoteBranch,
                                                  Solver solver,
                                                  InfoData user) throws InternalSvaceProjectException {
        // Variant without merge debugging, passing null for the debug object.
        this(parent, localBranch, remoteDescriptor, remoteBranch, solver, null, user);
    }

    public SyncTask(AppendableNetworkTask parent, String localBranch,
                                                  String remoteDescriptor,
                                                  String remoteBranch,
                                                  Solver solver,
                                                  DebugObject syncDebug,
                                                  InfoData user) throws InternalSvaceProjectException {
        super(parent);
        this.localBranch = localBranch;
        this.remoteBranch = remoteBranch;
        this.remoteDescriptor = remoteDescriptor;
        this.syncDebug = syncDebug;
        this.solver = solver;
        this.user = user;
        publish();
    }

    @Override
    protected void processInContext(final NDTalker context) throws SvaceProjectException {
        switch (nextAction) {
            case PULL:
                context.logInfo("Pulling...");
                nextAction = ACTION.PUSH;
                // The merge informer passed here only logs a message; the solver, user and debug
                // object are handed on to the pull child for the merge.
                pullTask = new PullAndSyncTask(this, remoteDescriptor,
                                                     remoteBranch,
                                                     localBranch,
                                                     user,
                                                     solver,
                                                     new Runnable() {

                        @Override
                        public void run() {
                            context.logInfo("Mergeing...");
                        }
                    },
                    syncDebug,
                    true);
                resumeAfterChildren();
                break;
            case PUSH:
                SvaceHash pushableHead = pullTask.getNewHead();
                nextAction = ACTION.DONE;
                // Push only when syncing produced a non-null head that the peer does not already
                // have. For example, if getNewHead returns H2 while the peer reported H1, H2 is
                // pushed; if both are H1, nothing is pushed.
                if (pushableHead != null && !pushableHead.equals(pullTask.getRemoteHead())) {
                    context.logInfo("Pushing...");
                    new PushTask(this, remoteBranch, pushableHead);
                    resumeAfterChildren();
                    break;
                } else {
                    context.logInfo("Nothing to push");
                }
            // Reached by falling through from PUSH when nothing is pushed, and by DONE; both
            // complete the task.
            default:
                setComplete();
                break;
        }
    }

    /**
     * Reports true, unlike TaskTransferTask, which returns false.
     */
    protected boolean expectsMoreChildren() {
        return true;
    }

    public SyncData getSyncData() {
        return pullTask.getSyncData();
    }
}

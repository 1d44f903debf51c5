/*
 * Pulls one remote branch and merges it into a local branch. processInContext asks the peer for
 * the remote branch head and leaves the task waiting. markHead is then fed the peer's answer and
 * hands that head to the pool's history container for a pull-and-sync, keeping the resulting
 * SyncData. getRemoteHead, getNewHead and getSyncData give meaningful results only after markHead
 * has run.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.HistoryHeadRequestPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.DebugObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Solver;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SyncData;

public class PullAndSyncTask extends NetworkTask {

    private SvaceHash remoteHead = null;
    private SvaceHash newRemoteHead = null;
    /**
     * This flag is separate from remoteHead so that a head the peer reported as null still counts
     * as told; getRemoteHead relies on it.
     */
    private boolean remoteHeadSet = false;

    private final String remoteBranch;
    private final String localBranch;
    private final String remoteDescriptor;
    private final Solver solver;
    private final InfoData user;
    private final Runnable mergeInformer;
    private final DebugObject debug;
    /**
     * Volatile because markHead writes it while another thread may read it through getSyncData.
     */
    private volatile SyncData syncData = null;
    private final boolean doSync;

    public PullAndSyncTask(NetworkTask parent, String remoteDescriptor, String remoteBranch, String localBranch, InfoData user, Solver solver, Runnable mergeInformer, DebugObject syncDebug, boolean doSync) throws InternalSvaceProjectException {
        super(parent);
        this.localBranch = localBranch;
        this.remoteBranch = remoteBranch;
        this.remoteDescriptor = remoteDescriptor;
        this.user = user;
        this.solver = solver;
        this.mergeInformer = mergeInformer;
        this.debug = syncDebug;
        this.doSync = doSync;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) {
        context.addNetworkPacket(new HistoryHeadRequestPacket(this, remoteBranch));
        setAwaiting();
    }

    @Override
    protected void complete(NDTalker context) throws InternalSvaceProjectException {
        super.complete(context);
    }

    public void markHead(SvaceHash svaceHash, NDTalker context) throws SvaceProjectException {
        this.remoteHead = svaceHash;
        remoteHeadSet = true;
        // Qualified name under which the synced remote branch head is looked up in SyncData, e.g.
        // descriptor "peer" and branch "master" give "peer/master".
        String remoteBranchName = remoteDescriptor + "/" + remoteBranch;
        syncData = context.pdcontext.getSession().getPool().getHistoryContainer().acceptPullAndSync
                     (user, solver, svaceHash, remoteDescriptor, remoteBranch, localBranch, mergeInformer, debug, doSync);
        newRemoteHead = syncData.getBranchHead(remoteBranchName);
    }

    public SvaceHash getRemoteHead() throws InternalSvaceProjectException {
        if (remoteHeadSet) {
            return remoteHead;
        }
        // Reached when markHead has not run, so no remote state is known yet.
        throw new InternalSvaceProjectException("Protocol error: remote not told us his repository state");
    }

    /**
     * Null until markHead has run; after that it is the head SyncData holds for the qualified
     * remote branch.
     */
    public SvaceHash getNewHead() {
        return newRemoteHead;
    }

    public SyncData getSyncData() {
        return syncData;
    }
}

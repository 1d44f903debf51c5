package ru.lanbetor.svace.projectdir.poolkernel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.ServerDescriptor;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.DebugObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Solver;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SyncData;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.BranchState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.WarnCommitConstructor;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Container for DBPool and services to interact with it.
 */
public class HistoryContainer {

    /**
     * Every public method below forwards to this pool, so behaviour and thread safety come from
     * DBPool, not from this wrapper.
     */
    private final DBPool historyContainer;

    /**
     * Constructor.
     *
     * @param historyContainer The history container to save history
     */
    HistoryContainer(DBPool historyContainer) {
        // The pool is stored as given, and its lifecycle is driven through flush() and close()
        // below.
        this.historyContainer = historyContainer;
    }

    /**
     * Getter.
     *
     * @return History container held by this class
     */
    public DBPool getObjectPool() {
        return historyContainer;
    }

    public void flush() {
        historyContainer.flush();
    }

    public void close() {
        historyContainer.close();
    }

    /**
     * Return the analysis result by snapshot info.
     * @param projectName Name of project for which to return results
     * @param branch Name of branch for which to return results
     * @param snapshotID snapshot id
     * @param loadTraceData True if SDA trace should be loaded with warnings
     * @param requireInactiveWarnings True if neccessary to load inactive warnings
     * @param fillExtraInternalFields True if extra internal fields should be filled
     * @return Analysis result
     */
    public ProjectAnalysisResults getAnalisysResults(String projectName, String branch, String snapshotID,
                                                     boolean loadTraceData, boolean requireInactiveWarnings, boolean fillExtraInternalFields) throws SvaceProjectException {
        return historyContainer.getAnalysisResults(projectName, branch, snapshotID, loadTraceData, requireInactiveWarnings, fillExtraInternalFields);
    }

    public Slice applyCommit(String serverBranch, WarnCommitConstructor<? extends WarnCommit> warnCommit) throws SvaceProjectException {
        return historyContainer.applyCommit(serverBranch, warnCommit);
    }

    public Slice applyCommits(String serverBranch, Set<WarnCommitConstructor<? extends WarnCommit>> warnCommit) throws SvaceProjectException {
        return historyContainer.applyCommits(serverBranch, warnCommit);
    }

    public Iterable<WarnCommit> getWarningHistory(String branch, String dbWarnHash, String head, int limit) throws SvaceProjectException {
        return historyContainer.getWarningHistory(branch, dbWarnHash, head, limit);
    }

    public BranchState getHistoryHead(String branch) throws SvaceProjectException {
        return historyContainer.getHistoryHead(branch);
    }

    public SyncData acceptPullAndSync(InfoData metaData, Solver solver, SvaceHash parent, String serverDescriptorName, String serverBranch, String localBranch, Runnable synchronizer, DebugObject object, boolean acceptSync) throws SvaceProjectException {
        return historyContainer.acceptPullAndSync(metaData, solver, parent, serverDescriptorName, serverBranch, localBranch, synchronizer, object, acceptSync);
    }

    public void acceptPush(String branch, SvaceHash parent) throws SvaceProjectException {
        // Only a warnings slice can become the new head; any other object type is rejected before
        // the pool is touched.
        if (parent.getType() != SvaceObjectsType.WARNINGS_SLICE) {
            throw new InternalSvaceProjectException("Cannot accept pulls for a non-history object: " + parent);
        }

        historyContainer.acceptPush(branch, parent);
    }

    public WarningRecord getWarning(String branchName, String warningIdentity, String build) throws SvaceProjectException {
        // DBPool takes the warning identity before the branch name, the reverse of this method's
        // own order; keep the swap when editing either side.
        return historyContainer.getWarning(warningIdentity, branchName, build);
    }

    public CommittedWarningRecord getCommittedWarning(String branchName, String warningIdentity, String build, boolean fillInternalInfoFields) throws SvaceProjectException {
        // Same argument swap as getWarning: identity first, then branch, then build.
        return historyContainer.getCommittedWarning(warningIdentity, branchName, build, fillInternalInfoFields);
    }

    public void cloneBranch(String from, String to) throws SvaceProjectException {
        historyContainer.cloneBranch(from, to);
    }

    public void deleteBranch(String branchName) throws SvaceProjectException {
        historyContainer.deleteBranch(branchName);
    }

    public void createBranch(String branchName) throws SvaceProjectException {
        historyContainer.createBranch(branchName);
    }

    public SvaceHash selectParentSlice(List<SvaceHash> parents, SvaceHash localHistoryParent) throws SvaceProjectException {
        return historyContainer.selectParentSlice(parents, localHistoryParent);
    }

    public boolean deleteServerDescriptor(String name) throws SvaceProjectException {
        return historyContainer.deleteServerDescriptor(name);
    }

    public List<ServerDescriptor> listServerDescriptors() throws SvaceProjectException {
        return historyContainer.listServerDescriptors();
    }

    public Map<String, SvaceHash> listBranches() throws SvaceProjectException {
        return historyContainer.listBranches();
    }

    /**
     * Returns the list of snapshots in descending (from more recent to less recent) order.
     *
     * @param branch Name of a branch to list snapshots from.
     * @param from Snapshot to start with. Can be <code>null</code>,
     * in which case the first snapshot in the list will be the current branch head.
     * @param limit Maximum number of snapshots to return.
     * @return List of snapshots
     */
    public LinkedList<Run> listSnapshots(String branch, String from, int limit) throws SvaceProjectException {
        return historyContainer.listSnapshots(branch, from, limit);
    }

    public SvaceDirectoryEntry listFiles(String branch, String snapshot) throws SvaceProjectException {
        return historyContainer.listFiles(branch, snapshot);
    }

    public Set<String> getCheckerList(String build_id) throws SvaceProjectException {
        return historyContainer.getCheckerList(build_id);
    }

    public ProjectAnalysisResults getAnalisysResults(String projectName, String branch, String snapshotID,
                                                     boolean loadTraceData
    ) throws SvaceProjectException {
        // Shorthand that skips inactive warnings and, via the next overload, also leaves the extra
        // internal fields unfilled.
        return getAnalisysResults(projectName, branch, snapshotID, loadTraceData, false);
    }

    /**
     * Return the analysis result by snapshot info.
     *
     * @param projectName         Name of project for which to return results
     * @param branch              Name of branch for which to return results
     * @param snapshotID          snapshot id
     * @param loadTraceData       True if SDA trace should be loaded with warnings
     * @param requireInactiveWarnings True if inactive warnings should be loaded
     * @return Analysis result
     */
    public ProjectAnalysisResults getAnalisysResults(String projectName, String branch, String snapshotID,
                                                     boolean loadTraceData,
                                                     boolean requireInactiveWarnings
    ) throws SvaceProjectException {
        // Extra internal fields are always off on this path; call the six-argument overload to get
        // them.
        return getAnalisysResults(projectName, branch, snapshotID, loadTraceData, requireInactiveWarnings, false);
    }

    /**
     * Performs synchronization with a remote branch, if yet synced/merged.
     * @param currentBranchName Local branch name
     * @param externalBranchName External branch name
     * @param metadata Meta-data describing the merge to remote
     * @param solver Solver for conflicts
     * @return A sync data containing the merge results
     * @throws SvaceProjectException On any error while performing merge
     */
    public SyncData syncBranch(String currentBranchName, String externalBranchName, InfoData metadata, Solver solver) throws SvaceProjectException {
        // A fresh SyncData is built from just the two branch names, so no earlier merge state is
        // carried into this sync.
        return syncBranch(new SyncData(currentBranchName, externalBranchName), metadata, solver);
    }

    /**
     * Performs synchronization with a remote branch, if yet synced/merged.
     * @param syncData Merge configuration
     * @param metadata Meta-data describing the merge to remote
     * @param solver Solver for conflicts
     * @return A sync data containing the merge results
     * @throws SvaceProjectException On any error while performing merge
     */
    public SyncData syncBranch(SyncData syncData, InfoData metadata, Solver solver) throws SvaceProjectException {
        // A throwaway DebugObject is supplied, so callers that do not need merge diagnostics never
        // have to create one.
        return syncBranch(syncData, metadata, solver, new DebugObject());
    }

    public SyncData syncBranch(SyncData syncData, InfoData metadata, Solver solver, DebugObject debug) throws SvaceProjectException {
        // A null debug object is replaced here, so DBPool.syncBranch always receives a non-null
        // one.
        if (debug == null) {
            debug = new DebugObject();
        }
        return historyContainer.syncBranch(syncData, metadata, solver, debug);
    }
    
    public ServerDescriptor addServerDescriptor(String host, int port, String path, String name, String branch) throws SvaceProjectException {
        return historyContainer.addServerDescriptor(host, port, path, name, branch);
    }

    /**
     * Loads server descriptor.
     * @param descriptor Name of a descriptor
     * @return Server descriptor
     */
    public ServerDescriptor loadServerDescriptor(String descriptor) throws SvaceProjectException {
        // Linear scan over the full descriptor list on each call; names are matched exactly with
        // equals, and the first match wins.
        for (ServerDescriptor candidate: listServerDescriptors()) {
            if (candidate.getName().equals(descriptor)) {
                return candidate;
            }
        }

        // A missing name, including an empty descriptor list, ends in an exception rather than a
        // null return; the second argument is the hint shown to the user.
        throw new SvaceProjectException("No server descriptor with given name [" + descriptor + "] found",
                "Use existing server descriptor name or create new descriptor first");
    }
}

/*
 * Declares the abstract persistence contract for analysis data: storing and fetching SvaceObjects
 * by hash, transaction control, runs and slices, branches and their last slices, per-warning
 * history and state, candidate generators for matching, and server descriptors. Subclasses supply
 * each operation and share the logger passed to the constructor. The transaction methods begin,
 * commit, rollback, lock and inTransaction are declared apart from the data methods, so callers
 * can group several stores or branch updates inside one transaction; this class itself enforces no
 * order between them.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.ServerDescriptor;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.WarningStateCache;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.warning.WarningRecord;

public abstract class StoreEngine {

    /**
     * Fixed at construction and visible to subclasses for their diagnostics.
     */
    protected final ILogger logger;

    public StoreEngine(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Persists one SvaceObject; get, declared below, is the matching lookup by SvaceHash.
     */
    public abstract void store(SvaceObject o) throws SvaceProjectException;

    public abstract void markCompleteSlice(SvaceHash hash) throws SvaceProjectException;

    public abstract void markCompleteCommit(SvaceHash hash) throws SvaceProjectException;

    public abstract void close() throws SvaceProjectException;

    public abstract SvaceObject get(SvaceHash svaceHash) throws SvaceProjectException;

    public abstract void begin() throws SvaceProjectException;

    public abstract void commit() throws SvaceProjectException;

    public abstract void rollback() throws SvaceProjectException;

    public abstract void lock() throws SvaceProjectException;

    /**
     * The only transaction query, and unlike the other transaction methods it declares no checked
     * exception, so callers can test it before calling begin or commit without a try block.
     */
    public abstract boolean inTransaction();

    public abstract void saveRun(Run run) throws SvaceProjectException;

    public abstract Slice loadSlice(String ascii) throws SvaceProjectException;

    /**
     * The result pairs a Set of committed records, so duplicate records collapse, with a separate
     * String value; the branch, commit hash and three boolean flags are all the selection inputs.
     */
    public abstract Pair<Set<CommittedWarningRecord>, String> getWarningRecords(String branchName,
            SvaceHash commitHash, boolean global, boolean classifiedOnly, boolean onlyShowTraces)
            throws SvaceProjectException;

    public abstract String getLastSlice(String branch) throws SvaceProjectException;

    public abstract String getLastBuild(String branch, boolean global) throws SvaceProjectException;

    /**
     * Takes two hashes for the branch, while the matching getter getLastSlice returns a single
     * String.
     */
    public abstract void setLastSlice(String branch, SvaceHash hash, SvaceHash reference)
            throws SvaceProjectException;

    // get list of commits touching particular warning
    public abstract Iterable<WarnCommit> getWarningHistory(String branch, String warnId, String limitCommit,
            int limit) throws SvaceProjectException;

    public abstract String getLastWarningCommit(String branch, String warnId) throws SvaceProjectException;

    public abstract WarningRecord getWarning(String warnId, String branchName, String build)
            throws SvaceProjectException;

    public abstract CommittedWarningRecord getCommittedWarning(String warnId, String branchName, String build,
            boolean fillExtraFields) throws SvaceProjectException;

    /**
     * Receives both the previous and the new state of a warning, so an implementation can compare
     * them when moving the branch reference.
     */
    public abstract void updateBranchReference(String branchName, WarningObjectState before, WarningObjectState after)
            throws SvaceProjectException;

    /**
     * Returns a SortedMap, so callers can walk its String keys in order for the given branch.
     */
    public abstract SortedMap<String, String> makeLastCommitCache(String branchName) throws SvaceProjectException;

    public abstract WarningObjectState getWarningState(String branch, String warnId) throws SvaceProjectException;

    // provides data for matching modules
    public abstract WarningSetEngine makeWarningCandidateGenerator(String warnClass) throws SvaceProjectException;

    public abstract void cloneBranch(String srcBranch, String targetBranch) throws SvaceProjectException;

    public abstract void createBranch(String name, String ref, String baseName) throws SvaceProjectException;

    public abstract void flush() throws SvaceProjectException;

    public abstract void deleteBranch(String branchName) throws SvaceProjectException;

    // server descriptors
    public abstract void storeDescriptor(ServerDescriptor as) throws SvaceProjectException;

    public abstract List<ServerDescriptor> listDescriptors() throws SvaceProjectException;

    public abstract boolean deleteServerDescriptor(String name) throws SvaceProjectException;

    public abstract Map<String, SvaceHash> listBranches() throws SvaceProjectException;

    // get states for warning that are related to commit referenced by 'branchName'
    public abstract WarningStateCache getWarningStates(String branchName, String warnClass)
            throws SvaceProjectException;

    // get slice metadata
    public abstract Run getSnapshotMetadata(SvaceHash hash) throws SvaceProjectException;

    public abstract SvaceDirectoryEntry listFiles(String branch) throws SvaceProjectException;

}

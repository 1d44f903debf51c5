/*
 * Records the merge outcome chosen for one branch against its current head slice. One of three
 * setters fixes the operation: fastForward stores the target collector and slice history,
 * stayStill the hash to remain at, and setSynchronized the merge commits; getOperation returns
 * null until one is called. Each setter only overwrites its own fields, so a second call changes
 * the type but leaves the first call's data readable through its getter. Subclasses supply warning
 * states for a slice history as a sorted string map.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collection;
import java.util.SortedMap;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;

public abstract class SyncBranchDataCollector
{
    public final String branchName;
    public final Slice actualHead;
    private DBPool.MergeType type = null;
    private SyncBranchDataCollector fastForwardTo = null;
    private SliceStack fastForwardAs = null;
    private SvaceHash stillAt = null;
    private Collection<MergeWarnCommit> syncData = null;

    public SyncBranchDataCollector(String name, Slice actualHead)
    {
        this.branchName = name;
        this.actualHead = actualHead;
    }

    public void fastForward(SyncBranchDataCollector externalCollector,
            SliceStack history)
    {
        this.type = DBPool.MergeType.FAST_FORWARD;
        this.fastForwardTo = externalCollector;
        this.fastForwardAs = history;
    }

    public void stayStill(SvaceHash at)
    {
        this.type = DBPool.MergeType.STILL;
        this.stillAt = at;
    }

    public DBPool.MergeType getOperation()
    {
        return this.type;
    }

    public void setSynchronized(Collection<MergeWarnCommit> syncData)
    {
        this.type = DBPool.MergeType.SYNC;
        this.syncData = syncData;
    }

    public Collection<MergeWarnCommit> getSyncData()
    {
        return this.syncData;
    }

    /**
     * Asks the pool on each call rather than reading actualHead, so the result is the branch's
     * stored last slice at that moment.
     */
    public String getLastSlice(DBPool pool) throws SvaceProjectException
    {
        return pool.getLastSlice(branchName);
    }

    public abstract SortedMap<String, String> getWarningStates(
            SliceStack history) throws SvaceProjectException;

    public SyncBranchDataCollector getFFTarget()
    {
        return this.fastForwardTo;
    }

    public SliceStack getFFHistory()
    {
        return this.fastForwardAs;
    }

    @Override
    public String toString()
    {
        return branchName + ": " + type;
    }

    public SvaceHash getStill()
    {
        return this.stillAt;
    }
}

/*
 * Package-private mutable holder of a branch's merge type, update flag, resulting head hash and
 * sync collector.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;

class BranchData
{
    DBPool.MergeType type = null;
    boolean doUpdateBranchState = true;
    SvaceHash resultHead = null;
    SyncBranchDataCollector collector = null;
}

/*
 * Holds per-branch merge settings for exactly two distinct branches: the merge operation, whether
 * the branch state is updated, the resulting head and a data collector. Every accessor goes
 * through getData, so any name other than the two given to the constructor throws
 * InternalSvaceProjectException. Collectors are fetched from the pool on first use in
 * getCollectors, unless setCustomCollector supplied one before that call.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;

public class SyncData {

    /**
     * LinkedHashMap keeps insertion order, so listBranches and getCollectors list branch1 before
     * branch2.
     */
    private final LinkedHashMap<String, BranchData> data = new LinkedHashMap<>();

    public SyncData(String branch1, String branch2) throws SvaceProjectException {
        // Equal names would make the second put overwrite the first and leave a single entry, so
        // they are rejected here.
        if(branch1.equals(branch2)){
            throw new SvaceProjectException("It's forbidden to sync branch with itself",
                                            "Please sync only different branches");
        }
        
        data.put(branch1, new BranchData());
        data.put(branch2, new BranchData());
    }

    

    private BranchData getData(String branch) throws InternalSvaceProjectException {
        BranchData result = data.get(branch);
        if(result==null) throw new InternalSvaceProjectException("Svace tried to access to unexpected branch "+branch);
        return result;
    }

    public DBPool.MergeType getBranchOperation(String branch) throws SvaceProjectException {
        return getData(branch).type;
    }
    
    /**
     * Returns the map's live key view, which holds exactly the two names given to the constructor.
     */
    public Set<String> listBranches(){
        return data.keySet();
    }
    
    public void setBranchOperation(String branchName, DBPool.MergeType operation) throws InternalSvaceProjectException {
        getData(branchName).type = operation;
    }
    
    public void setNonUpdatable(String branchName) throws InternalSvaceProjectException {
        getData(branchName).doUpdateBranchState = false;
    }
    
    public boolean isBranchUpdatable(String branchName) throws InternalSvaceProjectException {
        return getData(branchName).doUpdateBranchState;
    }
    
    public void setBranchHead(String branchName, SvaceHash newState) throws InternalSvaceProjectException {
        getData(branchName).resultHead = newState;
    }
    
    public SvaceHash getBranchHead(String branchName) throws InternalSvaceProjectException {
        return getData(branchName).resultHead;
    }
    
    /**
     * Fills an array with one entry per branch, in branch order, and stores each fetched collector
     * back in its BranchData so later calls return the same objects; a collector already set
     * through setCustomCollector is kept and not fetched from the pool.
     */
    public SyncBranchDataCollector[] getCollectors(DBPool dbPool) throws SvaceProjectException {
        SyncBranchDataCollector[] result = new SyncBranchDataCollector[data.size()];
        int index = 0;
        for (Map.Entry<String, BranchData> e : data.entrySet()) {
            BranchData d = e.getValue();
            if(d.collector==null) {
                d.collector = dbPool.getBranchCollector(e.getKey());
            }
            result[index++] = d.collector;
        }
        return result;
    }

    public void setCustomCollector(String branch, SyncBranchDataCollector collector) throws InternalSvaceProjectException {
        getData(branch).collector = collector;
    }


}

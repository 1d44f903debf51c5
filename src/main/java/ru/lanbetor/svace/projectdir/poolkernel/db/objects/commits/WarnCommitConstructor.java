package ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.WarningStateCache;

/**
 * Abstract warning commits creation class
 * 
 * @param <K> warning commit type
 */
public abstract class WarnCommitConstructor<K extends WarnCommit> {
    
    /**
     * Potential parent commit hash
     */
    final private String possibleParentCommit;
    
    /**
     * Warning ID
     */
    final public String warnHash;
    final private InfoData metaData;
    
    private String realParentCommit;
    
    /**
     * Constructor
     * 
     * @param warnHash warning's ID
     * @param possibleParentCommit potential parent commit hash
     * @param metaData commit metadata
     */
    public WarnCommitConstructor(String warnHash, String possibleParentCommit, InfoData metaData) {
        this.warnHash = warnHash;
        this.possibleParentCommit = possibleParentCommit;
        this.metaData = metaData;
    }
    
    /**
     * Returns commit by parent commit's hash
     * 
     * @param parentCommit parent commit's hash
     * @return commit or null
     * @throws SvaceProjectException
     */
    abstract protected K makeCandidate(String parentCommit) throws SvaceProjectException;
    
    /**
     * Generates a new commit
     * 
     * @param container issues DB
     * @param branch branch name
     * @return generated commit
     * @throws SvaceProjectException
     */
    final public K generateCommit(DBPool container, String branch)
                                    throws SvaceProjectException {
        // Without a cache, the parent is looked up in the DB.
        return generateCommit(container, branch, null);
    }
        
    /**
     * Generates a new commit
     * 
     * @param container issues DB
     * @param branch branch name
     * @param lastCommits cache of most recent commit for each issue
     * @return generated commit
     * @throws SvaceProjectException
     */
    final public K generateCommit(DBPool container, String branch, WarningStateCache lastCommits)
                                    throws SvaceProjectException {
        // When a cache is given, it always decides the parent, and a missing state means there is
        // no parent. Without a cache, the DB is queried only if no parent is known yet, so
        // repeated calls reuse the first lookup.
        if (lastCommits != null) {
            WarningObjectState state = lastCommits.getState(warnHash, false);
            if (state == null)
                realParentCommit = null;
            else
                realParentCommit = state.user.getActualCommit();
        } else if (realParentCommit == null) {
            realParentCommit = container.getLastWarnCommit(branch, warnHash);
        }
        
        // A conflict is either an expected parent that differs from the real one, or no expected
        // parent when a real one exists. It is only reported; generation goes on.
        if (possibleParentCommit != null && !possibleParentCommit.equals(realParentCommit) ||
             possibleParentCommit == null && realParentCommit != null) {
            processConflict(possibleParentCommit, realParentCommit, container);
        }
        
        // The candidate is always built on the real parent, never on the expected one. A null
        // candidate stores nothing and is returned as is.
        K candidate = makeCandidate(realParentCommit);
        if (candidate != null) {
            container.addObject(candidate, IObjectPool.AddPoolObjectMode.NOCACHE);
            // The hook runs only after the commit has been added to the pool.
            takeConstructedCommit(candidate.getHash());
        }
        
        return candidate;
    }
    
    /**
     * Called with the hash of the commit just added to the pool
     * 
     * @param candidate hash of the constructed commit
     */
    public void takeConstructedCommit(SvaceHash candidate) {}
    
    /**
     * Returns real parent commit hash
     * 
     * @return real parent commit hash
     */
    final public String getParentCommit() {
        return realParentCommit;
    }
    
    /**
     * Returns warning's hash
     * 
     * @return warning's hash
     */
    final public String getWarningID() {
        return warnHash;
    }
    
    /**
     * Returns commit metadata
     * 
     * @return commit metadata
     */
    protected final InfoData getMetaData() {
        return metaData;
    }
    
    /**
     * Diagnostic output only. Failures while loading either commit are printed and swallowed, so a
     * conflict never aborts commit generation.
     */
    protected void processConflict(String possibleParentCommit, String realParentCommit, DBPool container) {
        System.err.println("WarnCommitConstructor: Head is not what you expected! " + realParentCommit + " instead of " + possibleParentCommit);
        try {
            if (realParentCommit != null) {
                WarnCommit c = (WarnCommit)container.getObject(SvaceHash.makeSvaceHash(realParentCommit, SvaceObjectsType.WARNING_COMMIT));
                System.err.println("real: " + c.metaData);
            }
            if (possibleParentCommit != null) {
                WarnCommit c = (WarnCommit)container.getObject(SvaceHash.makeSvaceHash(possibleParentCommit, SvaceObjectsType.WARNING_COMMIT));
                System.err.println("expected: " + c.metaData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hook with no default action.
     */
    public void prepare(DBPool dbPool) throws SvaceProjectException {
    }
}

/*
 * Records the warning one user session is reviewing in each project, keyed by project id, so that
 * a project holds at most one warning.
 */
package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import gnu.trove.map.hash.TLongObjectHashMap;

class UserReviewData<T>
{
    final String user;
    private final TLongObjectHashMap<T> userProjectWarnings = new TLongObjectHashMap<T>();

    public UserReviewData(String user) {
        this.user = user;
    }
    
    /**
     * Returns the warning held before for the project, or null if there was none.
     */
    public T setForProject(long projectID, T warningID){
        return userProjectWarnings.put(projectID, warningID);
    }
    
    public T removeForProject(long projectID){
        return userProjectWarnings.remove(projectID);
    }
    
    public long[] getAllProjects(){
        return userProjectWarnings.keys();
    }
}

/*
 * Keeps which users currently review each warning of one project; marks and snapshots both
 * synchronize on the instance, so a copy is never taken while a mark is running.
 */
package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import ru.lanbetor.svace.util.containers.Multimap;

public class ProjectReviewStatus<T>
{
    private final Multimap<T,String> warningsReviewers = Multimap.<T,String>createInstance();

    synchronized void mark(T warningID, String user, boolean isTaken){
        if (isTaken){
            warningsReviewers.put(warningID, user);
        }else{
            warningsReviewers.remove(warningID, user);
        }
    }
    
    public synchronized Multimap<T,String> getStatusCopy(){
        return warningsReviewers.copy();
    }
}

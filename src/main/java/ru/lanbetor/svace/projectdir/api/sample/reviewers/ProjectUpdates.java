package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import java.util.HashMap;
import java.util.Map;

/**
 * Net reviewer changes per warning, built by replaying review events in order; a start and an end
 * by the same user cancel out.
 */
public class ProjectUpdates<T>
{
    Map<T,WarningUpdates<T>> updates = new HashMap<T,WarningUpdates<T>>();

    /**
     * The entry is created on first use, so a warning whose changes all cancel still appears in
     * getAllUpdates, with both lists empty.
     */
    private WarningUpdates<T> getWarnEntry(T wid){
        WarningUpdates<T> result = updates.get(wid);
        if (result == null){
            result = new WarningUpdates<T>(wid);
            updates.put(wid, result);
        }
        return result;
    }

    public void reviewStarted(T warningID, String user) {
        final WarningUpdates<T> container = getWarnEntry(warningID);
        // a start cancels a pending end for the same user, otherwise it is recorded as new
        if (!container.resignedUsers.remove(user)) {
            getWarnEntry(warningID).newUsers.add(user);
        }
    }

    public void reviewEnded(T warningID, String user) {
        final WarningUpdates<T> container = getWarnEntry(warningID);
        // an end cancels a pending start for the same user, otherwise it is recorded as resigned
        if (!container.newUsers.remove(user)) {
            getWarnEntry(warningID).resignedUsers.add(user);
        }
    }
    
    public Iterable<WarningUpdates<T>> getAllUpdates(){
        return updates.values();
    }
}

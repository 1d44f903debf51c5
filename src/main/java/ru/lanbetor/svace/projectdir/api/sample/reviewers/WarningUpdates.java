/*
 * Collects, for one warning, the users who started and the users who stopped reviewing since the
 * last poll; ProjectUpdates fills the lists directly and the getters return them live.
 */
package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import java.util.ArrayList;
import java.util.Collection;

public class WarningUpdates<T>
{
    public final T wid;
    Collection<String> newUsers = new ArrayList<String>(3);
    Collection<String> resignedUsers = new ArrayList<String>(3);

    public WarningUpdates(T wid) {
        this.wid = wid;
    }

    public Collection<String> getNewReviewers() {
        return newUsers;
    }

    public Collection<String> getResignedReviewers() {
        return resignedUsers;
    }
}

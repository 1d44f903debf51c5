/*
 * Tracks which users review which warnings across projects and lets each session poll for changes.
 * Every start or end of a review goes through makeNewReviewUpdate, which marks the project's
 * ProjectReviewStatus and appends a node to that project's ReviewUpdate chain. A session first
 * calls getProjectReviewStatus to get a full snapshot and a cursor at the chain head. Later calls
 * to getProjectReviewStatusUpdate walk forward from that cursor, fold the nodes into a
 * ProjectUpdates and move the cursor. Per-session work synchronizes on the session object, and the
 * shared project maps use their own locks.
 */
package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.util.concurrent.ConcurrentHashMap;

import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.util.containers.Multimap;

public final class WarningReviewManager<T>
{
    /**
     * Latest chain node for each project id, guarded by synchronizing on this map.
     */
    private final TLongObjectHashMap<ReviewUpdate<T>> projectReviewUpdates = new TLongObjectHashMap<ReviewUpdate<T>>();
    /**
     * For each session, the chain node up to which each project has been read.
     */
    private final ConcurrentHashMap<SvaceUserSession, TLongObjectHashMap<ReviewUpdate<T>>> userStates = new ConcurrentHashMap<SvaceUserSession, TLongObjectHashMap<ReviewUpdate<T>>>();
    /**
     * For each session, the warning currently under review in each project.
     */
    private final ConcurrentHashMap<SvaceUserSession, UserReviewData<T>> activeUserReviews = new ConcurrentHashMap<SvaceUserSession, UserReviewData<T>>();
    private final TLongObjectHashMap<ProjectReviewStatus<T>> projectReviewStatus = new TLongObjectHashMap<ProjectReviewStatus<T>>(); 

    /**
     * Makes the session review warningID in projectID, first ending any review it held there; with
     * stopOld, its reviews in all other projects end too. Returns the ids of projects whose status
     * changed: projectID always, plus each project where a review actually ended. A null warningID
     * only ends the current review.
     */
    public TLongHashSet startReview(SvaceUserSession session, long projectID, T warningID, boolean stopOld){
        synchronized(session){
            final TLongHashSet result = new TLongHashSet();

            UserReviewData<T> reviewData = activeUserReviews.get(session);
            if (reviewData == null){
                reviewData = new UserReviewData<T>(session.getUser());
                activeUserReviews.put(session, reviewData);
            }
            if (stopOld){
                for(long oldReviewedProjectID : reviewData.getAllProjects()){
                    if (discardImpl(reviewData, oldReviewedProjectID)){
                        result.add(oldReviewedProjectID);
                    }
                }
            }
            // Ending the old review before setImpl keeps one warning per project and puts the end
            // node before the start node in the chain.
            discardImpl(reviewData, projectID);
            result.add(projectID);
            if (warningID != null){
                setImpl(reviewData, projectID, warningID);
            }

            return result;
        }
    }

    /**
     * The cursor is set to the current head before startReview runs. So the end node that call may
     * append is delivered by the next update poll, while the copy returned here already reflects
     * it.
     */
    public Multimap<T,String> getProjectReviewStatus(SvaceUserSession session, long projectID) {
        synchronized(session){
            ReviewUpdate<T> projectHEAD;
            synchronized(projectReviewUpdates){
                projectHEAD = projectReviewUpdates.get(projectID);
                // A project with no updates gets a placeholder head with null fields; it is never
                // replayed, because replay starts at the node after the cursor.
                if (projectHEAD == null){
                    projectHEAD = new ReviewUpdate<T>(null, null, false);
                    projectReviewUpdates.put(projectID, projectHEAD);
                }
            }
            setUserProjectState(session, projectID, projectHEAD);
            startReview(session, projectID, null, false);
            return getProjectStatus(projectID).getStatusCopy();
        }
    }

    /**
     * Replays each node after the session's cursor into a ProjectUpdates, where a start and an end
     * by the same user for one warning cancel out, then moves the cursor to the last node read.
     * For example, with cursor A and chain A→B(start u,w)→C(end u,w), w's entry has empty lists
     * and the cursor becomes C. The cursor must first be set by getProjectReviewStatus.
     */
    public ProjectUpdates<T> getProjectReviewStatusUpdate(SvaceUserSession session, long projectID)
    {
        ProjectUpdates<T> result = new ProjectUpdates<T>();

        synchronized (session){
            ReviewUpdate<T> usersHead = getUserStateForProject(session, projectID);
            if (usersHead.newer == null)
            {
                return result;
            }

            ReviewUpdate<T> newHead = null;
            // newer is volatile, so nodes that other sessions append under the chain lock become
            // visible here without taking that lock.
            while (usersHead.newer != null){
                usersHead = usersHead.newer;
                newHead = usersHead;
                if (usersHead.isTaken){
                    result.reviewStarted(usersHead.warningID, usersHead.user);
                }else{
                    result.reviewEnded(usersHead.warningID, usersHead.user);
                }
            }
            setUserProjectState(session, projectID, newHead);

            return result;
        }
    }

    /**
     * Drops the session's cursors and ends all its reviews, returning the ids of projects where a
     * review was ended.
     */
    public TLongHashSet detachSession(SvaceUserSession session) {
        synchronized(session){
            final TLongHashSet result = new TLongHashSet();

            userStates.remove(session);

            UserReviewData<T> unfinishedReviews = activeUserReviews.remove(session);
            if (unfinishedReviews != null){
                for(long projectID : unfinishedReviews.getAllProjects()){
                    if (discardImpl(unfinishedReviews, projectID)){
                        result.add(projectID);
                    }
                }
            }
            return result;
        }
    }

    private ReviewUpdate<T> getUserStateForProject(SvaceUserSession session, long projectID) {
        final TLongObjectHashMap<ReviewUpdate<T>> userState = getUserProjectStates(session);
        ReviewUpdate<T> result = userState.get(projectID);
        debug("["+ session.getUser() + "] ? p"+projectID + " => s"+result);
        return result;
    }

    private void setUserProjectState(SvaceUserSession session, long projectID, ReviewUpdate<T> projectHEAD) {
        getUserProjectStates(session).put(projectID, projectHEAD);
        debug("["+ session.getUser() + "] ! p"+projectID + " => s"+projectHEAD);
    }

    private TLongObjectHashMap<ReviewUpdate<T>> getUserProjectStates(SvaceUserSession session) {
        TLongObjectHashMap<ReviewUpdate<T>> userStates = this.userStates.get(session);
        if (userStates == null){
            userStates = new TLongObjectHashMap<ReviewUpdate<T>>();
            this.userStates.put(session, userStates);
        }
        return userStates;
    }

    /**
     * If the user holds a review in the project, appends an end node and returns true; otherwise
     * returns false and appends nothing.
     */
    private boolean discardImpl(UserReviewData<T> reviewData, long projectID) {
        T oldWarningID = reviewData.removeForProject(projectID);
        if (oldWarningID != null){
            makeNewReviewUpdate(reviewData.user, projectID, oldWarningID, false);
            return true;
        }
        return false;
    }

    /**
     * The start node is appended before the warning is recorded for the user; callers end any
     * earlier review first through discardImpl.
     */
    private void setImpl(UserReviewData<T> reviewData, long projectID, T warningID) {
        makeNewReviewUpdate(reviewData.user, projectID, warningID, true);
        reviewData.setForProject(projectID, warningID);
    }

    /**
     * The new node becomes the project head and the old head links to it. Both steps happen under
     * the chain lock, so concurrent appends to one project form a single chain.
     */
    private void makeNewReviewUpdate(String user, long projectID, T warningID, boolean isTaken) {
        ReviewUpdate<T> newHead = new ReviewUpdate<T>(user, warningID, isTaken);
        getProjectStatus(projectID).mark(warningID, user, isTaken);
        synchronized(projectReviewUpdates){
            ReviewUpdate<T> oldHead = projectReviewUpdates.put(projectID, newHead);
            if (oldHead != null){
                oldHead.newer = newHead;
            }
            debug("p"+ projectID +" " +oldHead + "->" + newHead);
        }
    }

    /**
     * Creates the project's status holder on first use; the map lock stops concurrent callers from
     * creating two.
     */
    private ProjectReviewStatus<T> getProjectStatus(long projectID){
        synchronized(projectReviewStatus){
            ProjectReviewStatus<T> result =  projectReviewStatus.get(projectID);
            if (result == null){
                result = new ProjectReviewStatus<T>();
                projectReviewStatus.put(projectID, result);
            }
            return result;
        }
    }
    
    private void debug(String message){
    }
}

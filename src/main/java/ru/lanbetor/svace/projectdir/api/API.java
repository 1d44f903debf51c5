/*
 * Serves a project directory to clients through user sessions that are keyed by random UUID
 * strings and kept in a concurrent map. Nearly every request method follows the same pattern. It
 * takes the session's lock and calls validateSession, which checks for shutdown, checks that the
 * session is still registered, checks permission and resets the idle counter. It then delegates to
 * the project's pool or history container and turns SvaceProjectException into SvaceAPIException.
 * When the configured expire time is nonzero, two daemon threads count down each session's TTL
 * once a second and close expired sessions. A results cache, a slice cache, the review manager and
 * per-project change timestamps are shared by all sessions. A client must fetch a warning list, or
 * export in advanced compare mode, before calling refreshWarningList, because that is what records
 * the client's starting slice.
 */
package ru.lanbetor.svace.projectdir.api;

import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.api.internal.Cache;
import ru.lanbetor.svace.projectdir.api.internal.SliceCache;
import ru.lanbetor.svace.projectdir.api.internal.SliceDescription;
import ru.lanbetor.svace.projectdir.api.sample.reviewers.ProjectUpdates;
import ru.lanbetor.svace.projectdir.api.sample.reviewers.WarningReviewManager;
import ru.lanbetor.svace.projectdir.api.sample.reviewers.WarningUpdates;
import ru.lanbetor.svace.projectdir.dxr.provider.DXRDataProvider;
import ru.lanbetor.svace.projectdir.dxr.provider.DXRException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.NoDataException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.handlers.ShutdownHandler;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers.AdditionalPermissionChecker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.HistoryContainer;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Solver;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.WarnCommitConstructor;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;
import ru.lanbetor.svace.projectdir.util.filtering.Filter;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Implements the history, internal and code-navigation interfaces with a single object, so one
 * instance holds all session and cache state for the server.
 */
public final class API implements IHistoryAPI, IInternalAPI, ICodeNavigationAPI {
	//Parameters which are currently configured so
	static final int RESULTS_ROTTEN_TTL = 10; //Maximum number of SVRES files, which should reside in memory after use
	static final boolean ENABLE_REVIEWERS = true; //Enable misclassification reviews and developer tagging in Svace

    /**
     * A session counts as alive exactly while its ID is a key here; validateSession rejects any
     * session whose ID is missing, and closeSession removes the entry.
     */
    private final ConcurrentHashMap<String, SvaceUserSession> sessionManager = new ConcurrentHashMap<String, SvaceUserSession>(); //Session managers
    /**
     * Filled by the checker thread when a TTL runs out and drained by the closer thread; a session
     * is put back when its lock is busy at close time.
     */
    private final LinkedBlockingQueue<SvaceUserSession> victims = new LinkedBlockingQueue<SvaceUserSession>(); //Queue for session stopping (GC)
    private final SliceCache sliceCache = new SliceCache(); //Parsed commit slices cache
    /**
     * Keyed by project path, branch, snapshot and the inactive-warnings flag (see
     * getFilteredWarningList), so equal requests from different sessions share one parsed result.
     */
    Cache<ProjectAnalysisResults> resultsCache = new Cache<ProjectAnalysisResults>(RESULTS_ROTTEN_TTL); //SVRES files cache

    /**
     * Maps project ID to the wall-clock millisecond of the last change made through this API;
     * getUpdatedProjectsIDs compares these times against each session's last check.
     */
    private final ConcurrentHashMap<Long, Long> projectUpdateTimes = new ConcurrentHashMap<Long, Long>();

    /**
     * Stays null when the configured expire time is 0, in which case TTLs are never counted down
     * and sessions never expire.
     */
    private final Thread sessionChecker; //Thread evaluating which sessions are rotten
    private final Thread sessionCloser; //Thread which closes rotten session

    /**
     * When true, prepareNewSession skips the user/password lookup and leaves the session's
     * permissions unset.
     */
    private final boolean localClients; //Whether client is local or remote
	private final AdminAPI adminAPI;
	private final Management manager; //Server configuration container
    /**
     * Shared by all sessions and tracks which session is reviewing which warning; closing or
     * detaching a session reports the projects whose review state changed.
     */
    private final WarningReviewManager<String> reviews = new WarningReviewManager<String>();
    /**
     * Flipped once by stop; from then on checkShuttingDown fails every request except those made
     * on shuttingDownThread.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    /**
     * Lets the thread running stop pass checkShuttingDown, so its own closeSession calls can still
     * validate.
     */
    private volatile Thread shuttingDownThread = null;

	private final ILogger logger; //Logger for this server instance
	/**
	 * Also used as the value validateSession resets TTL to and as the baseline for inactivity in
	 * getActiveUsers.
	 */
	public final int clientTTL; //Amount of seconds client is allowed to stay idle before being kicked out

    public static int getAPIVersion() {
        return 5;
    }

    private void checkShuttingDown() throws SvaceAPIException {
        // Both conditions are needed: without the thread comparison, stop could not close sessions
        // through closeSession once the flag is set.
        if ((Thread.currentThread() != shuttingDownThread) && isShuttingDown.get()) {
            throw new SvaceAPIException("Server is shutting down!");
        }
    }

    /**
     * Creates a local API server instance
     * @param localSession local user session (may be very different from API user session)
     * @return local API server instance
     */
    public static API createLocalAPI(ProjectDirectorySession localSession) {
        return createLocalAPI(localSession, null);
    }

    /**
     * Creates a local API server instance
     * @param localSession local user session (may be very different from API user session)
     * @param logger logger implementation to use
     * @return local API server instance
     */
    public static API createLocalAPI(ProjectDirectorySession localSession, ILogger logger) {
        try {
            // Any SvaceAPIException from Management.createLocal or from the constructor is printed
            // and turned into a null return, so callers must check for null.
            return new API(Management.createLocal(localSession, logger));
        } catch (SvaceAPIException e) {
            SvLog.error.println("Internal error: failed to instaniate local project directory accessor. This must not occur at all.");
            return null;
        }
    }

    /**
     * Task for check rotten sessions thread
     */
    private void checkSession() {
        // The first pass subtracts one second; later passes subtract however many whole seconds
        // the previous pass and its sleep took.
        int step = 1;
        while (true) {
            long time = System.currentTimeMillis();
            for (SvaceUserSession session : sessionManager.values()) {
                try {
                    // TTL counts seconds left. Each pass subtracts the seconds the previous pass
                    // took, and a session is queued only on the pass where the counter first
                    // drops to zero or below. A queued session stays in sessionManager until the
                    // closer thread removes it.
                    int left = session.TTL.addAndGet(-step);
                    // Worked case: TTL is 1 and step is 3, so left is -2 and left+step is 1, and
                    // the session is queued. On the next pass left is -5 and left+step is -2, so
                    // it is not queued a second time.
                    if (left <= 0 && left + step > 0) {
                        victims.add(session);
                    }
                }
                catch (Throwable e) {
                    //ignored, the checker must keep running
                }
            }
            // Thread.interrupted clears the flag; an interrupt that arrives during sleep is re-set
            // at the catch below, so the next pass reaches this check and the loop ends.
            if (Thread.interrupted()) {
                return;
            }
            // Example: a pass that took 2300 ms gives step 3 and extra 300, and the sleep is then
            // 701 ms. The whole cycle is about 3001 ms, which matches the 3 seconds the next pass
            // subtracts.
            long passed = System.currentTimeMillis() - time;
            long extra;
            if (passed > 0) {
                step = (int)(passed / 1000 + 1);
                extra = passed % 1000;
            } else {
                // A pass measured at 0 ms still counts as one second, and the 1000 ms sleep below
                // keeps the cycle about one second long.
                step = 1;
                extra = 1;
            }
            if (extra > 1000) {
                continue;
            }
            try {
                // Sleeps only the rest of the current second, so that pass time plus sleep stays
                // close to step whole seconds.
                Thread.sleep(1001 - extra);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Task for closing rotten sessions
     */
    private void closeSession() {
        do {
            try {
                // Blocks until the checker queues an expired session.
                SvaceUserSession session = victims.take();
                // A false result means another thread holds the session's lock (a request is
                // running), so the session is queued again and retried. A session that was already
                // closed fails validateSession inside closeSession; the catch-all below then drops
                // it.
                boolean success = closeSession(session);
                if (!success) {
                    victims.add(session);
                }
            }
            catch (InterruptedException e) {
                // This method runs on sessionCloser, so re-interrupting it restores the current
                // thread's flag, and the loop condition sees it and exits.
                sessionCloser.interrupt();
            }
            catch (Exception e) {
                //ignored, the closer must keep running
            }
        } while (!Thread.interrupted());
    }

    public API(Management mgr) throws SvaceAPIException {
        // Local management makes sessions skip password authentication (see prepareNewSession).
        localClients = mgr.isLocal();
        logger = mgr.getLogger(null);
        clientTTL = mgr.getConfig().EXPIRE_TIME.getVal();
        // The two GC threads are started only when expiry is enabled. They are daemons, so they
        // never keep the JVM alive on their own.
        boolean kickingOn = shouldKickOut(mgr.getConfig());
        if (kickingOn) {
            sessionChecker = new Thread(new Runnable() {
                public void run() {
                    checkSession();
                }
            }, "SVACE API session GC-1");
            sessionChecker.setDaemon(true);
            sessionChecker.start();
            sessionCloser = new Thread(new Runnable() {
                public void run() {
                    closeSession();
                }
            }, "SVACE API session GC-2");
            sessionCloser.setDaemon(true);
            sessionCloser.start();
        } else {
            sessionChecker = null;
            sessionCloser = null;
        }
        adminAPI = new AdminAPI(mgr, this);
        manager = mgr;
    }

    private boolean shouldKickOut(ServerConfig config) {
        // Any nonzero expire time, negative included, turns expiry on; only 0 disables it.
        if (config.EXPIRE_TIME.getVal() != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the GC threads if they were started; both fields are null when expiry is off.
        if (sessionChecker != null) {
            sessionChecker.interrupt();
        }
        if (sessionCloser != null) {
            sessionCloser.interrupt();
        }
        super.finalize();
    }

    private void projectChanged(long projectID) {
        // Records milliseconds since the epoch. The >= comparison in getUpdatedProjectsIDs reports
        // this project to every session whose last check is not later than this moment.
        projectUpdateTimes.put(projectID, System.currentTimeMillis());
    }

    /**
     * Prepares new session for user specified by {@code user} login, if password {@code pass} is correct.
     * @param description optional session description which will be displayed in session list. May contain anything: host name, IP address, number of connected evil aliens, etc...
     * @param user user login
     * @param pass user password
     * @return connected session
     * @throws SvaceAPIException if something went wrong
     */
    public SvaceUserSession prepareNewSession(String description, String user, String pass) throws SvaceAPIException {
        // Allows at most 10 UUID attempts: limit-- compares before decrementing, so the values 10
        // down to 1 each permit a try and the 11th check throws.
        int limit = 10;
        SvaceUserSession result = null;
        String uniqueID;
        do {
            if (limit -- <= 0) {
                throw new SvaceAPIException("Server resources exhaust: cannot generate unique session ID. Please try again later. Restarting server will work too.");
            }
            uniqueID = UUID.randomUUID().toString();
            // Holding the map's monitor makes the containsKey/put pair atomic for concurrent
            // callers, so two new sessions cannot claim the same ID.
            synchronized(sessionManager) {
            	if (!sessionManager.containsKey(uniqueID)) {
            		// The session is registered before authentication and before the shutdown
            		// check, so every failure after this point has to unregister it again.
            		result = new SvaceUserSession(description, this, user);
            		sessionManager.put(uniqueID, result);
            	}
            }
        }
        while (result == null);
        // The ID is set after registration; validateSession later looks the session up by this ID.
        result.setID(uniqueID);
        try {
        	if (!localClients) {
        		result.setAuth(manager.getUsers().getUserPermissions(user, pass));
        	}
        	// Checked after registration, so a session created while the server stops is removed
        	// again by the cleanup below.
        	checkShuttingDown();
            return result;
        } catch (SvaceAPIException e) {
            try {
                // During shutdown closeSession itself fails in checkShuttingDown; the fallback
                // then removes the map entry directly so no half-made session stays registered.
                closeSession(result);
            } catch (SvaceAPIException closeError) {
                sessionManager.remove(uniqueID);
            }
            // The original error is rethrown, not one raised during cleanup.
            throw e;
        }
    }

    /**
     * Fetches session by it's ID
     * @param ID session's ID
     * @return session if found
     * @throws SvaceAuthException if session not found
     */
    public SvaceUserSession getSessionByID(String ID) throws SvaceAuthException {
        // A null ID and an unknown ID give the same "Session expired" error, so callers cannot
        // tell the two cases apart.
        if (ID == null) throw new SvaceAuthException("Session expired");
        SvaceUserSession result = sessionManager.get(ID);
        if (result == null) throw new SvaceAuthException("Session expired");
        return result;
    }

    /**
     * Closes session, smoothly.
     * @param session session to close
     * @return is session actually closed
     * @throws SvaceAPIException if calling session is invalid
     */
    public boolean closeSession(SvaceUserSession session) throws SvaceAPIException {
        // Does not wait: a session whose lock is held by a running request is left open, and the
        // false result tells the closer thread to retry.
        if (!session.sessionLock.tryLock()) {
            return false; //If session is locked, wait for it...
        }
        try {
            // No permission is checked, only shutdown state and registration; a session that was
            // already removed fails here with SvaceAuthException.
            validateSession(session, true, null, null, null, null);
            sessionManager.remove(session.getID());
            // Releases every review this session held. Each affected project is stamped as changed
            // so other sessions' getUpdatedProjectsIDs calls report it.
            TLongHashSet modifiedProjects = reviews.detachSession(session);
            modifiedProjects.forEach(new TLongProcedure() {
                public boolean execute(long projectID) {
                    projectChanged(projectID);
                    return true;
                }
            });
            session.close();
        }
        finally {
            session.sessionLock.unlock();
        }
        return true;
    }

    /**
     * Fetches list of checkers used by specified branch for specified snapshot
     * @param session parent session
     * @param branch branch to look at
     * @param build_id snapshot ID to look for
     * @return checkers list for current snapshot
     * @throws SvaceAPIException on error
     */
    public Set<String> getCheckersOnSnapshot(SvaceUserSession session, long projectID, String branch, String build_id) throws SvaceAPIException {
        session.sessionLock.lock();
        try {
            // Every read method validates while holding the session lock, so a concurrent
            // closeSession (which uses tryLock) cannot close the session mid-request.
            validateSession(session, Permission.READ, null, projectID);
            HistoryContainer hc = getHC(session, projectID);
            // A null build_id (HEAD) stands for the latest snapshot on the branch.
            if (build_id == null) build_id = hc.listSnapshots(branch, null, 1).element().getHash().getAsciiHash();
            return hc.getCheckerList(build_id);
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        } finally {
            session.sessionLock.unlock();
        }
    }

    @Override
    public Collection<SvaceWarningEntry> getWarningList(SvaceUserSession session, long projectID, String branch, String snapshotID) throws SvaceAPIException {
        // With no filters, the stored active-warning set is cleared to null, and only active
        // warnings are loaded.
        return getFilteredWarningList(session, projectID, branch, snapshotID, null);
    }

    /**
     * Fetches filtered list of warnings for current brach and specified snapshot
     * @param session parent session
     * @param branch branch to fetch warnings for
     * @param snapshotID snapshot identifier to filter against
     * @param filters filter object which will cause the actual warning filtering. Can be null.
     * @return filtered list of warnings
     * @throws SvaceAPIException on error or filter errors
     */
    public Collection<SvaceWarningEntry> getFilteredWarningList(SvaceUserSession session, long projectID, String branch,
                                                                String snapshotID, final LinkedList<Filter<SvaceWarningEntry>> filters) throws SvaceAPIException {
        // Inactive warnings are loaded as soon as any filter in the list asks for them; every
        // filter is scanned and none is skipped.
        boolean requiresInactiveWarnings = false;
        if (filters != null) {
            for (Filter<SvaceWarningEntry> filter : filters) {
                if (filter.requiresInactiveWarnings()) {
                    requiresInactiveWarnings = true;
                }
            }
        }
        return getFilteredWarningList(session, projectID, branch, snapshotID, filters, requiresInactiveWarnings);
    }
    /**
     * Fetches filtered list of warnings for current brach and specified snapshot
     * @param session parent session
     * @param branch branch to fetch warnings for
     * @param snapshotID snapshot identifier to filter against
     * @param filters filter object which will cause the actual warning filtering. Can be null.
     * @param requiresInactiveWarnings if <b>true</b> than inactive warnings will be included in response, otherwise only active warnings list
     *                                 will be retrieved.
     * @return filtered list of warnings
     * @throws SvaceAPIException on error or filter errors
     */
    public Collection<SvaceWarningEntry> getFilteredWarningList(SvaceUserSession session, final long projectID,
                                                                final String branch, final String snapshotID, final LinkedList<Filter<SvaceWarningEntry>> filters,
                                                                final boolean requiresInactiveWarnings) throws SvaceAPIException {
        try {
            ProjectAnalysisResults res;
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                ProjectDirectorySession projDirSession = session.getSession(projectID);
                // Example key: "/work/proj#master#null#false" for the master branch, a null
                // snapshot and active warnings only. A null snapshot becomes the text "null", and
                // a different project path, branch, snapshot or flag gives a separate cache entry.
                final String key = projDirSession.getLocation().getAbsolutePath() + "#" + branch + "#" + snapshotID + "#" + requiresInactiveWarnings;
                final ProjectDirectoryPool pool = projDirSession.getPool();
                // The Callable loads results from the pool's history container; the cache decides
                // whether it needs to run or an entry for the key is reused.
                res = resultsCache.getFromCache(key, new Callable<ProjectAnalysisResults>() {
                    public ProjectAnalysisResults call() {
                        HistoryContainer historyContainer = pool.getHistoryContainer();
                        if (requiresInactiveWarnings) {
                            // The variant with the extra true argument is used only when inactive
                            // warnings were requested, and that flag is also part of the cache
                            // key.
                            return historyContainer.getAnalisysResults("project", branch, snapshotID, false, true);
                        } else {
                            return historyContainer.getAnalisysResults("project", branch, snapshotID, false);
                        }
                    }
                });
                // Stores the slice these results came from as the client's position for this
                // branch and project; refreshWarningList later walks from the branch head back to
                // this hash.
                session.setClientStatus(res.relatedSlice, branch, projectID);
            } finally {
                // The lock is released here, so building the entries, filtering and attaching
                // reviewers all run without the session lock.
                session.sessionLock.unlock();
            }
            final Set<WarningRecord> records = res.getWarningSet();
            // Each call to iterator() builds fresh entries from the record set, so a filter that
            // iterates more than once sees the full data every time.
            Iterable<SvaceWarningEntry> rawData = new Iterable<SvaceWarningEntry>() {
                public Iterator<SvaceWarningEntry> iterator() {
                    return new WarningEntryConstructorIterator(records.iterator());
                }
            };
            //filtering
            Iterable<SvaceWarningEntry> filtered = rawData;
            Set<String> activeWarnings = new HashSet<String>();
            boolean HAS_FILTERS = false;
            if (filters != null) {
                for (Filter<SvaceWarningEntry> filter : filters) {
                    // Filters wrap one another in list order, and each receives the output of the
                    // previous one.
                    filtered = filter.filter(filtered);
                    HAS_FILTERS = true;
                }
            }
            //here we get final filtered data (almost...)
            ArrayList<SvaceWarningEntry> result = new ArrayList<SvaceWarningEntry>(records.size());
            // Maps warning ID to the current reviewers, and each result entry gets its own
            // warning's reviewer set attached.
            Multimap<String, String> warningReviews = reviews.getProjectReviewStatus(session, projectID);
            //Attach current reviewers to each warning
            for (SvaceWarningEntry wr : filtered) {
                result.add(new SvaceWarningEntry(wr, warningReviews.getValueSet(wr.warnID)));
                // Only filtered requests collect the IDs that passed, and only those IDs are
                // stored as the session's active set.
                if (HAS_FILTERS) {
                    activeWarnings.add(wr.warnID);
                }
            }
            // refreshWarningList reads this stored set back to decide which warnings' commits it
            // reports.
            if (HAS_FILTERS) {
                session.setActiveWarnings(projectID, branch, activeWarnings);
            } else {
                session.setActiveWarnings(projectID, branch, null);
            }
            return result;
        } catch (SvaceAuthException e) {
            throw e;
        } catch (Exception e) {
            throw new SvaceAPIException("Internal error: " + e.toString(), e);
        }
    }

    @Override
    public InputStream generateSVRES(SvaceUserSession session, long projectID, String branch, String snapshot, boolean doFullExport) throws SvaceAPIException {
        try {
            // Exports in plain mode without grouping. The temp file is removed when the returned
            // stream is closed, or at JVM exit if it never is.
            final File temp = generateSVRESFile(session, projectID, branch, snapshot, false, doFullExport, false);
            temp.deleteOnExit();
            return new FileInputStream(temp) {
                @Override
                public void close() throws IOException {
                    super.close();
                    temp.delete();
                }
            };
        } catch (IOException e) {
            throw new SvaceAPIException(e.toString());
        }
    }

    public File generateSVRESFile(SvaceUserSession session, long projectID, String branch, boolean advancedCompareMode, boolean doFullExport, boolean isGrouppedSVRES)
            throws SvaceAPIException {
        // A null snapshot is passed through to the history container in place of a specific
        // snapshot.
        return generateSVRESFile(session, projectID, branch, null, advancedCompareMode, doFullExport, isGrouppedSVRES);
    }

    public File generateSVRESFile(SvaceUserSession session, long projectID, String branch, String snapshot, boolean advancedCompareMode, boolean doFullExport, boolean isGroupSimilar)
            throws SvaceAPIException {
        try {
            try {
                // Created before the lock is taken; the saved flag below makes sure the file is
                // deleted on every path that does not return it.
                File temp = File.createTempFile("svace", "svres");
                boolean saved = false;
                session.sessionLock.lock();
                try {
                    validateSession(session, Permission.READ, null, projectID);
                    String projectName = manager.getProjects().getProject(projectID).name;
                    HistoryContainer hc = getHC(session, projectID);
                    // Advanced mode also moves the client's position to the branch head and clears
                    // its active-warning set, so a following refreshWarningList starts from this
                    // head and covers every warning.
                    if (advancedCompareMode) {
                        SvaceHash realHead = hc.getHistoryHead(branch).head;
                        session.setClientStatus(realHead, branch, projectID);
                        session.setActiveWarnings(projectID, branch, null);
                        reviews.getProjectReviewStatus(session, projectID);
                    }
                    // The project's registered name becomes the results name, and
                    // advancedCompareMode is passed through to the history container.
                    MultiProjectsAnalysisResults res = new MultiProjectsAnalysisResults(hc.getAnalisysResults(projectName, branch, snapshot, true, doFullExport, advancedCompareMode));
                    if (isGroupSimilar) {
                        res.groupSimilar();
                    }
                    SvResFormatHelper.save(temp, res);
                    saved = true;
                    return temp;
                } finally {
                    session.sessionLock.unlock();
                    // Runs after the lock is released. On any exception before saved is set, the
                    // partly written file is deleted.
                    if (!saved) {
                        temp.delete();
                    }
                }
            } catch (IOException e) {
                throw new SvaceAPIException(e.toString());
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

    @Override
    public Collection<SvaceWarningEntryUpdate> refreshWarningList(SvaceUserSession session, long projectID, String branch) throws SvaceAuthException, SvaceAPIException {
        // A linked map keeps warnings in first-seen order and holds one update object per warning,
        // which gathers all of that warning's changes.
        Map<String, SvaceWarningEntryUpdate> result = CollectionUtils.<String, SvaceWarningEntryUpdate>createLinkedHashMap();
        //Check if this is proper refresh
        SvaceHash clientHead = session.getClientStatus(branch, projectID);
        if (clientHead == null) {
            throw new SvaceAPIException("Protocol error. Fetch warning list first");
        }
        try {
            session.sessionLock.lock();
            try {
                // restoreTTL is false, so polling for refreshes does not count as activity, and a
                // client that only refreshes still expires.
                validateSession(session, false, Permission.READ, null, projectID, null);
                ProjectDirectorySession projSession = session.getSession(projectID);
                ProjectDirectoryPool pool = projSession.getPool();
                SvaceHash realHead = pool.getHistoryContainer().getHistoryHead(branch).head;
                //TODO: parallelize this... maybe
                SvaceHash processing = realHead;
                // Walks slice by slice from the current head back to the client's slice, newest
                // first; when both are already equal the loop does not run.
                while (!processing.equals(clientHead)) {
                    // The shared slice cache keeps parsed slice commits, so many clients
                    // refreshing the same history do not parse each slice again.
                    SliceDescription desc = sliceCache.loadSliceCommits(pool, processing);
                    // The marker "*" in the active set means every warning's commits are reported.
                    boolean receiveAll = session.getActiveWarnings(branch, projectID).contains("*");
                    for (WarnCommit wc : desc.commits) {
                        // Otherwise commits are reported only for warnings that passed the
                        // client's last filter.
                        if (!receiveAll && !session.getActiveWarnings(branch, projectID).contains(wc.getWarnID())) continue;
                        SvaceWarningEntryUpdate updateable = result.get(wc.getWarnID());
                        // The entry is created before the commit type is checked, so a warning
                        // touched only by other commit types still appears, with no attribute
                        // updates.
                        if (updateable == null) {
                            updateable = new SvaceWarningEntryUpdate(wc.getWarnID());
                            result.put(wc.getWarnID(), updateable);
                        }
                        switch (wc.getCommitType()) {
                            case MERGE: {
                                MergeWarnCommit mwc = (MergeWarnCommit) wc;
                                // A merge commit contributes the attribute changes recorded
                                // against each of its parents.
                                for (String parent : mwc.getParents()) {
                                    Map<String, String> changes = mwc.getAttributeChanges(parent);
                                    for (Map.Entry<String, String> attr : changes.entrySet()) {
                                        updateable.addAttributeUpdate(attr.getKey(), attr.getValue());
                                    }
                                }
                                break;
                            }
                            case ATTRIBUTE: {
                                // The attribute commit's stored data decodes into a name-to-value
                                // map, and each pair is added to the warning's update.
                                for (Map.Entry<String, String> attribute : AttributeWarnCommit.decodeData(wc.getData()).entrySet()) {
                                    String attrName = attribute.getKey();
                                    String attrVal =  attribute.getValue();
                                    updateable.addAttributeUpdate(attrName, attrVal);
                                }
                                break;
                            }
                            default: break;
                        }
                    }
                    List<SvaceHash> parents = desc.parent;
                    // A slice can have several parents; the history container picks which parent
                    // to follow given the client's head.
                    processing = pool.getHistoryContainer().selectParentSlice(parents, clientHead);
                }
                pool.flush();
                // Moves the client's position to the head just processed, so the next refresh
                // reports only newer slices.
                session.setClientStatus(realHead, branch, projectID);
                // Reviewer changes since the last check go into the same map. They are not limited
                // by the active set, and they add entries for warnings that have no commits.
                ProjectUpdates<String> reviewUpdates = reviews.getProjectReviewStatusUpdate(session, projectID);
                for (WarningUpdates<String> change : reviewUpdates.getAllUpdates()) {
                    String wid = change.wid;
                    SvaceWarningEntryUpdate update = result.get(wid);
                    if (update == null) {
                        update = new SvaceWarningEntryUpdate(wid);
                        result.put(wid, update);
                    }
                    update.addReviewers(change.getNewReviewers());
                    update.removeReviewers(change.getResignedReviewers());
                }
            }
            finally {
                session.sessionLock.unlock();
            }
            return result.values();
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

    @Override
	public SvaceWarningEntryTraceElement[] getWarningTraceData(SvaceUserSession session, long projectID, String branch, String warningID, String snapshot)
			throws SvaceAPIException {
        try {
            WarningRecord rcd;
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                rcd = getHC(session, projectID).getWarning(branch, warningID, snapshot);
            } finally {
                session.sessionLock.unlock();
            }
            // One trace element per role/location pair, each tagged with the requested snapshot;
            // the lock is already released at this point.
            List<RoleLocationPair> list = rcd.getAllLocations();
            SvaceWarningEntryTraceElement[] result = new SvaceWarningEntryTraceElement[list.size()];
            int i = 0;
            for (RoleLocationPair p : list) {
                result[i ++] = new SvaceWarningEntryTraceElement(p.getRole().getName(), p.getTrace(), snapshot);
            }
            return result;
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

	@Override
	public CommittedWarningRecord getCommittedWarning(SvaceUserSession session, long projectID, String warningID, String branch, String snapshotID,
	        boolean fillExtraFileds) throws SvaceAPIException {
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                return getHC(session, projectID).getCommittedWarning(branch, warningID, snapshotID, fillExtraFileds);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    /**
     * Supplies history commits that set a warning's status, comment and attributes; the history
     * container calls makeCandidate with the parent commit it resolves.
     */
    private static class AttributeWarnCommitConstructor extends WarnCommitConstructor<AttributeWarnCommit> {
        private final String status;
        private final String comment;
        private final Map<String, String> attributes;
        public AttributeWarnCommitConstructor(String warnHash, String possibleParentCommit, InfoData metaData, String status, String comment, Map<String, String> attributes) {
            super(warnHash, possibleParentCommit, metaData);
            this.status = status;
            this.comment = comment;
            this.attributes = attributes;
        }

        @Override
        protected AttributeWarnCommit makeCandidate(String parentCommit) throws SvaceProjectException {
            // The status arrives as a display name and is converted; a null status stays null.
            return AttributeWarnCommit.create(status == null ? null : EvalWarningStatus.fromDisplayName(status), comment, attributes, getWarningID(), parentCommit, getMetaData());
        }

        @Override
        protected void processConflict(String possibleParentCommit, String realParentCommit, DBPool container) {

        }
    }

    @Override
	public void updateWarning(SvaceUserSession session, long projectID, String branch, final String warnID, String comment, String status, Map<String, String> attributes) throws SvaceAPIException {
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                HistoryContainer hc = getHC(session, projectID);
                InfoData metaData = new InfoData(session.getUser());
                // Callers pass null as the possible parent commit, so choosing the parent is left
                // to the history container.
                hc.applyCommit(branch, new AttributeWarnCommitConstructor(warnID, null, metaData, status, comment, attributes));
                // Stamped only after the commit is applied; an exception skips it, so failed
                // updates are not reported to other sessions.
                projectChanged(projectID);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    public void updateWarnings(SvaceUserSession session, long projectID, String branch, String[] warnIDs, String comment, String status, Map<String, String> attributes) throws SvaceAPIException {
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                InfoData metaData = new InfoData(session.getUser());
                // Builds one commit constructor per ID and applies them all in a single
                // applyCommits call on the branch; an empty ID array passes an empty set.
                Set<WarnCommitConstructor<? extends WarnCommit>> commits = CollectionUtils.createHashSet();
                for (String warnID : warnIDs) {
                    commits.add(new AttributeWarnCommitConstructor(warnID, null, metaData, status, comment, attributes));
                }
                HistoryContainer hc = getHC(session, projectID);
                hc.applyCommits(branch, commits);
                projectChanged(projectID);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

    @Override
	public Collection<SvaceWarningHistoryEntry> getWarningHistory(SvaceUserSession session, long projectID, String branch, String warnID) throws SvaceAPIException {
        try {
            Iterable<WarnCommit> data;
            session.sessionLock.lock();
            try {
                // The configured history limit caps how many commits are fetched for the warning.
                int warnHistoryLimit = manager.getConfig().WARNING_HISTORY_LIMIT.getVal();
                validateSession(session, Permission.READ, null, projectID);
                data = getHC(session, projectID).getWarningHistory(branch, warnID, null, warnHistoryLimit);
            } finally {
                session.sessionLock.unlock();
            }
            List<SvaceWarningHistoryEntry> result = new ArrayList<SvaceWarningHistoryEntry>(5);
            for (WarnCommit cmt : data) {
                result.add(new SvaceWarningHistoryEntry(cmt));
            }
            return result;
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public InputStream getSourceFile(SvaceUserSession session, long projectID, final String fileID) throws SvaceAPIException {
        SvaceHash ID;
        try {
            // The ID is parsed before any session work; a malformed ID fails with a generic
            // message and does not touch the session or its TTL.
            ID = SvaceHash.makeSvaceHash(fileID, SvaceObjectsType.SOURCE_FILE);
        } catch (InternalSvaceProjectException e) {
            throw new SvaceAPIException("Invalid file ID received");
        }
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                // Returns the pool's stream for the file, so the caller is responsible for closing
                // it.
                return session.getSession(projectID).getPool().getStreamableObject(ID).getStream();
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}
//TODO: more exception info?

    public void validateSession(SvaceUserSession session, Permission permission, Long groupID, Long projectID) throws SvaceAPIException {
        // Public overload: no extra permission checker, and the idle TTL is reset.
        validateSession(session, permission, groupID, projectID, null);
    }

    void validateSession(SvaceUserSession session, Permission permission, Long groupID, Long projectID, AdditionalPermissionChecker extraChecker) throws SvaceAPIException {
        validateSession(session, true, permission, groupID, projectID, extraChecker);
    }

    private void validateSession(SvaceUserSession session, boolean restoreTTL, Permission permission, Long group, Long project, AdditionalPermissionChecker extraChecker)
            throws SvaceAPIException {
        // Check order matters: shutdown first, then registration, then permission, and the TTL is
        // reset only after every check passes, so a refused request does not extend the session.
        checkShuttingDown();
        if (session == null) {
            throw new SvaceAuthException("Invalid session");
        }
        if (!sessionManager.containsKey(session.getID())) {
            throw new SvaceAuthException("Invalid session");
        }
        // A null permission skips the permission check and checks only that the session is alive,
        // which is how closeSession uses it.
        if (permission != null) {
        	if (!manager.getUsers().checkPermissionsExpandable(session, session.getAuth(), permission, group, project, extraChecker)) {
        	    throw new SvaceAPIException("You have no permission for this action!");
        	}
        }
        // Refreshes the counter that checkSession decreases, giving the client another clientTTL
        // seconds.
        if (restoreTTL) {
            session.TTL.set(clientTTL);
        }
    }

    /**
     * Fetches iterator for all saved session's data
     * @return session data iterator retrieved from session manager
     */
    public Iterator<SvaceUserSession> listSessions() {
        // Iterates the live concurrent map, so sessions added or removed during iteration may or
        // may not appear.
        return sessionManager.values().iterator();
    }

    @Override
	public Map<String, String> listBranches(SvaceUserSession session, long projectID) throws SvaceAPIException {
        // A TreeMap returns the branches sorted by name.
        Map<String, String> result = new TreeMap<String, String>();
        try {
            Map<String, SvaceHash> data;
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                data = getHC(session, projectID).listBranches();
            } finally {
                session.sessionLock.unlock();
            }
            for (Map.Entry<String, SvaceHash> entry : data.entrySet()) {
                // Names containing "/" are left out, the same rule validateBranch uses to reject
                // names, so only names that clients can pass back are listed. A branch with a null
                // head is kept with a null value.
                if (entry.getKey().indexOf("/") < 0) {
                    result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getAsciiHash());
                }
            }
            return result;
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    /**
     * Used by the four-argument listSnapshots when the caller gives no count.
     */
    public static final int DEFAULT_SNAPSHOT_NUM = 125;

    public LinkedList<SvaceSnapshot> listSnapshots(SvaceUserSession session, long projectID, String branch, String from) throws SvaceAPIException {
        return listSnapshots(session, projectID, branch, from, DEFAULT_SNAPSHOT_NUM);
    }

    /**
     * Fetches list of number last snapshots on specified branch from "from" specified position.<br>
     * 1st known slice is slice which points to last snapshot as most recently merged one, 2nd is parent slice of 1st and so on
     * @param session parent session
     * @param branch branch to fetch snapshots for
     * @param from slice hash to start with
     * @param number maximum number of slices to return
     * @return ordered collection of snapshots, empty if there is no data
     * @throws SvaceAPIException on error
     */
    public LinkedList<SvaceSnapshot> listSnapshots(SvaceUserSession session, long projectID, String branch, String from, int number) throws SvaceAPIException {
        LinkedList<SvaceSnapshot> result = new LinkedList<SvaceSnapshot>();
        try {
            LinkedList<Run> data;
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                data = getHC(session, projectID).listSnapshots(branch, from, number);
            } finally {
                session.sessionLock.unlock();
            }
            for (Run run : data) {
                result.add(new SvaceSnapshot(run));
            }
            return result;
        } catch (NoDataException e) {
            return result;
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

    @Override
	public void cloneBranch(SvaceUserSession session, long projectID, String source, String target) throws SvaceAPIException {
        // A null source is allowed and creates an empty target branch; the target name must always
        // be valid.
        if (((source != null) && !validateBranch(source)) || !validateBranch(target)) {
            throw new SvaceAPIException("Invalid branch name provided");
        }
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.ADMIN, null, projectID);
                HistoryContainer hc = getHC(session, projectID);
                if (source == null) {
                    hc.createBranch(target);
                } else {
                    hc.cloneBranch(source, target);
                }
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public void deleteBranch(SvaceUserSession session, long projectID, String name, boolean force) throws SvaceAPIException {
        if (!validateBranch(name)) {
            throw new SvaceAPIException("Invalid branch name provided");
        }
        // XOR truth table: "master" with force false fails; "dev" with force true fails; "master"
        // with true and "dev" with false are allowed.
        if ("master".equals(name) ^ force) {
            throw new SvaceAPIException("'force' parameter must be set then and only then when you are deleting a master branch.");
        }
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.ADMIN, null, projectID);
                getHC(session, projectID).deleteBranch(name);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public void syncBranch(SvaceUserSession session, long projectID, String source, String target, boolean sourcePriority) throws SvaceAPIException {
        try {
            if (!validateBranch(source) || !validateBranch(target)) {
                throw new SvaceAPIException("Invalid branch name provided");
            }
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.ADMIN, null, projectID);
                // sourcePriority picks Solver.mine, otherwise Solver.theirs, and the chosen solver
                // is passed to the merge together with the requesting user's info.
                getHC(session, projectID).syncBranch(source, target, new InfoData(session.getUser()), sourcePriority ? Solver.mine : Solver.theirs);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    private static boolean validateBranch(String name) {
        // Rejects null, empty and any name containing "/".
        if ((name == null) || name.isEmpty() || (name.indexOf("/") >= 0)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
	public SvaceHash addSVRES(SvaceUserSession session, long projectID, File data) throws SvaceAPIException {
        try {
            // A null file passes this check and goes on to the pool; only a non-null path that is
            // not a regular file is rejected before locking.
            if ((data != null) && !data.isFile()) {
                throw new SvaceAPIException("Given file [" + data.getAbsolutePath() + "] does not exist.");
            }
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                // Stored as ANALYSIS_RESULTS_V1, and the returned hash is what applySVRES expects
                // as its results argument.
                return session.getSession(projectID).getPool().addFile(data, SvaceObjectsType.ANALYSIS_RESULTS_V1);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public SvaceHash addSnapshot(SvaceUserSession session, long projectID, File data, File prefix, File dxrPath) throws SvaceAPIException {
        try {
            // A null directory is allowed, and applySVRESWithSimilarSource relies on that when it
            // has no base snapshot.
            if ((data != null) && !data.isDirectory()) {
                throw new SvaceAPIException("Given directory [" + data.getAbsolutePath() + "] does not exist.");
            }
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                ProjectDirectoryPool pool = session.getSession(projectID).getPool();
                SvaceHash result = pool.addSnapshot(data, prefix, dxrPath);
                // Flushed straight away, so the new snapshot is written before its hash reaches
                // the client.
                pool.flush();
                return result;
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public void addBuild(SvaceUserSession session, long projectID, SvaceBuild data) throws SvaceAPIException {
        try {
            if (data == null) {
                throw new SvaceAPIException("Null build is not allowed");
            }
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                session.getSession(projectID).getPool().addObject(data);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public SvaceObject getObject(SvaceUserSession session, long projectID, SvaceHash hash) throws SvaceAPIException {
        try {
            if (hash == null) {
                throw new SvaceAPIException("Null hash is not allowed");
            }
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                return session.getSession(projectID).getPool().getObject(hash);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    @Override
	public Run applySVRES(SvaceUserSession session, long projectID, String branch, SvaceHash results, SvaceHash sourceBuild, String resultsName, DBImportProgressListener listener)
			throws SvaceAPIException {
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.MODIFY, null, projectID);
                Run result = session.getSession(projectID).getPool().applySVRES(branch, results, sourceBuild, new InfoData(session.getUser()), listener, resultsName);
                // Stamped only after the import returns, so other sessions see the project as
                // changed only when the run exists.
                projectChanged(projectID);
                return result;
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

    public String applySVRESWithSimilarSource(SvaceUserSession session, long projectID, String branch, File svres, String baseSnapshot, String name)
            throws SvaceAPIException {
        // Holds the session lock across the nested addSnapshot, addSVRES and applySVRES calls,
        // each of which takes the same lock again on this thread.
        session.sessionLock.lock();
        try {
            // Requires ADMIN even though each nested call checks only MODIFY.
            validateSession(session, Permission.ADMIN, null, projectID);
            SvaceHash sourceHash;
            // Without a base snapshot, an empty source snapshot is added; otherwise the named
            // snapshot's source data is reused for the new results.
            if ((baseSnapshot == null) || baseSnapshot.isEmpty()) {
                sourceHash = addSnapshot(session, projectID, null, null, null);
            } else {
                Run meta;
                try {
                    // A null branch with the base hash as the starting point selects that
                    // snapshot's own run as the first element.
                    meta = getHC(session, projectID).listSnapshots(null, baseSnapshot, 1).element();
                } catch (SvaceProjectException e) {
                    throw new SvaceAPIException(e);
                }
                sourceHash = meta.sourceData;
            }
            SvaceHash hash = addSVRES(session, projectID, svres);
            // The listener is null and the applied Run is returned as its string form.
            return applySVRES(session, projectID, branch, hash, sourceHash, name, null).toString();
        } finally {
            session.sessionLock.unlock();
        }
    }

    @Override
    public Collection<SvaceCodeToken> getTokens(SvaceUserSession session, long projectID, String snapshot, String file, int minLine, int maxLine)
            throws SvaceAPIException {
        // The provider is obtained under the session lock, but the token query runs after the lock
        // is released; the finally block always closes the provider.
        DXRDataProvider dxrProvider = getSessionDXRProvider(session, projectID, snapshot);
        try {
            return dxrProvider.getTokenList(file, minLine, maxLine, snapshot);
        } catch (DXRException e) {
            throw new SvaceAPIException(e);
        } finally {
            dxrProvider.close();
        }
    }

    @Override
    public SvaceCodeToken getDeclaration(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException {
        DXRDataProvider dxrProvider = getSessionDXRProvider(session, projectID, snapshot);
        try {
            LinkedList<SvaceCodeToken> data = dxrProvider.getTokenMeta(group, DXRDataProvider.RequestType.DECLARATION, snapshot);
            // An empty answer becomes null; otherwise only the first matching token is returned.
            if (data.isEmpty()) {
                return null;
            } else {
                return data.getFirst();
            }
        } catch (DXRException e) {
            throw new SvaceAPIException(e);
        } finally {
            dxrProvider.close();
        }
    }

    @Override
    public SvaceCodeToken getDefinition(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException {
        DXRDataProvider dxrProvider = getSessionDXRProvider(session, projectID, snapshot);
        try {
            LinkedList<SvaceCodeToken> data = dxrProvider.getTokenMeta(group, DXRDataProvider.RequestType.DEFINITION, snapshot);
            if (data.isEmpty()) {
                return null;
            } else {
                return data.getFirst();
            }
        } catch (DXRException e) {
            throw new SvaceAPIException(e);
        } finally {
            dxrProvider.close();
        }
    }

    @Override
    public Collection<SvaceCodeToken> getUsage(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException {
        DXRDataProvider dxrProvider = getSessionDXRProvider(session, projectID, snapshot);
        try {
            // Unlike the declaration and definition lookups, every matching token is returned,
            // possibly none.
            LinkedList<SvaceCodeToken> data = dxrProvider.getTokenMeta(group, DXRDataProvider.RequestType.USAGE, snapshot);
            return data;
        } catch (DXRException e) {
            throw new SvaceAPIException(e);
        } finally {
            dxrProvider.close();
        }
    }

    private DXRDataProvider getSessionDXRProvider(SvaceUserSession session, long projectID, String snapshot) throws SvaceAPIException {
        try {
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                // Resolves the snapshot to its run, then to the source build object, whose DXR
                // hash names the markup data; the object is cast to SourceBuild.
                Run meta = getHC(session, projectID).listSnapshots(null, snapshot, 1).element();
                SourceBuild sBuild = (SourceBuild) session.getSession(projectID).getPool().getObject(meta.sourceData);
                SvaceHash DXRHash = sBuild.getDXR();
                // Snapshots added without markup data have no DXR hash, so code navigation fails
                // with an explicit message.
                if (DXRHash == null) {
                    throw new SvaceAPIException("Last analysis results for you current branch do not have any source markup data.");
                }
                return DXRDataProvider.getProvider(session.getSession(projectID), DXRHash);
            } finally {
                session.sessionLock.unlock();
            }
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

	public SvaceDirectoryEntry listFiles(SvaceUserSession session, long projectID, String snapshot, String branch) throws SvaceAPIException {
        try {
            SvaceDirectoryEntry rcd;
            session.sessionLock.lock();
            try {
                validateSession(session, Permission.READ, null, projectID);
                rcd = getHC(session, projectID).listFiles(branch, snapshot);
            } finally {
                session.sessionLock.unlock();
            }
            return rcd;
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
	}

	public AdminAPI getAdminAPI() {
		return adminAPI;
	}

    ProjectDirectorySession getPDSession(SvaceUserSession session, long projectID) throws SvaceAPIException {
        // Does no validation of its own and looks the project up only by ID, so callers such as
        // getUnmanagedSession must validate first.
        return manager.getProjects().getProjectSession(projectID);
    }

    public ProjectDirectorySession getUnmanagedSession(SvaceUserSession session, String projectName) throws SvaceAPIException {
        session.sessionLock.lock();
        try {
            // The project name is resolved to an ID first, and validation with MODIFY then applies
            // to that ID.
            long projectID = manager.getProjects().getProjectID(projectName);
            validateSession(session, Permission.MODIFY, null, projectID);
            return getPDSession(session, projectID);
        } finally {
            session.sessionLock.unlock();
        }
    }

    public void beginWarningReview(SvaceUserSession session, long projectID, String warningID, boolean stopOld) throws SvaceAPIException {
        session.sessionLock.lock();
        try {
            validateSession(session, Permission.MODIFY, null, projectID);
            // stopOld is passed to the review manager, and every project whose review state
            // changed as a result is stamped as changed.
            TLongHashSet modifiedProjects = reviews.startReview(session, projectID, warningID, stopOld);
            modifiedProjects.forEach(new TLongProcedure() {
                public boolean execute(long projectID) {
                    projectChanged(projectID);
                    return true;
                }
            });
        } finally {
            session.sessionLock.unlock();
        }
    }

    public Set<Long> getUpdatedProjectsIDs(SvaceUserSession session) throws SvaceAPIException {
        session.sessionLock.lock();
        try {
            // Polling does not reset the idle TTL, and no project is named, so the READ check runs
            // without a project.
            validateSession(session, false, Permission.READ, null, null, null);
            // Atomically swaps in the current time, so a change is reported once per session.
            // Example: previous check at 1000 ms, with changes at 999 and 1000 ms, reports only
            // the project changed at 1000 because the comparison is >=.
            long lastCheckTime = session.lastAllUpdateCheckTime.getAndSet(System.currentTimeMillis());
            Set<Long> result = new HashSet<Long>();
            for (Map.Entry<Long, Long> projectEntry : projectUpdateTimes.entrySet()) {
                if (projectEntry.getValue() >= lastCheckTime) {
                    result.add(projectEntry.getKey());
                }
            }
            return result;
        } finally {
            session.sessionLock.unlock();
        }
    }

    public Collection<SvaceActiveUserSessionData> getActiveUsers(SvaceUserSession session) throws SvaceAPIException {
        session.sessionLock.lock();
        HashMap<String, SvaceActiveUserSessionData> sessionsByUser = new HashMap<String, SvaceActiveUserSessionData>();
        try {
            validateSession(session, Permission.ADMIN, null, null);
            for (SvaceUserSession uSession : sessionManager.values()) {
                String user = uSession.getUser();
                // Seconds idle equals the full TTL minus the seconds left. Example: clientTTL 600
                // with 450 left gives 150 s.
                int inactivity = clientTTL - uSession.TTL.get();
                SvaceActiveUserSessionData old = sessionsByUser.get(user);
                if (old == null) {
                    sessionsByUser.put(user, new SvaceActiveUserSessionData(user, inactivity, 1));
                } else {
                    // Several sessions of one user merge into a single entry with the smallest
                    // idle time and a session count.
                    sessionsByUser.put(user, new SvaceActiveUserSessionData(user, Math.min(inactivity, old.inactiveFor), old.numberOfSessions + 1));
                }
            }
        } finally {
            session.sessionLock.unlock();
        }
        return sessionsByUser.values();
    }

    public static SvaceWarningEntry warningRecordToEntry(CommittedWarningRecord cwr) {
        Map<String, String> userAttributes = new TreeMap<String, String>();
        for (Map.Entry<String, String> entr : cwr.getAttributes().entrySet()) {
            // Attribute keys starting with "." are dropped, and the rest are returned sorted by
            // key.
            if (!entr.getKey().startsWith(".")) {
                userAttributes.put(entr.getKey(), entr.getValue());
            }
        }
        return new SvaceWarningEntry(cwr.getWarningClass().toString(), cwr.getMessage(), cwr.dbWarnID, cwr.getEvalWarningStatus().getDisplayName(),
                cwr.getUserComment(), new SvaceLocation(cwr.getPrimaryLocation(), cwr.fileHash, cwr.dxrOverride),
                cwr.triagedStatus, userAttributes, cwr.getFunctionName(), cwr.getDetails());
    }

    /**
     * Every access synchronizes on the collection itself, because handlers can be added while stop
     * is running.
     */
    private final Collection<ShutdownHandler> shutdownHandlers = new ArrayList<ShutdownHandler>();

    public void stop(final boolean isRestart) {
        // getAndSet lets only the first caller run the shutdown; later calls return at once.
        if (isShuttingDown.getAndSet(true)) {
            return;
        }
        // Set after the flag, and from then on this thread is the only one allowed through
        // checkShuttingDown.
        shuttingDownThread = Thread.currentThread();
        for (SvaceUserSession session : sessionManager.values()) {
            // Taking each lock waits for that session's running request to finish before the
            // session is closed; a failure is logged and the loop moves on to the next session.
            session.sessionLock.lock();
            try {
                closeSession(session);
            } catch (SvaceAPIException e) {
                logger.log(e);
            }
            session.sessionLock.unlock();
        }
        // The GC threads are interrupted only after all sessions are closed, so they do not queue
        // or close sessions during the sweep.
        if (sessionChecker != null) {
            sessionChecker.interrupt();
        }
        if (sessionCloser != null) {
            sessionCloser.interrupt();
        }
        synchronized (shutdownHandlers) {
            for (ShutdownHandler handler : shutdownHandlers) {
                // Handlers run in the order they were added and are told whether this is a
                // restart.
                handler.shutdown(isRestart);
            }
        }
    }

    public void addShutdownListener(ShutdownHandler handler) {
        synchronized (shutdownHandlers) {
            shutdownHandlers.add(handler);
        }
    }


    public void shutdown(SvaceUserSession session, final boolean isRestart) throws SvaceAPIException {
        session.sessionLock.lock();
        try {
            validateSession(session, Permission.ADMIN, null, null);
            logger.logInfo(((isRestart ? "Restart" : "Shutdown") + " was requested by " + session.getUser().toString()));
            // stop runs on a new thread, which becomes shuttingDownThread, so this call returns
            // once the request is logged. stop can lock the caller's session only after the
            // finally below releases it.
            new Thread(new Runnable() {
                public void run() {
                    API.this.stop(isRestart);
                }
            }).start();
        } finally {
            session.sessionLock.unlock();
        }
    }

    //Some utility methods below
    private HistoryContainer getHC(SvaceUserSession session, long projectID) throws SvaceAPIException {
        // Goes through the session's own project session to reach the history container, so every
        // history call uses the pool that belongs to that session.
        return session.getSession(projectID).getPool().getHistoryContainer();
    }
}

/*
 * Fetches fast-analysis data from a remote annotation server over a network session, implementing
 * IFastAnalysisProvider. The constructor starts a talker thread that connects and runs a
 * RequestManagerTask, then blocks until that task or the thread's exit releases a shared
 * semaphore. Each query is sent through the task, which hands back a semaphore; awaitRequest
 * registers it and waits within a time budget from ITimer, and the reply is then read from
 * receiver references. Completion, whether called explicitly or triggered when the talker thread
 * ends, releases every waiting semaphore so that blocked callers return.
 */
package ru.lanbetor.svace.projectdir.network.fa;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.InitialTaskProvider;
import ru.lanbetor.svace.projectdir.network.NDConnector;
import ru.lanbetor.svace.projectdir.network.NDListener;
import ru.lanbetor.svace.projectdir.network.fa.tasks.RequestManagerTask;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.Utils;

/**
 * Container of annotation though the network
 * In case when annotations are performed not from the directly checked out sources
 * but on foreign machine through a network connection
 */
public final class NetworkFastAnalysisProvider implements IFastAnalysisProvider {
    /**
     * Query prefixes sent to the server, with the payload appended directly; getProcAnalysisRes
     * separates the target from the procedure id with RMI_TARGET_END_LABEL.
     */
    public static final String           RMI_PROJECT_SRC_PATH_REQUEST  = "full-analysis-src-dir";
    public static final String           RMI_DATA_REQUEST              = "file:";
    public static final String           RMI_ANNOTATION_REQUEST        = "annot:";
    public static final String           RMI_PROC_ANALYSIS_RES_REQUEST = "proc-res:";
    public static final String           RMI_TARGET_END_LABEL          = ":targ-end:";


    /**
     * Set on the talker thread when the connection asks for its initial task and read by request
     * threads, hence volatile.
     */
    private volatile RequestManagerTask rootTask;
    private final ILogger           logger;

    /**
     * Flips to true once; after that no new request waits, and later completion calls do nothing.
     */
    private final AtomicBoolean                        complete         = new AtomicBoolean();
    /**
     * Holds the exception seen by the wrapped logger so the constructor can report a failed
     * connection.
     */
    private final AtomicReference<Throwable>           networkException = new AtomicReference<>();
    /**
     * Semaphores of requests now waiting; guarded by its own monitor and all released at once on
     * completion.
     */
    private final HashSet<Semaphore>                    awaitingRequests = new HashSet<>();
    /**
     * Time budget shared by all waits; see createTimer.
     */
    private final ITimer timer;

    /**
     * Function returns representation of data by specified location
     *
     * @param dataId identificator of data file
     * @return data for specified location
     * @throws SvaceProjectException if something goes wrong.
     */
    @Override
    public byte[] getData(String dataId) throws SvaceProjectException {
        // Null covers no reply, a timeout, an interruption and an exhausted time budget; a problem
        // reported by the server throws instead.
        byte[] data = processRMI(RMI_DATA_REQUEST + dataId);
        if (data == null) {
            SvLog.minor.println("Requested data " + dataId + ": no data");
        }
        return data;
    }

    /**
     * Function returns representation of trace with given id
     *
     * @param procId Id of procedure which analysis results were obtained
     * @return representation of vertex
     */
    @Override
    public byte[] getAnnotation(String procId) throws SvaceProjectException {
        byte[] data = processRMI(RMI_ANNOTATION_REQUEST + procId);
        if (data == null) {
            SvLog.minor.println("Requested annotation " + procId + ": no data");
        }
        return data;
    }

    /**
     * Function returns list of vertexes erroneously reaching a procedure
     *
     * @param procId Id of procedure which analysis results were obtained
     * @param target target whose trace we need
     * @return represenatation of list of vertexes
     */
    @Override
    public byte[] getProcAnalysisRes(String procId, String target) throws SvaceProjectException {
        // For target "t" and procedure "p" the query is "proc-res:t:targ-end:p".
        byte[] data = processRMI(RMI_PROC_ANALYSIS_RES_REQUEST + target + RMI_TARGET_END_LABEL + procId);
        if (data == null) {
            SvLog.minor.println("Requested procedure result for " + procId + "for target " + target + ": no data");
        }
        return data;
    }

    /**
     * Function returning the path to project source directory
     *
     * @return the path
     */
    @Override
    public String getProjectSrcDir() throws IOException {
        // The fixed request full-analysis-src-dir asks the server for the path, and the reply
        // bytes are decoded as UTF-8.
        byte[] data = processRMI(RMI_PROJECT_SRC_PATH_REQUEST);
        if (data == null) {
            return null;
        }
        return Utils.fromUTF8(data);
    }

    /**
     * Behaves just like #completeAsync() but in addition blocks while connection thread will terminate
     */
    @Override
    public synchronized void complete() throws InternalSvaceProjectException {
        // If completion already happened, for instance because the talker thread ended, no join is
        // done.
        if (!completeAsync()) {
            return;
        }

        try {
            // Waits for the talker thread to finish; an interruption is rethrown wrapped in
            // InternalSvaceProjectException.
            talkerThread.join();
        } catch (InterruptedException e) {
            throw new InternalSvaceProjectException(e);
        }
    }

    /**
     * Function to notify that no more annotation requests will be made
     * @return <tt>true</tt> if this call marked the provider as complete, <tt>false</tt> if it was already complete
     */
    private boolean completeAsync() {
        // Compare-and-set lets exactly one caller, on any thread, run the shutdown steps below.
        if (!complete.compareAndSet(false, true)) {
            return false;
        }

        // rootTask is still null if the connection never produced its initial task.
        if (rootTask != null) {
            rootTask.complete();
        }

        // Releasing each registered semaphore unblocks the waiting requests, which then see a true
        // status with whatever the receivers hold at that moment.
        synchronized (awaitingRequests) {
            for (Semaphore s : awaitingRequests) {
                s.release();
            }
        }

        return true;
    }

    @Override
    public void print(PrintStream out) {
        out.println("network");
    }

    public NetworkFastAnalysisProvider(final ProjectDirectorySession context, final String host, final int port, final String project,
                                       IAuthProvider authProvider, final ILogger logger) throws SvaceProjectException {
        this.timer = createTimer();

        // Starts with no permits, so the constructor blocks until RequestManagerTask or the talker
        // thread's finally block releases it.
        final Semaphore s = new Semaphore(0);

        final InitialTaskProvider<NetworkTask> clientTask = new InitialTaskProvider<NetworkTask>() {
            @Override
            public NetworkTask getTaskImpl(NDTalker context) throws InternalSvaceProjectException {
                rootTask = new RequestManagerTask(context, s);
                return rootTask;
            }
        };

        if (authProvider == null) {
            authProvider = IAuthProvider.getAnonymousProvider();
        }

        // Wraps the caller's logger so that thrown errors are remembered in networkException; text
        // messages are forwarded only when a caller logger was given.
        this.logger = new ILogger() {
            @Override
            public void log(Throwable e) {
                networkException.set(e);
                super.log(e);
            }

            @Override
            public void log(String message, MessageType type) {
                if (logger != null) {
                    logger.log(message, type);
                }
            }
        };

        // The connector receives the caller's logger parameter; the wrapper records the failures
        // caught on the talker thread below.
        final NDConnector connector = new NDConnector(host, port, project, clientTask, authProvider, logger, context);

        talkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the connection on this thread until the talker stops, and any
                    // SvaceProjectException is recorded through the wrapper logger.
                    NDTalker talker = connector.createTalker(true);
                    talker.startTalker("FastAnalysis Annotation fetcher");
                } catch (SvaceProjectException e) {
                    NetworkFastAnalysisProvider.this.logger.log(e);
                } finally {
                    try {
                        // Whatever the outcome, the provider is completed so pending requests wake
                        // up, and the semaphore is released in a nested finally so the constructor
                        // is not left blocked even if completion throws.
                        completeAsync();
                    } finally {
                        s.release();
                    }
                }
            }
        });
        talkerThread.start();

        try {
            s.acquire();
        } catch (InterruptedException e) {
            throw new InternalSvaceProjectException("Thread interrupted while waiting for network task initialization...");
        }

        // A recorded exception means the connection failed before or during setup.
        if (networkException.get() != null) {
            throw new InternalSvaceProjectException("Error occured while connecting to annotation server: " + networkException.get().getMessage(), networkException.get());
        }

        System.err.println("Connection initialized!");
    }

    private ITimer createTimer() {
        // The setting is scaled by 1000 to milliseconds, so 30 gives 30000; zero or less selects a
        // DummyTimer.
        long exceedTime = 1000L * CommonStaticScope.getSettings().MAX_DATA_WAITING_TIME.getVal();
        if (exceedTime > 0) {
            return new Timer(exceedTime);
        } else {
            return new DummyTimer();
        }
    }

    private final Thread talkerThread;

    private boolean awaitRequest(final Semaphore s, final long timeout) throws InterruptedException {
            // The completion check and the registration share the awaitingRequests monitor with
            // completeAsync, which sets complete before taking that monitor. So either this check
            // sees completion, or the semaphore is already in the set when the release loop runs.
            // Holding this also serializes registration with the synchronized complete().
            synchronized (this) {
                synchronized (awaitingRequests) {
                    if (complete.get()) {
                        return false;
                    }
                    awaitingRequests.add(s);
                }
            }

            try {
                // A positive timeout waits at most that long and returns false on expiry;
                // otherwise the wait has no limit.
                if (timeout > 0) {
                    return s.tryAcquire(timeout, TimeUnit.MILLISECONDS);
                } else {
                    s.acquire();
                }
            } catch (InterruptedException e) {
                logger.logError("Thread interrupted while awaiting annotations");
                throw e;
            } finally {
                // Always unregisters, so completion never releases the semaphore of a request that
                // has already finished.
                synchronized (awaitingRequests) {
                    awaitingRequests.remove(s);
                }
            }

            return true;
    }

    private byte[] processRMI(final String query) throws SvaceProjectException {
        // An expired Timer refuses to start, so once the budget is spent every request returns
        // null at once without contacting the server.
        if (!timer.start()) {
            return null;
        }
        // With a Timer, this is the unused budget minus the time already elapsed in a session that
        // concurrent requests may have begun earlier.
        long waitTime = timer.getRemainingTime();

        boolean status = false;
        AtomicReference<byte[]> receiver = new AtomicReference<>();
        AtomicReference<String> problemReceiver = new AtomicReference<>();
        try {
            status = awaitRequest(rootTask.query(query, receiver, problemReceiver), waitTime);
        } catch (InterruptedException e) {
            logger.logError("Thread interrupted while awaiting data from the server");
            return null;
        } finally {
            // With a Timer, the elapsed session time is charged to the budget only when the last
            // concurrent waiter stops.
            timer.stop();
        }
        byte[] result = null;
        // A true status with no data and no problem text yields null, while a problem text becomes
        // an exception.
        if (status) {
            result = receiver.get();
            if (result == null && problemReceiver.get() != null) {
                throw new SvaceProjectException("Error occured on the server while fetching data: " + problemReceiver.get(), "");
            }
        } else {
            SvLog.warning.println("Time limit of retrieving data from the server is exceeded.");
        }
        return result;
    }

    /**
     * Built once and reused, so the server is asked for the completion hash at most once and every
     * caller gets the same result, null included.
     */
    private FutureTask<SvaceHash> resultsForAnnotationContainer = null;

    /**
     * Function returning the hash of the task completion object of the server analysis
     *
     * @return the svace hash of the task completion object
     * @throws SvaceProjectException if something goes wrong.
     */
    @Override
    public SvaceHash getTaskCompletionObjectHash() throws SvaceProjectException {
        boolean doExecute = false;
        synchronized (this) {
            // Only the caller that creates the task runs it, outside the lock; other callers block
            // in get() until it finishes.
            if (resultsForAnnotationContainer == null) {
                resultsForAnnotationContainer = new FutureTask<>(
                        new Callable<SvaceHash>() {
                            @Override
                            public SvaceHash call() throws Exception {
                                if (!timer.start()) {
                                    return null;
                                }
                                long waitTime = timer.getRemainingTime();

                                boolean status = false;
                                AtomicReference<SvaceHash> receiver = new AtomicReference<>();
                                AtomicReference<String> problemReceiver = new AtomicReference<>();
                                try {
                                    status = awaitRequest(rootTask.queryResults(receiver, problemReceiver), waitTime);
                                } catch (InterruptedException e) {
                                    logger.logError("Thread interrupted while awaiting annotations from the server");
                                } finally {
                                    timer.stop();
                                }

                                SvaceHash result = null;
                                if (status) {
                                    result = receiver.get();
                                    if (result == null && problemReceiver.get() != null) {
                                        throw new SvaceProjectException("Error occured on the server while fetching results for server analysis: " + problemReceiver.get(), "");
                                    }
                                    return result;
                                }
                                return result;
                            }
                        });
                doExecute = true;
            }
        }

        if (doExecute) {
            resultsForAnnotationContainer.run();
        }
        try {
            return resultsForAnnotationContainer.get();
        } catch (Exception e) {
            // A SvaceProjectException thrown inside the task is rethrown as is; any other failure,
            // such as an interruption, is logged and gives null.
            if (e instanceof ExecutionException && e.getCause() instanceof SvaceProjectException) {
                throw (SvaceProjectException) e.getCause();
            }
            SvLog.error.println("Error while retrieving annotation-related analysis results from the network: " + e.getMessage());
            return null;
        }
    }

    public static NetworkFastAnalysisProvider createProvider(ProjectDirectorySession session) {
        // Network mode is chosen only when SVACE_SA_NETWORK is set, and SVACE_SA_HOST and
        // SVACE_SA_PROJECT are then required.
        if (System.getenv("SVACE_SA_NETWORK") == null) {
            return null;
        }

        final String hostEV = System.getenv("SVACE_SA_HOST");
        ShorthandUtils.checkStrict(hostEV != null, "Environment variable SVACE_SA_HOST is not defined");
        final String portEV = System.getenv("SVACE_SA_PORT");
        final String projectEV = System.getenv("SVACE_SA_PROJECT");
        ShorthandUtils.checkStrict(projectEV != null, "Environment variable SVACE_SA_PROJECT is not defined");

        IAuthProvider prov = new IAuthProvider() {
            @Override
            protected String[] requestData() throws SvaceProjectException {
                // Credentials are read from SVACE_SA_USER and SVACE_SA_PASS each time the auth
                // provider requests them, and either may be null.
                return new String[]{
                        System.getenv("SVACE_SA_USER"),
                        System.getenv("SVACE_SA_PASS")
                };
            }
        };

        // SVACE_SA_PORT is optional; without it the server's default port is used, and a
        // non-numeric value raises IllegalStateException.
        int port = NDListener.SVACE_SERVER_DEFAULT_PORT;
        try {
            if(portEV != null) {
                port = Integer.parseInt(portEV);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("Port parsing problem", e );
        }

        return new NetworkFastAnalysisProvider(
                session, hostEV, port, projectEV,
                prov, new SysErrLogger());
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}

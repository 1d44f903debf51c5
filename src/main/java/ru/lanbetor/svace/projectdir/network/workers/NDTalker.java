/*
 * Runs one socket connection as three cooperating threads: the thread that builds the talker later
 * calls startTalker and drains an outgoing packet queue to the output stream, a TalkersEar thread
 * reads incoming packets, and a ProjectDirWorkingThread applies them and drives the registered
 * NetworkTasks. All three wait on a three-party CyclicBarrier, so nothing is read or written until
 * startTalker reaches it. shutdown interrupts all three threads and closes the socket through its
 * handler. close, run on the owning thread, joins the other two and rethrows the first recorded
 * failure. Disconnect is agreed with the peer by exchanging DisconnectPackets and counting the
 * rounds.
 */
package ru.lanbetor.svace.projectdir.network.workers;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAuthException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.NDConnector;
import ru.lanbetor.svace.projectdir.network.NDListener;
import ru.lanbetor.svace.projectdir.network.ProjectDirectoryContext;
import ru.lanbetor.svace.projectdir.network.Ticker;
import ru.lanbetor.svace.projectdir.network.handlers.ShutdownHandler;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.data.AnalyseStatusPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.DisconnectPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.ErrorPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.PingPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacksImpl;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceTransferCallbacks;
import ru.lanbetor.svace.util.CommonStaticScope;

public class NDTalker implements Closeable {
    public static final String PROTOCOL_VERSION = "0.4.7";

    /**
     * Outgoing packets: any thread may append at the tail, only the responding thread takes from
     * the head, and remindPing looks at the tail.
     */
    private final LinkedBlockingDeque<INetworkPacket> packetQueue = new LinkedBlockingDeque<>();
    /**
     * Keyed by task id; a concurrent map because the worker iterates it while other threads
     * register and complete tasks.
     */
    public final Map<Long, NetworkTask> tasks = new ConcurrentHashMap<>();
    public final Map<SvaceHash, NetworkTask> requestedObjects = new TreeMap<>();
    /**
     * Counts pending work held outside tasks. It starts at 1, so checkRemainingTasks cannot
     * disconnect before setPalTaskNum first reports a real value.
     */
    private volatile AtomicInteger palTaskNum = new AtomicInteger(1);

    private final Thread listeningThread;
    private final Thread respondingThread;
    private final Thread workingThread;
    private final SvaceInputStream input;
    private final SvaceOutputStream out;
    /**
     * Three parties: the responding, listening and working threads; each blocks here until all
     * have arrived.
     */
    private final CyclicBarrier startupBarrier = new CyclicBarrier(3);
    /**
     * Shared by every talker in the process; the first talker started gets id 1.
     */
    private static final AtomicLong talkerIDGenerator = new AtomicLong();

    /**
     * Starts true and is switched off exactly once, inside shutdown under runningLock.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    private final Object runningLock = new Object();
    /**
     * Read and written only by the responding thread, because close asserts its caller, so no
     * synchronization is used.
     */
    private boolean closed = false;
    private final ILogger logger;
    private final ShutdownHandler onShutdown;
    private final String remoteRepoID;
    public final ProjectDirectoryContext pdcontext;
    private final String remoteHostAndPort;
    private final String remoteHost;
    private final String name;
    private volatile SvaceTransferCallbacks transferCallbacks = SvaceTransferCallbacks.createEmptyCallback();

    private final ProjectDirWorkingThread worker;
    private long uniqID;


    private NDTalker(
            String name,
            SvaceInputStream inputStream,
            SvaceOutputStream outputStream,
            String remoteRepoID,
            ShutdownHandler handler,
            NDListener serverContext,
            NDConnector clientContext,
            Socket connection,
            long uniqConnectionId,
            ILogger logger)
    {
        this.input = inputStream;
        this.out = outputStream;

        if (logger != null) {
            this.logger = logger;
        } else {
            this.logger = new SysErrLogger();
        }
        this.onShutdown = handler;

        // The constructing thread becomes the owner; startTalker returns and close throws if they
        // are called from any other thread.
        this.respondingThread = Thread.currentThread();
        this.listeningThread = new Thread(new TalkersEar(input, startupBarrier, this));
        this.listeningThread.setDaemon(true);

        this.worker = new ProjectDirWorkingThread(this, startupBarrier);
        this.workingThread = new Thread(worker);
        this.workingThread.setDaemon(true);

        this.pdcontext = new ProjectDirectoryContext(this, serverContext, clientContext, logger, uniqConnectionId, name);
        this.remoteRepoID = remoteRepoID;
        this.remoteHost = connection.getInetAddress().toString();
        this.remoteHostAndPort = connection.getRemoteSocketAddress().toString();
        this.name = name;

        // Both threads start last and block on the barrier until startTalker arrives, so no packet
        // is read before the talker is running.
        listeningThread.start();
        workingThread.start();
    }

    public static NDTalker createTalker(
            String name,
            Socket connection,
            long uniqConnectionId,
            String remoteRepo,
            ProjectDirectorySession localRepo,
            boolean doNotCloseSession,
            NDListener serverContext,
            NDConnector clientContext, ILogger logger) throws SvaceProjectException
    {
        SvaceOutputStream output;
        SvaceInputStream input;
        try {
            output = new SvaceOutputStream(connection.getOutputStream());
            input = new SvaceInputStream(connection.getInputStream());
        } catch (IOException e) {
            throw new SvaceProjectException("Failed to use socket: " + e.getMessage(), "Check your network connection");
        }

        // Closing the socket makes blocked reads and writes on it fail with an IOException, which
        // ends the stream threads; a failure to close is ignored.
        ShutdownHandler onShutdownHandler = (isRestart) -> {
            try {
                connection.close();
            } catch (IOException e) {
            }
        };


        NDTalker result = new NDTalker(name, input, output, remoteRepo, onShutdownHandler, serverContext, clientContext, connection, uniqConnectionId, logger);
        // A null localRepo leaves the context without a session.
        if (localRepo != null) {
            result.pdcontext.setLocalRepo(localRepo, doNotCloseSession);
        }
        return result;
    }

    /**
     * проверяет есть ли в очереди незавершённые задачи и закрывает соединение в случае, если очередь пустая.
     */
    protected void checkRemainingTasks() {
        // Disconnect starts only when both counts are zero, e.g. 0 tasks and palTaskNum 0; one
        // open task or a palTaskNum of 1 returns early.
        if (tasks.size() + palTaskNum.get() > 0) {
            //queue not empty
            return;
        }
        initiateDisconnect();
    }


    /**
     * Добавляем новый NetworkPacket в исходящую очередь данного NDTalker-а
     *
     * @param packet - добавляемый NetworkPacket
     */
    public void addNetworkPacket(INetworkPacket packet) {
        logDebug(">" + packet.toString());
        isInteresting();
        packetQueue.add(packet);
    }


    /**
     * метод, записываюший пакет в исходящий поток отправки
     *
     * @see INetworkPacket
     * @see NetworkTask
     */
    public void startTalker(String identifier) throws SvaceProjectException {
        // Does nothing on a non-owning thread or after shutdown; in the second case close is not
        // reached from here.
        if (Thread.currentThread() != respondingThread) {
            return;
        }
        if (!isRunning.get()) {
            return;
        }
        // Registered with Ticker for the life of the send loop and removed in the finally block
        // below.
        Ticker.addListeningTalker(this);

        try {
            // uniqID is assigned only here, so before startTalker it is still 0.
            uniqID = talkerIDGenerator.incrementAndGet();
            respondingThread.setName(identifier + "; responding thread; talkerId " + uniqID);
            listeningThread.setName(identifier + "; receiving thread; talkerId " + uniqID);

            try {
                // If the barrier breaks, for example because shutdown interrupted a waiting
                // thread, the talker returns and the finally block closes it.
                startupBarrier.await();
            } catch (Exception e) {
                return;
            }

            try {
                while (true) {
                    // take blocks while the queue is empty; the loop ends only by an exception,
                    // normally the interrupt sent by shutdown.
                    INetworkPacket data = packetQueue.take();
                    data.sendPacket(out);
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // During disconnect the peer closes its end, so a write error there is expected
                // and is not recorded as a failure.
                if (!isDisconnecting()) {
                    shutdown(new SvaceProjectException("Network error occurred: " + e.toString(), "Check your connection"));
                }
                return;
            } catch (Exception e) {
                shutdown(new InternalSvaceProjectException("Error occurred: " + e.toString(), e));
                return;
            }
        } finally {
            // Runs on the responding thread on every exit path, which is the only thread close
            // accepts.
            Ticker.removeListeningTalker(this);
            close();
        }
    }

    private volatile SvaceProjectException shutdownException = null;

    public void shutdown(SvaceProjectException e) {
        // Only the first non-null exception is kept and logged; close later rethrows it, and later
        // exceptions are dropped.
        if (e != null && shutdownException == null) {
            shutdownException = e;
            logger.logError("Failed to process run data", e);
        }

        // getAndSet under the lock means the interrupts and the socket close happen once, even
        // when the listening, working and responding threads all call shutdown.
        synchronized (runningLock) {
            if (!isRunning.getAndSet(false)) {
                return;
            }

            listeningThread.interrupt();
            // This also interrupts the calling thread when shutdown runs on the responding thread
            // itself.
            respondingThread.interrupt();
            workingThread.interrupt();

            onShutdown.shutdown(false);
        }
    }

    @Override
    public void close() throws SvaceProjectException {
        if (Thread.currentThread() != respondingThread) {
            throw new AssertionError("NDTalker.close() called from a non-owning thread");
        }

        if (closed) {
            return;
        }
        closed = true;
        // Passing null keeps any failure already stored by another thread.
        shutdown(null);

        // Clears the interrupt that shutdown may have set on this thread; otherwise the joins
        // below would throw InterruptedException at once.
        Thread.interrupted(); // reset responding thread interrupted state
        try {
            listeningThread.join();
            workingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The context is closed only after both helper threads have stopped using it.
        pdcontext.close();

        if (shutdownException != null) {
            throw shutdownException;
        }
    }

    /**
     * Добавляем пинг в очередь исходящих пакетов, если его там ещё нет
     */
    public void remindPing() {
        // Only the tail is checked: a ping with other packets queued behind it does not stop a new
        // ping.
        INetworkPacket last = packetQueue.peekLast();
        if (last != null && last.getPacketType() == PacketType.PING_PACKET) {
            return;
        }

        // The ping carries the current number of registered tasks.
        addNetworkPacket(new PingPacket(tasks.size()));
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * The logging methods synchronize on the talker, so lines from the three threads do not
     * interleave inside the logger.
     */
    public synchronized void logInfo(String message) {
        logger.logInfo(message);
    }

    /**
     * Debug lines appear only in global debug mode and are written at info level with a prefix.
     */
    public synchronized void logDebug(String message) {
        if (CommonStaticScope.isDebugMode()) {
            logger.logInfo("DEBUG: " + message);
        }
    }

    public synchronized void logError(String message) {
        logger.logError(message);
    }

    public synchronized void log(Throwable e) {
        logger.log(e);
    }

    /**
     * Storing the value triggers the check at once: setting 0 while no tasks are registered starts
     * the disconnect.
     */
    public void setPalTaskNum(int palTaskStackSize) {
        palTaskNum.set(palTaskStackSize);
        checkRemainingTasks();
    }

    public void processException(SvaceProjectException e) throws SvaceProjectException {
        // A null clientContext means server mode: the error is sent to the peer, logged unless it
        // was caused by an auth error, and not rethrown, so the worker keeps running. A client
        // rethrows it, which ends the worker loop and shuts the talker down.
        if (pdcontext.clientContext == null) { //server mode
            addNetworkPacket(new ErrorPacket(e));
            if (!(e.getCause() instanceof SvaceAuthException)) {
                this.logger.log(e);
            }
        } else {
            throw e;
        }
    }

    public void clearQueue() {
        packetQueue.clear();
    }

    public String getRemoteRepository() {
        return remoteRepoID;
    }

    public ProjectDirectoryPool getPool() throws SvaceProjectException {
        return pdcontext.getSession().getPool();
    }

    public String getRemoteAddress() {
        return remoteHostAndPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }



    /**
     * Called from the listening thread; the packet is queued for the worker, not applied here.
     */
    public void receivePacket(INetworkPacket data) throws InterruptedException, SvaceProjectException {
        worker.receivePacket(data);
        isInteresting();
    }

    public void registerTask(NetworkTask task) {
        // The task is stored before the worker is woken, so the next pass sees it.
        this.tasks.put(task.getTaskID(), task);
        worker.taskAdded();
    }


    public void complete(NetworkTask newNetworkTask) throws InternalSvaceProjectException {
        // The task stored under this id must be the same object; an absent id or a different task
        // stored under it throws.
        NetworkTask removed = this.tasks.remove(newNetworkTask.getTaskID());
        if (removed != newNetworkTask) {
            throw new InternalSvaceProjectException("Removed unregistered task");
        }

        // When the last task finishes, a ping carrying a task count of 0 is queued.
        if (this.tasks.size() == 0) {
            remindPing();
        }
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * 0 means no disconnect in progress. initiateDisconnect moves it to 1, and each
     * continueDisconnect adds one and sends another DisconnectPacket. Trace: initiate gives 1,
     * then continue gives 2 and continue gives 3, which shuts down. If the peer starts the
     * exchange, three continue calls reach 3.
     */
    private final AtomicInteger disconnetDiscussionLevel = new AtomicInteger(0);

    public boolean isDisconnecting() {
        if (disconnetDiscussionLevel.get() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void continueDisconnect() {
        int val = disconnetDiscussionLevel.incrementAndGet();
        addNetworkPacket(new DisconnectPacket());
        if (val >= 3) {
            shutdown(null);
        }
    }

    public void initiateDisconnect() {
        // The compare-and-set succeeds only from 0, so this is a no-op once any disconnect round
        // has happened.
        if (disconnetDiscussionLevel.compareAndSet(0, 1)) { //once per lifetime
            addNetworkPacket(new DisconnectPacket());
        }
    }

    public SvaceRunStatusCallbacks createNetworkAnalysisStatusCallbacks(long taskId) {
        // With log transfer off, the silent callback still sends status, progress and results but
        // drops output lines. An interval of 0 sends every line, and any other interval throttles
        // the lines.
        if (pdcontext.serverContext.config.ALLOW_ANALYSIS_LOGS_TRANSFER.isOn()) {
            int sendInterval = pdcontext.serverContext.config.TRANSFER_ANALYSIS_LOGS_EVERY_MS.getVal();
            if (sendInterval == 0) {
                return new NetworkAnalysisStatusCallback(taskId);
            } else {
                return new NetworkAnalysisStatusIntervalCallback(taskId, sendInterval);
            }
        } else {
            return new NetworkAnalysisStatusSilentCallback(taskId);
        }
    }

    /**
     * Turns each analysis event for taskId into an AnalyseStatusPacket queued on this talker.
     */
    private class NetworkAnalysisStatusCallback extends SvaceRunStatusCallbacksImpl {
        private final long taskId;

        public NetworkAnalysisStatusCallback(long taskId) {
            this.taskId = taskId;
        }

        @Override
        public void statusUpdateHandler(int current, int total) {
            addNetworkPacket(new AnalyseStatusPacket(taskId, current, total));
        }

        @Override
        protected void statusChangeHandler(SvaceRunStatusCallbacks.AnalyzerState newState) {
            addNetworkPacket(new AnalyseStatusPacket(taskId, newState));
        }

        @Override
        public void readln(String line) {
            addNetworkPacket(new AnalyseStatusPacket(taskId, false, line));
        }

        @Override
        public void analysisComplete(SvaceHash hash, SvaceHash zipResHash, Collection<String> reportfiles) {
            addNetworkPacket(new AnalyseStatusPacket(taskId, hash, zipResHash, reportfiles));
        }

        @Override
        public void analysisFailed(String message) {
            addNetworkPacket(new AnalyseStatusPacket(taskId, message));
        }
    }

    private class NetworkAnalysisStatusSilentCallback extends NetworkAnalysisStatusCallback {

        public NetworkAnalysisStatusSilentCallback(long taskId) {
            super(taskId);
        }

        @Override
        public void readln(String line) {
            // NOOP
        }
    }

    private class NetworkAnalysisStatusIntervalCallback extends NetworkAnalysisStatusCallback {
        private final int intervalInMs;
        /**
         * Starts at 0, so the first line always passes. Trace with a 500 ms interval: lines at t,
         * t+200 and t+600 give send, drop (diff 200) and send (diff 600 > 500). Dropped lines are
         * discarded, not buffered.
         */
        private long prevTime = 0;

        public NetworkAnalysisStatusIntervalCallback(long taskId, int intervalInMs) {
            super(taskId);
            this.intervalInMs = intervalInMs;
        }

        @Override
        public void readln(String line) {
            if (isUpdateTime()) {
                super.readln(line);
            }
        }

        private boolean isUpdateTime() {
            long curTime = System.currentTimeMillis();
            long diff = curTime - prevTime;
            if (diff > intervalInMs) {
                prevTime = curTime;
                return true;
            }
            return false;
        }
    }

    public void objectSent(long size) {
        // Until setTransferCallbacks is called, this goes to the empty callbacks created at field
        // initialization.
        transferCallbacks.notifyObjectSent(size);
    }

    public void setTransferCallbacks(SvaceTransferCallbacks stcb) {
        this.transferCallbacks = stcb;
    }

    volatile Boolean IS_INTERESTING_SERVER = null;
    volatile Boolean IS_INTERESTING_CLIENT = null;
    /**
     * The first call fixes the result from name and uniqID; later changes to uniqID do not alter
     * it.
     */
    public boolean isInteresting() {
        if (IS_INTERESTING_SERVER == null) {
            IS_INTERESTING_SERVER = name.startsWith("server") && uniqID > 2;
        }
        return IS_INTERESTING_SERVER;
    }

    public boolean isInterestingClient() {
        if (IS_INTERESTING_CLIENT == null) {
            IS_INTERESTING_CLIENT = name.startsWith("client") && uniqID > 2;
        }
        return IS_INTERESTING_CLIENT;
    }
}

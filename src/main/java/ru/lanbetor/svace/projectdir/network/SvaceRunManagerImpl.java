/*
 * Queues Svace analysis tasks and hands them from one dispatcher loop to a thread pool. addTask
 * appends to taskQueue, and run repeatedly calls runOneTask. Under the stats lock, runOneTask
 * takes the head task, wraps it in a SvaceRunStatusViewer, rejects it if its hash is already
 * working, and applies the concurrency limit. It then records the task in stats and workingTasks
 * before submitting it. A pool thread runs the task, then removes its viewer from stats and its
 * hash from workingTasks. addTaskListener takes the same lock, and the status page reads the same
 * queue and stats collections.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.web.HttpdExtentionType;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacksImpl;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunner;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * Manages running Svace tasks as part of Analysis server.
 * <ol>
 *   <li>Contains queue of tasks to run</li>
 *   <li>Runs worker pool of threads to process these tasks. Pool size is taken
 *       from the server config.</li>
 * </ol>
 */
public class SvaceRunManagerImpl implements SvaceRunManager {

  /**
   * Queue of tasks to be run
   */
  private final LinkedBlockingQueue<AnalysisTaskData> taskQueue =
      new LinkedBlockingQueue<AnalysisTaskData>();

  /**
   * Tasks which are working on this moment.
   */
  private final Map<SvaceHash, AnalysisTaskData> workingTasks =
    CollectionUtils.createConcurrentHashMap(); // <hash, queuedItem>

  /**
   * Tasks are on the execution on this moment.
   */
  private final LinkedBlockingDeque<SvaceRunStatusViewer> stats =
      new LinkedBlockingDeque<SvaceRunStatusViewer>();

  /**
   * Pool of threads for analysis.
   */
  private final ExecutorService pool;

  /**
   *  Root of Svace distributive on which analysis will be run
   */
  private final File svaceDist;

  /**
   * Passed to every SvaceRunStatusViewer so it can log the completion or failure of each task.
   */
  private final ILogger logger;

  /**
   * Status page built over the live taskQueue and stats, so it shows tasks as they move from
   * queued to running.
   */
  private final SvaceHTTPDExtension svaceHTTPDExtension;

  /**
   * Limit for number of simultaneously working threads (including queued).
   */
  private final int SIMULTANEOUS_ANALYSIS_LIMIT;
  /**
   * When the limit is reached, true refuses the new task and false still starts it after marking
   * it QUEUED.
   */
  private final boolean REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH;


  /**
   * Creates object which manages queue of Svace analysis tasks.
   * @param config server parameters
   * @param logger log used for printing messages about every analysis task (what to analyze,
   *               when started, when finished and with what result)
   */
  SvaceRunManagerImpl(final ServerConfig config, final ILogger logger) {
    this.logger = logger;
    // The pool is sized from the same SIMULTANEOUS_ANALYSIS_LIMIT that isLimitExceeded checks, so
    // the pool size and the admission check agree.
    pool = createThreadPool(config);

    // Read once at construction, so the distribution must already be set in the run environment
    // before this manager is created.
    svaceDist = CommonStaticScope.getRunEnv().getSvaceDist();
    svaceHTTPDExtension = new SvaceHTTPDExtensionForAnalysisServer(taskQueue, stats);

    SIMULTANEOUS_ANALYSIS_LIMIT = config.SIMULTANEOUS_ANALYSIS_LIMIT.getVal();
    REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH = config.REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH.isOn();
  }


  /**
   * A limit of 0 means no limit, so it gets a cached pool that grows with demand. Any other value,
   * for example 4, gives a fixed pool of 4 threads, and extra submissions wait in the pool's own
   * queue.
   */
  private static ExecutorService createThreadPool(final ServerConfig config) {
    int numThreads = config.SIMULTANEOUS_ANALYSIS_LIMIT.getVal();

    if (numThreads == 0) {
      return Executors.newCachedThreadPool();
    } else {
      return Executors.newFixedThreadPool(numThreads);
    }

  }


  /**
   * Only hashes of type TASK are accepted; anything else throws before reaching the queue. The
   * queue is unbounded, so add never blocks.
   */
  @Override
  public void addTask(final AnalysisTaskData task) {
    if (task.hash.getType() != SvaceObjectsType.TASK) {
      throw new InternalSvaceProjectException("Wrong object provided for analysis: expected TASK, received " + task.hash);
    }

    taskQueue.add(task);
  }

  @Override
  public void run() {
    // Production entry point: the dispatcher loop with the real SvaceRunner as the task runner.
    runImpl(this::runSvaceAnalysisTask);
  }

  /**
   * Loops until the dispatcher thread is interrupted. That is seen either by Thread.interrupted(),
   * which also clears the flag, or by the InterruptedException from the idle sleep. In both cases
   * the pool is shut down, which lets submitted tasks finish but accepts no more.
   */
  public void runImpl(BiConsumer<AnalysisTaskData, SvaceRunStatusViewer> taskRunner) {
    try {
      while(!Thread.interrupted()) {
        runOneTask(taskRunner);
      }
    } catch (final InterruptedException e) {
      // thread interrupted - shutdown needed
      return;
    } finally {
      pool.shutdown();
    }
  }

  /**
   * Peeks outside the lock but removes under it. A task that fails either check has already been
   * removed and is dropped, not re-queued; only its own listeners hear the failure. An empty queue
   * is polled again after 100 ms.
   */
  public void runOneTask(BiConsumer<AnalysisTaskData, SvaceRunStatusViewer> taskRunner) throws InterruptedException {
    AnalysisTaskData newTask = taskQueue.peek();
    if (newTask != null) {
      SvaceRunStatusViewer givenCallbacks;
      synchronized(stats) {
        taskQueue.remove();
        // Built under the lock, so it copies every listener attached to the task while it was queued.
        givenCallbacks = new SvaceRunStatusViewer(newTask, logger);
        if (!checkWorkingTasks(newTask, givenCallbacks)) {
          return;
        }
        if (!checkLimits(givenCallbacks)) {
          return;
        }
        // Added to stats before submission, so it counts toward the limit immediately, even while
        // it waits for a free pool thread.
        stats.add(givenCallbacks);
        workingTasks.put(newTask.hash, newTask);
      }
      // Submitted outside the lock so the pool call does not hold up addTaskListener or the worker
      // threads' cleanup.
      submitTask(taskRunner, newTask, givenCallbacks);
    } else {
      Thread.sleep(100L);
    }
  }

  /**
   * Duplicates are detected by hash against tasks that have been accepted and not yet finished.
   * The failure message goes to the new task's listeners; the running task is untouched.
   */
  private boolean checkWorkingTasks(AnalysisTaskData newTask, SvaceRunStatusViewer givenCallbacks) {
    AnalysisTaskData workingTask = workingTasks.get(newTask.hash);
    if (workingTask != null) {
      // task working now
      String text = "Task with hash '" + newTask.hash + "' is already running. Please try later.";
      givenCallbacks.analysisFailed(text);
      return false;
    }
    return true;
  }

  /**
   * Example with limit 2 and two tasks in stats: a third task is refused if the refuse flag is on.
   * Otherwise it is marked QUEUED, told to wait, and still accepted, so stats grows to 3 and the
   * fixed pool holds it until a thread frees up.
   */
  private boolean checkLimits(SvaceRunStatusViewer givenCallbacks) {
    // limit exceeded
    if (isLimitExceeded()) {
      if (REFUSE_TO_ANALYZE_IF_LIMIT_IS_REACH) {
        // refuse the task
        givenCallbacks.analysisFailed("Server is busy. Please try later.");
        return false;
      } else {
        // wait finishing one of running processes and then start the process
        givenCallbacks.statusChangeHandler(SvaceRunStatusCallbacks.AnalyzerState.QUEUED);
        givenCallbacks.readln("Server is busy. Waiting finishing current jobs...");
      }
    }
    return true;
  }

  /**
   * stats.size() includes accepted tasks still waiting in the pool's queue, so the count can
   * exceed the limit when refusal is off.
   */
  private boolean isLimitExceeded() {
    if (
        (SIMULTANEOUS_ANALYSIS_LIMIT != 0) && // limit greater than 0
        (stats.size() >= SIMULTANEOUS_ANALYSIS_LIMIT) // limit exceeded
      ) {
      return true;
    } else {
      return false;
    }
  }

  private void submitTask(
      BiConsumer<AnalysisTaskData, SvaceRunStatusViewer> taskRunner,
      AnalysisTaskData newTask,
      SvaceRunStatusViewer givenCallbacks
  ) {
    pool.submit(() -> {
      try {
        // The hash counts as working from acceptance until a pool thread finishes it. The finally
        // block clears it even if the task throws.
        taskImpl(taskRunner, newTask, givenCallbacks);
      } finally {
        workingTasks.remove(newTask.hash);
      }
    });
  }


  /**
   * A RuntimeException from the runner is turned into analysisFailed for the task's listeners. The
   * finally block removes the viewer from stats under the lock, so the slot frees up whatever the
   * outcome.
   */
  private void taskImpl(
      BiConsumer<AnalysisTaskData, SvaceRunStatusViewer> taskRunner,
      AnalysisTaskData newTask,
      SvaceRunStatusViewer givenCallbacks
  ) {
    try {
      // work thread
      taskRunner.accept(newTask, givenCallbacks);
    } catch (RuntimeException e) {
      givenCallbacks.analysisFailed(e.toString());
    } finally {
      synchronized (stats) {
        stats.remove(givenCallbacks);
      }
    }
  }

  /**
   * A new SvaceRunner is created for each task, and the viewer is passed as its callbacks so the
   * analysis reports status through it.
   */
  private void runSvaceAnalysisTask(AnalysisTaskData newTask, SvaceRunStatusViewer givenCallbacks) {
    new SvaceRunner(). // TODO: get some static instance?..
      analyze(newTask.prjDir, newTask.hash, newTask.rejectConfigMode, svaceDist, givenCallbacks);
  }

  /**
   * Searches queued tasks first, then running viewers, and attaches to the first hash match.
   * Holding the stats lock means a task cannot move from the queue to a viewer between the two
   * searches. If the hash is in neither, for example because it finished or was rejected, the
   * listener is not attached and no error is raised.
   */
  @Override
  public void addTaskListener(final SvaceHash taskHash, final SvaceRunStatusCallbacks rcb) throws SvaceProjectException {
    synchronized (stats) {
      for (AnalysisTaskData queuedTask : taskQueue) {
        if (queuedTask.hash.equals(taskHash)) {
          queuedTask.attach(rcb);
          return;
        }
      }

      for (SvaceRunStatusViewer viewer : stats) {
        if (viewer.taskHash.equals(taskHash)) {
          viewer.attach(rcb);
          return;
        }
      }
    }

  }

  @Override
  public SvaceHTTPDExtension getHTTPDExtension() {
    return svaceHTTPDExtension;
  }

  /**
   * Renders the shared queue and stats without taking the manager's lock. The iterators of these
   * concurrent collections are weakly consistent, so a page may briefly miss or double-list a task
   * that is just moving between them.
   */
  private static class SvaceHTTPDExtensionForAnalysisServer extends SvaceHTTPDExtension {
    private final Collection<AnalysisTaskData> taskQueue;
    private final Collection<SvaceRunStatusViewer> stats;

    SvaceHTTPDExtensionForAnalysisServer(Collection<AnalysisTaskData> taskQueue, Collection<SvaceRunStatusViewer> stats) {
      this.taskQueue = taskQueue;
      this.stats = stats;
    }

    @Override
    public String getName() {
      return "Remote analysis status page";
    }

    @Override
    public String getResourse() {
      return "status";
    }

    @Override
    public HttpdExtentionType type() {
      return HttpdExtentionType.RemoteServer;
    }

    /**
     * The uri and parameters are ignored; every request gets the same page. Running tasks are
     * listed first, then queued ones tagged QUEUED. With one running and two queued, the page ends
     * with "Total: 3 tasks". The sizes are read after the listing, so the total can differ from
     * the entries shown.
     */
    @Override
    public NanoHTTPD.Response processRequest(final String uri, final Map<String, String> headers,
        final Map<String, String> getParms,
        final Map<String, String> postParms) {

      StringBuilder sb = new StringBuilder();
      printHeader(sb);

      for (SvaceRunStatusViewer view : stats) {
        // Escaping comes before the newline replacement so the inserted br tags are not themselves
        // escaped.
        String str = escapeHtml(view.toString());
        str = str.replace("\n", "<br>");
        sb.append(str).append("<br>-----------<br>");
      }

      for (AnalysisTaskData data : taskQueue) {
        String str = escapeHtml(data.toString());
        str = str.replace("\n", "<br>");
        sb.append(str).append(" QUEUED<br>-----------<br>");
      }

      int num = stats.size() + taskQueue.size();
      sb.append("Total: ").append(num).append(" tasks");

      return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/html", sb.toString());
    }

    private void printHeader(StringBuilder sb) {
      sb.append("<b>");
      sb.append(getName());
      sb.append("</b>");
      sb.append("<br><br>");
    }

    // task descriptions may contain client-supplied text
    private static String escapeHtml(String text) {
      // & must be replaced first. Otherwise the & inside the later &lt;, &gt; and &quot; would be
      // escaped again.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }


  }

  /**
   * Keeps status of the running task.
   * Status may have the following elements:
   * <ul>
   *   <li>history of changes</li>
   *   <li>current analyzer status</li>
   *   <li>current analyzer scale</li>
   * </ul>
   */
  public static class SvaceRunStatusViewer extends SvaceRunStatusCallbacksImpl {

    private final SvaceHash taskHash;
    /**
     * Text history shown on the status page; it starts with the "Analyzing" line and gains one
     * line for each state change.
     */
    private String overallHistory;
    /**
     * Last progress values reported through statusUpdateHandler, shown while the task is not
     * complete.
     */
    private int current = 0;
    private int total = 0;
    /**
     * Set by analysisComplete or analysisFailed; it switches toString from progress output to the
     * completion marker.
     */
    private boolean complete = false;
    /**
     * Guarded by its own monitor: every notification loop and attach synchronize on this list.
     */
    private final LinkedList<SvaceRunStatusCallbacks> wrappedCallbacks =
        new LinkedList<SvaceRunStatusCallbacks>();
    private final ILogger logger;
    private final String connectionData;

    /**
     * Copies the task's listeners at construction; listeners attached to the task data afterwards
     * do not reach this viewer.
     */
    public SvaceRunStatusViewer(AnalysisTaskData data, ILogger logger) {
      overallHistory = "Analyzing " + data.toString() + "\n";
      wrappedCallbacks.addAll(data.listeners);
      taskHash = data.hash;
      this.logger = logger;
      this.connectionData = data.connectionData;
    }

    /**
     * The new listener first gets the current state and is then added, both inside the list lock,
     * so no notification loop can run between the two steps and be missed.
     */
    public void attach(SvaceRunStatusCallbacks rcb) {
      synchronized(wrappedCallbacks) {
        rcb.statusChanged(getState());
        wrappedCallbacks.add(rcb);
      }
    }

    /**
     * Records the state reported by getState() in the history, then forwards newState to every
     * listener. checkLimits also calls this directly to announce QUEUED.
     */
    @Override
    protected void statusChangeHandler(SvaceRunStatusCallbacks.AnalyzerState newState) {
      overallHistory += getState().toString()+": COMPLETE\n";
      synchronized(wrappedCallbacks) {
        for (SvaceRunStatusCallbacks listener : wrappedCallbacks) {
          listener.statusChanged(newState);
        }
      }

    }

    /**
     * Stores the latest numbers for toString before forwarding them.
     */
    @Override
    public void statusUpdateHandler(int current, int total) {
      this.current = current;
      this.total = total;
      synchronized(wrappedCallbacks) {
        for (SvaceRunStatusCallbacks listener : wrappedCallbacks) {
          listener.statusUpdateHandler(current, total);
        }
      }
    }

    /**
     * Output lines are only forwarded, not kept in the history.
     */
    @Override
    public void readln(String line) {
      synchronized(wrappedCallbacks) {
        for (SvaceRunStatusCallbacks listener : wrappedCallbacks) {
          listener.readln(line);
        }
      }
    }

    /**
     * Logs with the connection data prefix, records a FINISHING state change, marks the task
     * complete, and then hands the result hashes and report files to every listener.
     */
    @Override
    public void analysisComplete(
        SvaceHash resultsHash,
        SvaceHash zipResHash,
        Collection<String> reportfiles
    ) {
      logger.logInfo(connectionData + "Analyzing task " + taskHash.getAsciiHash() + " complete: results id " + resultsHash);
      statusChangeHandler(SvaceRunStatusCallbacks.AnalyzerState.FINISHING);
      complete = true;
      synchronized(wrappedCallbacks) {
        for (SvaceRunStatusCallbacks listener : wrappedCallbacks) {
          listener.analysisComplete(resultsHash, zipResHash, reportfiles);
        }
      }
    }

    /**
     * Records the current state once more through statusChangeHandler, so listeners get a state
     * notification before the failure message.
     */
    @Override
    public void analysisFailed(String message) {
      logger.logError("Analyzing task " + taskHash.getAsciiHash() + " failed: <" + message + ">");
      statusChangeHandler(getState());
      complete = true;
      synchronized (wrappedCallbacks) {
        for (SvaceRunStatusCallbacks listener : wrappedCallbacks) {
          listener.analysisFailed(message);
        }
      }
    }

    /**
     * In progress, for example at 3 of 10, it prints the history plus the state and "3/10". Once
     * complete or failed, it prints the history plus "ANALYSE COMPLETE".
     */
    @Override
    public String toString() {
      return overallHistory + (complete ? "ANALYSE COMPLETE" : (
        getState() + ": " + current + "/" + total )
      );
    }
  }


}

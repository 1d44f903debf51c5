/*
 * Runs network exchanges with a server at a fixed host, port and path. One exchange sends an
 * analysis task, or joins one already started; the other pushes analysis results. Each public
 * method wraps its task in an InitialTaskProvider and builds an NDTalker through makeTalker. It
 * then starts the talker and flushes the session's pool. Only after that does it read the outcome,
 * either from the task instance or from a shared reference the task fills in.
 */
package ru.lanbetor.svace.projectdir.util;

import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.InitialTaskProvider;
import ru.lanbetor.svace.projectdir.network.NDConnector;
import ru.lanbetor.svace.projectdir.network.tasks.JoinStartedTask;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.PushSvresTask;
import ru.lanbetor.svace.projectdir.network.tasks.TaskTransferTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceTransferCallbacks;

public class RemoteAnalysisHelper {
  private final String host;
  private final String path;
  private final int port;

  public RemoteAnalysisHelper(String host, int port, String path) {
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /**
   * Transfers the task to the server, or joins an already started one when {@code doResume} is set.
   *
   * @return whether the transfer or join task succeeded
   * @throws SvaceProjectException
   */
  public boolean startRemoteAnalisys(
      ProjectDirectorySession session,
      IAuthProvider provider,
      SvaceHash taskHash,
      SvaceRunStatusCallbacks statusCallbacks,
      SvaceTransferCallbacks stcb,
      boolean doResume,
      ILogger logger
  ) throws SvaceProjectException {
    // The same doResume value must reach both create and isSuccess, because isSuccess casts the
    // task to the type that create chose.
    InitialTaskProvider<NetworkTask> clientTask = create(doResume, taskHash, statusCallbacks);
    NDTalker talker = makeTalker(provider, logger, clientTask, session, stcb );
    talker.startTalker(taskHash.toString() + " transfer");
    // The TRANSFER status is reported only after startTalker has returned.
    statusCallbacks.statusChanged(SvaceRunStatusCallbacks.AnalyzerState.TRANSFER);
    session.getPool().flush();
    return isSuccess(doResume, clientTask.getInstance());
  }

  /**
   * The task is built lazily inside getTaskImpl, once the talker context exists to pass to it.
   */
  private static InitialTaskProvider<NetworkTask> create(boolean doResume, SvaceHash taskHash, SvaceRunStatusCallbacks statusCallbacks) {
    return new InitialTaskProvider<NetworkTask>() {
      @Override
      public NetworkTask getTaskImpl(NDTalker context) throws InternalSvaceProjectException {
        if(doResume)   return new JoinStartedTask(taskHash, null, statusCallbacks, context);
        else          return new TaskTransferTask(taskHash, null, statusCallbacks, context);
      }
    };
  }

  /**
   * JoinStartedTask exposes its result as a field and TaskTransferTask through a method, so each
   * needs its own cast.
   */
  private boolean isSuccess(boolean doResume, NetworkTask task) {
    if(doResume) return ((JoinStartedTask)task).success;
    else return ((TaskTransferTask)task).isSuccess();
  }

  public Run pushAnalysisResults(
      ProjectDirectorySession session,
      IAuthProvider authProvider,
      SvaceHash sourceHash,
      SvaceHash resultsHash,
      String remoteBranch,
      String snapshotName,
      ILogger logger)
    throws SvaceProjectException
  {
    // The reference lets the task built inside the anonymous provider hand a Run back to this
    // method. If the task never sets it, this method returns null.
    AtomicReference<Run> result = new AtomicReference<>();

    InitialTaskProvider<NetworkTask> clientTask = new InitialTaskProvider<NetworkTask>() {
      @Override
      public NetworkTask getTaskImpl(NDTalker context) throws InternalSvaceProjectException {
        return new PushSvresTask(
            null,
            context,
            snapshotName,
            sourceHash,
            resultsHash,
            remoteBranch,
            result);
      }
    };
    // Pushing results reports no transfer progress, so a callback object that does nothing is
    // passed.
    SvaceTransferCallbacks emptyCallBack = SvaceTransferCallbacks.createEmptyCallback();
    NDTalker talker = makeTalker(authProvider, logger, clientTask, session, emptyCallBack);
    talker.startTalker("SVACE results transfer");
    session.getPool().flush();
    return result.get();
  }

  private NDTalker makeTalker(
      IAuthProvider authProvider,
      ILogger logger,
      InitialTaskProvider<? extends NetworkTask> clientTaskProvider,
      ProjectDirectorySession session,
      SvaceTransferCallbacks stcb)
    throws SvaceProjectException
  {
    // A null auth provider falls back to anonymous access, and a null logger falls back to logging
    // on standard error.
    IAuthProvider realAuthProvider = authProvider == null ? IAuthProvider.getAnonymousProvider() : authProvider;
    ILogger realLogger = logger == null ? new SysErrLogger() : logger;
    NDConnector connector = new NDConnector(host, port, path, clientTaskProvider, realAuthProvider, realLogger, session);
    NDTalker talker = connector.createTalker(true);
    talker.setTransferCallbacks(stcb);
    return talker;
  }

}

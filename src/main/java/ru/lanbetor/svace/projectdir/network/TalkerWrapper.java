/*
 * Handles one accepted socket connection as a Runnable. The constructor wraps the given logger so
 * each message is prefixed with connection data built from the connection id and remote host. run
 * creates a server-side NDTalker. If creation fails, it logs the error, closes the socket and
 * stops. Otherwise it runs the talker until startTalker returns, logs the close and resets the
 * thread name.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.IOException;
import java.net.Socket;
import java.util.Optional;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * Should be created for every talker to correct processing their commands.
 */
class TalkerWrapper implements Runnable {
  private final Socket connection;
  private final ILogger logger;
  private final String host;
  private final NDListener serverContext;
  private final long uniqConnectionID;

  public TalkerWrapper(final Socket connection, final long uniqConnectionId,
      final NDListener serverContext, final ILogger logger)
  {
    this.connection = connection;
    // Taken from the socket's remote address and used only to build the log prefix.
    this.host = connection.getInetAddress().toString();
    this.serverContext = serverContext;
    uniqConnectionID = uniqConnectionId;

    final String prefix = ProjectDirectoryContext.createUserConnectionData(uniqConnectionId, host);
    this.logger = new ILogger() {
      @Override
      public void log(String message, MessageType type) {
        logger.log(prefix + message, type);
      }
    };

  }

  @Override
  public void run() {
    Optional<NDTalker> talker = createTalker();
    if (talker.isPresent()) {
      startTalker(talker.get());
    }
  }

  private Optional<NDTalker> createTalker() {
    try {
      final NDTalker talker = NDTalker.createTalker(
          "server",
          connection,
          uniqConnectionID,
          null,
          null, // profiler
          false, // separate sync channel
          serverContext,
          null, // no server watchdog
          logger
      );
      logger.logInfo("Connection opened");

      return Optional.of(talker);
    } catch (Exception e) {
      logger.logError("Connection failed to open: " + e.toString());
      try {
        // Closed here because no talker was created to handle the socket; a failure to close is
        // only logged.
        connection.close();
      } catch (IOException closeError) {
        logger.logError("Connection failed to close: " + closeError.toString());
      }
      return Optional.empty();
    }
  }

  private void startTalker(NDTalker talker) {
    try {

      // "Connection closed" below is logged whether this returns normally or throws
      // SvaceProjectException.
      talker.startTalker("Svace server");
    } catch (SvaceProjectException e) {
      e.printStackTrace();
      logger.logError("Error occurred: " + e.toString());
    }
    logger.logInfo("Connection closed");
    // Resets the thread name to a fixed idle label once this connection is done.
    Thread.currentThread().setName("awaiting thread from tread pool");
  }

}

/*
 * Client-side entry that opens a TCP connection to a remote server and wraps it in an NDTalker
 * bound to a local session and a remote repository. createTalker requires a local session,
 * connects, builds the talker with this connector acting as its logger, then asks the initial-task
 * provider to create the first task. Because the provider allows only one task, a connector can
 * create one talker; a second createTalker call fails. Log calls on the connector are forwarded to
 * the configured logger, which defaults to a SysErrLogger.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * generally used for Client <-> Server tasks
 */
public class NDConnector extends ILogger {
    private final String server;
    private final int port;
    private final ILogger logger;
    private final String remoteRepoID;
    private final IAuthProvider provider;
    private final InitialTaskProvider<? extends NetworkTask> initialTask;
    public final ProjectDirectorySession localSession;

    /**
     * @param server        server address
     * @param port          server port
     * @param remoteRepoID  repository to work with
     * @param initialTask   initial task
     * @param localSession  existing local session; if null, creating a talker fails
     * @param provider      auth provider (optional)
     * @param logger        allows to write tasks history to specific logger
     *
     */
    public NDConnector(String server, int port, String remoteRepoID, InitialTaskProvider<? extends NetworkTask> initialTask, IAuthProvider provider, ILogger logger, ProjectDirectorySession localSession) {
        this.port = port;
        this.server = server;
        // Passing null selects console output.
        this.logger = logger == null ? new SysErrLogger() : logger;
        this.remoteRepoID = remoteRepoID;
        this.provider = provider;
        this.initialTask = initialTask;
        this.localSession = localSession;
    }

    public NDTalker createTalker() throws SvaceProjectException {
        return createTalker(false);
    }

    @Override
    public void log(String message, MessageType type) {
        // Forwarding lets the connector itself be handed to the talker as a logger.
        logger.log(message, type);
    }

    public IAuthProvider getAuthProvider() {
        return provider;
    }

    public NDTalker createTalker(boolean doNotCloseSession) throws SvaceProjectException {
        // Checked before any socket is opened, so this failure leaves nothing to clean up.
        if (localSession == null) throw new InternalSvaceProjectException("No local Svace project directory provided on client side");
        Socket clientSocket = null;
        try {
            clientSocket = new Socket(server, port);
            // Disables Nagle's algorithm so small protocol messages are sent without delay.
            clientSocket.setTcpNoDelay(true);
            // The client side uses connection id 0.
            NDTalker talker = NDTalker.createTalker("client", clientSocket, 0, remoteRepoID, localSession, doNotCloseSession, null, this, logger);
            // The task is kept by the provider, not here; a second call throws
            // InternalSvaceProjectException, which the generic catch below turns into a "Error
            // occurred while connecting" SvaceProjectException.
            initialTask.getTask(talker);
            return talker;

        } catch (UnknownHostException e) {
            throw new SvaceProjectException("Host not found: [" + server + "]", "Please set up correct remote server and check you have connection to it");
        } catch (Exception e) {
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException ignored) {
                }
            }
            throw new SvaceProjectException("Error occurred while connecting to [" + server + "]: " + e.getMessage(), "Please set up correct host");
        }
    }
}

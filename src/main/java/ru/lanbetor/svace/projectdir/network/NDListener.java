/*
 * Runs the analysis server: builds the API, an optional web server and a run manager from the
 * Management configuration, then accepts TCP connections on a dedicated thread and hands each one
 * to a pooled TalkerWrapper. start blocks on a semaphore until the accept thread has either opened
 * its server socket or failed. shutdown, which the API's shutdown listener also triggers, stops
 * the pool, web server and API and closes the socket, which ends the accept loop. On restart the
 * accept thread exits the JVM with code 20.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.sample.UserGuideCreator;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPD;
import ru.lanbetor.svace.util.CommonStaticScope;

public class NDListener implements Runnable{

	public static final int SVACE_SERVER_DEFAULT_PORT = 55135;
	/**
	 * Handler pool; the accept loop runs until it is shut down.
	 */
	ExecutorService pool;
	Semaphore blocker;
	/**
	 * Written by the accept thread and read by start after the semaphore is acquired.
	 */
	volatile boolean startedSuccessfully = false;
	public final ServerConfig config;
	ServerSocket providerSocket = null;
	public SvaceRunManager runmanager;
	private final ILogger logger;
	public final API API;
    private final SvaceHTTPD webServer;
	private final AtomicBoolean isRestart = new AtomicBoolean(false);
	public final boolean singleStartMode;

	private NDListener(Management manager, ILogger logger) throws IOException {
		config = manager.getConfig();
		if (config.DEBUG_MODE.isOn()) CommonStaticScope.setDebugMode(true);
		// connection handler pool; a limit of 0 means unbounded

		int numThreads = config.SERVER_CONNECTIONS_LIMIT.getVal();
		// A fixed pool queues further accepted connections until a thread is free.
		if (numThreads == 0) pool = Executors.newCachedThreadPool();
		else pool = Executors.newFixedThreadPool(numThreads);
		// The manager decides which logger is actually used, possibly based on the one passed in.
		this.logger = manager.getLogger(logger);

		try {
			singleStartMode = manager.isLocal();
			API = new API(manager);
		} catch (SvaceAPIException e) {
			// Only the API error message is kept in the IOException.
			throw new IOException("Cannot start server: " + e.getMessage());
		}
		// The web server exists if either flag is on; the history API is registered only with
		// history access, the user guide always.
		if (config.ALLOW_WEB_HISTORY_ACCESS.isOn() || config.ALLOW_WEB_MONITORING.isOn()) {
			webServer = new SvaceHTTPD(config, manager);
			if (config.ALLOW_WEB_HISTORY_ACCESS.isOn()) {
                WebAPI webAPI = new WebAPI(API, manager.getHTMLDir(), config);
                webServer.registerExtension(webAPI);
                webAPI.initAPI();
            }

			new UserGuideCreator().createAndRegister(webServer);
        } else {
			webServer = null;
		}
		// Lets the API trigger a shutdown or restart of the whole listener.
		API.addShutdownListener(isRestart -> shutdown(isRestart));
	}

	/**
	 * Order matters: the run manager registers its web extension before the web server starts; the
	 * accept thread only starts with start.
	 */
	public static NDListener createAndStart(Management manager, ILogger logger) throws IOException {
		NDListener listener = new NDListener(manager, logger);
		listener.enableSvaceRunManager();
		listener.startWebServer();
		return listener;
	}

	private void startWebServer() throws IOException {
		if (webServer != null) webServer.start();
	}

	private void enableSvaceRunManager() {
		// Repeated calls keep the first run manager.
		if (runmanager != null) return;
		runmanager = SvaceRunManager.create(config, logger);
		// webServer is non-null here, because an enabled ALLOW_WEB_MONITORING always creates it in
		// the constructor. The fake run manager (ALLOW_ANALYSIS off) has no extension to register.
		if (config.ALLOW_WEB_MONITORING.isOn() && runmanager.getHTTPDExtension() != null) webServer.registerExtension(runmanager.getHTTPDExtension());
		Thread runManagerThread = new Thread(runmanager, "Svace analyzer task queue manager");
		runManagerThread.start();
		// The queue thread is interrupted whenever the API shuts down.
		API.addShutdownListener(isRestart -> runManagerThread.interrupt());
	}

	public boolean start() {
		Thread serverThread = new Thread(this, "Svace project directory network interface");
		// Created before the thread starts so run always has a semaphore to release.
		blocker = new Semaphore(0);
		serverThread.start();
		try {
			//wait till server started or failed ->
			blocker.acquire();
		} catch (InterruptedException  e) {
			logger.logError("Interrupted!");
			return false;
		}
		return startedSuccessfully;
	}

	@Override
	public void run() {
		// Pre-incremented below, so server connections are numbered from 1.
		long uniqConnectionID = 0;
		try {
			providerSocket = createSocket();
			startedSuccessfully = true;
			blocker.release();
			System.out.println("Remote analysis server started at port "+config.SERVER_PORT.getVal());
			if (config.ALLOW_WEB_HISTORY_ACCESS.isOn() || config.ALLOW_WEB_MONITORING.isOn()) {
				System.out.println("Web server started at port " + config.WEB_SERVER_PORT.getVal());
				System.out.println("Press Ctrl+C to interrupt the process ");
			}
			// Closing the server socket from shutdown makes accept throw SocketException, and the
			// loop then sees the shut-down pool.
			while (!pool.isShutdown()) {
					try {
						final Socket connection = providerSocket.accept();
						connection.setTcpNoDelay(true);
						pool.execute(new TalkerWrapper(connection, ++uniqConnectionID, this, logger));
					} catch(SocketException e) {
						//no debug needed
					} catch (Exception ex) {
						logger.logError("Error occurred: " + ex.getMessage());
					}
			}
		} catch (Exception exc) {
			logger.logError("Error occurred: " + exc.getMessage());
		} finally {
			// Runs on success and failure alike; the release below unblocks start with
			// startedSuccessfully still false if the socket could not be opened.
			try {
				if (providerSocket != null) providerSocket.close();
			} catch (IOException ignore) {}
			pool.shutdown();
			stopPool(5);
			blocker.release();
			// Set by shutdown(true); exit code 20 reports a requested restart.
			if (isRestart.get()) {
				System.exit(20);
			}
		}

	}

	/**
	 * Waits sec seconds, then cancels running tasks and waits one more second; an interrupt
	 * retries with one second less, so stopPool(5) interrupted once continues as stopPool(4).
	 */
	private void stopPool(int sec) {
		try {
			// On a pool not yet shut down this waits the whole timeout before returning false.
			if (!pool.awaitTermination(sec, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
					logger.logError("ScheduledCalculate pool did not terminate.");
				}
			}
		} catch (InterruptedException ie) {
			// retry with a shorter timeout
			stopPool(sec-1);
		}
	}

    private ServerSocket createSocket() throws IOException {
	    // The backlog argument limits connections waiting to be accepted.
	    return new ServerSocket(config.SERVER_PORT.getVal(), config.WAITING_CONNECTIONS_LIMIT.getVal());
    }

	public void shutdown(boolean isRestart) {
		// Because the pool is not shut down first, this waits three seconds and then forces
		// shutdownNow.
		stopPool(3);
		if (webServer != null) webServer.stop();
		API.stop(isRestart);
		if (isRestart) {
			// Read by the accept thread's finally block to choose System.exit(20).
			this.isRestart.set(true);
			System.out.println("Server is restarting");
			System.out.println("\n\n\n");
		}
		else
			System.out.println("Server is shutting down");
		try {
			// Closing unblocks accept so the accept thread can finish.
			providerSocket.close();
		} catch (IOException e) {
			//closing no debug needed
		}
	}
}

/*
 * Holds the per-connection state of a project-directory network link, either on a listening server
 * or on a connecting client. Setup follows a fixed order: checkInit hands out a version-compare
 * task, then a set-repository task, and returns null once both flags are set. setRepository then
 * tries an anonymous login, and either opens the project session and queues the pending completion
 * packet or asks the peer for credentials, which processAuthData consumes. Once the session
 * exists, analysis submission, result import and annotation loading all work through getSession,
 * and close releases what the context opened.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.File;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.FastAnalysisDirectoryManager;
import ru.lanbetor.svace.projectdir.network.fa.IFastAnalysisProvider;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.AuthRequestPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.TaskCompletionPacket;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.SetRepositoryTask;
import ru.lanbetor.svace.projectdir.network.tasks.VersionCompareTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;

public class ProjectDirectoryContext {

	private final API api;
	/**
	 * Login session from the API, replaced on each authentication attempt and closed before a new
	 * repository is set or after a failed login.
	 */
	private SvaceUserSession apiSession;

	/**
	 * Opened after a successful login or supplied by setLocalRepo; getSession refuses to work
	 * while it is null.
	 */
	private volatile ProjectDirectorySession session = null;
	/**
	 * Built lazily by getAnnotations and then kept for the life of the context.
	 */
	private volatile IFastAnalysisProvider annotations = null;
	
	// protocol states
	boolean versionCompared = false;
	boolean repositorySet = false;

	private final NDTalker talker;
	private final ILogger logger;
	public final NDListener serverContext;
	public final NDConnector clientContext;
	/**
	 * Sent once the project session opens; setRepository stores a completion packet here, so the
	 * peer's task completes only after authentication succeeds.
	 */
	INetworkPacket authSuccessPacket = null;

	/**
	 * When true, close leaves everything open; it comes from the server's single-start mode or
	 * from setLocalRepo.
	 */
	private boolean doNotCloseSession = false;

	public static final String ANONYMOUS_LOGIN = "Anonymous";

	private String userName = ANONYMOUS_LOGIN;

	private final long uniqConnectionId;

	/**
	 * Placeholder text until setRepository stores the identifier the peer asked for; it appears in
	 * log and error messages.
	 */
	private volatile String remoteRepoID = "protocol error";

	/**
	 * At least one endpoint context must be given. A server context supplies its shared API and
	 * single-start mode; otherwise a local API is built over the client's local session, and close
	 * later stops it.
	 */
	public ProjectDirectoryContext(NDTalker talker, NDListener serverContext, NDConnector clientContext,
	                               ILogger logger, long uniqConnectionId, String toolName) {
		ShorthandUtils.require(serverContext != null || clientContext != null);
		this.talker = talker;
		this.logger = logger;
		this.serverContext = serverContext;
		this.clientContext = clientContext;
		if (serverContext != null) {
			this.api = serverContext.API;
			this.doNotCloseSession = serverContext.singleStartMode; 
		} else {
			this.api = API.createLocalAPI(clientContext.localSession);
		}

		this.uniqConnectionId = uniqConnectionId;
	}

	public void setVersionCompared() {
		versionCompared = true;
	}

	public void setRepositorySet() {
		repositorySet = true;
	}

	/**
	 * Returns the next handshake step still needed: version comparison first, then repository
	 * selection using the talker's remote repository. For example, with versionCompared true and
	 * repositorySet false it returns a SetRepositoryTask; null means both steps are done.
	 */
	public NetworkTask checkInit(NetworkTask parent) throws InternalSvaceProjectException {
    	if (!versionCompared) {
    		return new VersionCompareTask(parent);
    	} else if (!repositorySet) { 
    		return new SetRepositoryTask(this.talker.getRemoteRepository(), parent);
    	} else
    		return null;
	}
	
	/**
	 * Stores the project identifier and marks the repository as set before authenticating, after
	 * closing any earlier API session. An anonymous login with an empty password is tried first;
	 * if it or opening the project fails, the partial API session is closed and an
	 * AuthRequestPacket is queued so the peer answers with credentials.
	 */
	public void setRepository(String remoteRepoID, NDTalker context, NetworkTask task, long taskID)
			throws SvaceProjectException {
		this.remoteRepoID = remoteRepoID;
		repositorySet = true;

		if (apiSession != null) {
			try {
				context.pdcontext.serverContext.API.closeSession(apiSession);
				apiSession = null;
			} catch (SvaceAPIException e) {
			}
		}

		// Set before authenticating so that either path, anonymous now or credentials later,
		// replies to this taskID.
		this.authSuccessPacket = new TaskCompletionPacket(taskID);

		try {
			checkAuthenticated(ANONYMOUS_LOGIN, "", false);
			successfullAuth(context);
		} catch (SvaceProjectException e) {
			if (apiSession != null) {
				try {
					api.closeSession(apiSession);
				} catch (SvaceAPIException ce) {
				}
				apiSession = null;
			}
			final String[] salts = new String[]{"", ""};
			context.addNetworkPacket(new AuthRequestPacket(salts[0], salts[1]));
		}
	}
    
	/**
	 * On success the new API session and the login are both stored. Any API failure is rethrown as
	 * SvaceProjectException, and only remote attempts log the rejected login.
	 */
	private boolean checkAuthenticated(String login, String userSalted, boolean remoteTry)
			throws SvaceProjectException {
		try {
			apiSession = api.prepareNewSession("Svace native connection", login, userSalted);
			userName = login;
			return true;
		} catch (SvaceAPIException spe) {
			if (remoteTry) {
				this.logInfo("Failed to authorize with login " + login);
			}
			throw new SvaceProjectException(spe.getMessage(), "", spe);
		}
	}
	
	/**
	 * Handles credentials sent in reply to the AuthRequestPacket; success opens the project and
	 * queues the stored completion packet.
	 */
	public void processAuthData(String login, String pass, NDTalker context) throws SvaceProjectException {
		if (checkAuthenticated(login , pass , true)) {
			successfullAuth(context);
		} else {
			throw new SvaceProjectException("Bad login/password pair!",
					"Try entering correct credentials, or contact your administrator");
		}
	}

	/**
	 * Opens the project for remoteRepoID with the current apiSession, so a login must have
	 * succeeded first. Failure is logged and rethrown with the identifier in the message.
	 */
	private void successfullAuth(NDTalker context) throws SvaceProjectException {
		try {
			session = api.getUnmanagedSession(apiSession, this.remoteRepoID);
		} catch (SvaceAPIException e) {
			this.logInfo("Failed to connect to [" + remoteRepoID + "]: " + e.getMessage());
			throw new SvaceProjectException("Cannot connect to the project with given identifier [" + remoteRepoID + "]: " + e.getMessage(),
					"Check project identifier.");
		}
		logInfo("Connected to [" + remoteRepoID + "] as " + userName);
		context.addNetworkPacket(authSuccessPacket);
	}

	public ProjectDirectorySession getSession() throws SvaceProjectException {
		if (session == null)
			throw new SvaceProjectException("Connection is not fully initialized yet",
					"Possibly, you are not authorized yet?");
		return session;
	}

	/**
	 * Installs a ready session directly, skipping the login path, and sets whether close should
	 * leave it open.
	 */
	public void setLocalRepo(ProjectDirectorySession localRepo, boolean doNotCloseSession) {
		this.session = localRepo;
		this.doNotCloseSession  = doNotCloseSession;
	}

	public boolean isVersionCompared() {
		return versionCompared;
	}

	/**
	 * Only server contexts can run analysis. The pool is flushed, then the task is queued with the
	 * working location, the user@address string and the connection label.
	 */
	public void analyzeTask(SvaceHash taskHash) throws SvaceProjectException {
		if (serverContext == null)
			throw new SvaceProjectException("Sorry, this host does not support remote analysis",
					"Please connect to correct remote analysis server");
		logInfo("Started analyzing task " + taskHash);
		getSession().getPool().flush();
		AnalysisTaskData task = new AnalysisTaskData(taskHash, getLocation(getSession()), getRemoteUserData(), getConnectionData());
		serverContext.runmanager.addTask(task);
	}

	/**
	 * When the project is stored in a ".svace-dir" folder, its parent is used, e.g.
	 * /work/proj/.svace-dir gives /work/proj; other locations are returned as they are.
	 */
	private static File getLocation(ProjectDirectorySession session) {
		File location = session.getLocation();
		if (location.getName().equals(".svace-dir"))
			return location.getParentFile();
		return location;
	}

	/**
	 * Flushes the pool, then imports the results into the branch, recording the remote user name,
	 * and returns the resulting Run.
	 */
	public Run applySVRES(String branch, SvaceHash svresHash, SvaceHash sourceBuildHash, String snapshotName) throws SvaceProjectException {
		logInfo("Began importing analysis results " + svresHash + " into branch #" + branch);
		this.getSession().getPool().flush();
		Run result = this.getSession().getPool().applySVRES(branch, svresHash, sourceBuildHash, new InfoData(this.getRemoteUserName()), null, snapshotName);
		return result;
	}

	/**
	 * Registers status callbacks for a task; like analyzeTask, this works only on a server
	 * context.
	 */
	public void addListener(SvaceHash taskHash, SvaceRunStatusCallbacks rcb) throws SvaceProjectException {
		if (serverContext == null)
			throw new SvaceProjectException("Sorry, this host does not support remote analysis",
					"Please connect to correct remote analysis server");
		serverContext.runmanager.addTaskListener(taskHash, rcb);
	}
	
	public IAuthProvider getAuthProvider() {
		return clientContext.getAuthProvider();
	}

	/**
	 * Project and API sessions are closed one after another, each failure only logged so the next
	 * step still runs. The API is stopped only for client contexts, where the constructor created
	 * it.
	 */
	public void close() {
		if (!this.doNotCloseSession) {
			if (session != null) {
				try {
					session.close();
				} catch (SvaceProjectException e) {
					logger.log(e);
				}
			}

			if (apiSession != null) {
				try {
					this.api.closeSession(apiSession);
				} catch (SvaceAPIException e) {
					logger.log(e);
				}
			}
			if (serverContext == null)
				api.stop(false);
		}
	}

	private String getRemoteUserData() {
		return userName + "@" + talker.getRemoteAddress();
	}

	private String getConnectionData() {
		return createUserConnectionData(uniqConnectionId, talker.getRemoteHost());
	}

	/**
	 * Builds the connection label, e.g. id 7 and host "h" give "[connection 7] from [h] " with a
	 * trailing space.
	 */
	public static String createUserConnectionData(long uniqConnectionId, String host) {
		return "[connection " + uniqConnectionId + "] from [" + host + "] ";
	}
	
	public String getRemoteUserName() {
		return userName;
	}

	private void logInfo(String message) {
		logger.logInfo(message);
	}

	/**
	 * Synchronized so concurrent callers build the provider once. It applies the project's config
	 * file to the global settings, reads USE_SERVER_OUTPUT_DIR as the saved-data id and loads
	 * matching results from the pool; any failure becomes one internal exception without the
	 * cause.
	 */
	public synchronized IFastAnalysisProvider getAnnotations() throws SvaceProjectException {
		if (this.annotations == null) {
			ProjectDirectorySession s = this.getSession();
			try {
				CommonStaticScope.getSettings().applyFile(s.getConfigPath());
				String savedDataId = CommonStaticScope.getSettings().USE_SERVER_OUTPUT_DIR.getVal();
				this.annotations = new FastAnalysisDirectoryManager(s).getProviderResults(s.getPool(), savedDataId);
			} catch (Exception e) {
				throw new InternalSvaceProjectException("Server failed to load analysis annotations.");
			}
		}
		return this.annotations;
	}
}

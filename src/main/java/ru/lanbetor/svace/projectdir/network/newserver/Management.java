package ru.lanbetor.svace.projectdir.network.newserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.log.TimeLoggerWrapper;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.upgrade.SVACE_DIR_VERSION;
import ru.lanbetor.svace.projectdir.network.newserver.upgrade.ServerDirUpgrader;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagement;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagementDB;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBConstants;
import ru.lanbetor.svace.projectdir.util.FileLockManager;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.SvaceLock;

/**
 * Server management class that stores everything needed about server.
 * 
 * 
 * Server directory structure:
 * 
 * serverRoot
 * | -- conf
 * |    | -- svace.conf
 * | -- db
 * |    | -- svace.db
 * | -- dirs
 * |    | -- PROJGROUP1
 * |    |    | -- job1.svlf
 * |    |    | ...
 * |    | -- PROJGROUP2
 * |    | ...
 * | -- logs
 * |    | ...
 * 
 */
public class Management implements IServerManager {
	private final IServerProjectManager projects;
	private final UserManagement users;
	
	/**
	 * Name of subdirectory containing configuration files of the server.
	 */
	private static final String SUBDIR_CONF = "conf";
	
	/**
	 * Name of subdirectory containing embedded DB files of the server.
	 */
	private static final String SUBDIR_DB = "db";
	
	/**
	 * Name of subdirectory containing directories filed by projects.
	 */
	private static final String SUBDIR_PROJS = "dirs";
	
	/**
	 * Name of subdirectory containing server log-files.
	 */
	private static final String SUBDIR_LOGS = "logs";
	
	/**
	 * Name of subdirectory containing directory ready to be provided for requests.
	 */
	private static final String SUBDIR_HTML = "html";
	
	/**
	 * Name of the configuration file in conf subdir.
	 */
	private static final String FILENAME_CONF = "svace.conf";
	
	/**
	 * Name of the file that stores the version information.
	 */
	private static final String FILENAME_VERS = "version";
	
	/**
	 * Latest server directory format and corresponding tools.
	 */
	private static final SVACE_DIR_VERSION SERVER_DIR_VERSION = SVACE_DIR_VERSION.THREE;
	
	private final ServerConfig config;
	private final File svaceDirs;
	private final File logDirs;
	private final File htmlDir;
	
	/**
	 * null if is set remotely
	 */
	private final File defaultDBDir;
	
	/**
	 * true iff session is local
	 */
	private final boolean isLocal;
	
	/**
	 * Logger given when management was created in 'local' mode (i.e.
	 * if createLocal was used, not server init+connect). null in 'normal' case
	 */
	private final ILogger localLoggerOverride;

	/**
	 * Lock on server directory.
	 * 
	 * Session with locked server must be closed.
	 */
	private SvaceLock lock = null;
	
	/**
	 * Special constructor for local case
	 */
	private Management(ProjectDirectorySession localSession, ILogger logger) {
		this.users = UserManagement.createLocal();
		this.config = tryToReadConfigFile(localSession.getLocation(), logger);
		this.logDirs = new File(localSession.getLocation(), SUBDIR_LOGS);
		if (!logDirs.isDirectory())
			logDirs.mkdir(); //just in case
		// Local mode has no project, HTML or DB subdirectories, so these stay null and getHTMLDir
		// returns null.
		this.svaceDirs = null;
		this.htmlDir = null;
		this.defaultDBDir = null;
		this.projects = new SingleLocalProjectManager(localSession);
		this.isLocal = true;
		this.localLoggerOverride = logger;
		// This only reports a missing files provider. Construction continues either way.
		checkFilesProvider();
	}
	
	/**
	 * Try to read config file from local session, or return default
	 * coinfig file
	 * @param serverRoot root of the server
	 * @param logger logger of the server
	 * @return config
	 */
	private static ServerConfig tryToReadConfigFile(File serverRoot, ILogger logger) {
		// A missing or unreadable config falls back to the default config. Read errors are logged,
		// not thrown, so local sessions always get a config.
		Optional<File> configFile = getConfigFile(serverRoot);
		if (configFile.isPresent()) {
			try {
				return ServerConfig.readFromFile(configFile.get());
			} catch (IOException e) {
				logger.logError("Error of reading config file: " + configFile.get());
				logger.log(e);
			}
		}
		return ServerConfig.createDefaultConfig();
	}

	/**
	 * @param svaceToolsHome svace tools directory; must not be null.
	 */
	public Management(File serverRoot, File svaceToolsHome, ILogger logger) throws SvaceAPIException {
		this(serverRoot, svaceToolsHome, false, logger);
	}


	/**
	 * @param svaceToolsHome svace tools directory or null if tools will not be used
	 * @param ignoreNoDistErrors
	 * In some cases, distribute files are not needed for network server to work. In
	 * those cases, svaceToolsHome can be null. And we can ignore errors about
	 * missing distributive files or dir.
	 * @param logger where the server would write stuff
	 */
	public Management(File serverRoot, File svaceToolsHome, boolean ignoreNoDistErrors,
			ILogger logger) throws SvaceAPIException {
		this(serverRoot, svaceToolsHome, ignoreNoDistErrors, logger, false);
	}
	
	/**
	 * Creates a connect session to the server root directory.
	 * Initializes subdirectories as it goes.
	 *
	 * @param serverRoot server directory
	 * @param svaceToolsHome
	 * @param ignoreNoDistErrors
	 * If true, svaceToolsHome may be null.
	 * @param logger
	 * @param performUpgrade
	 * If directory was issued by the older version of tools,
	 * whether to perform upgrade to current version.
	 */
	public Management(File serverRoot, File svaceToolsHome,
			boolean ignoreNoDistErrors, ILogger logger,
			boolean performUpgrade) throws SvaceAPIException {
		// Normal mode never keeps a logger override, so getLogger writes to a log file instead.
		this.isLocal = false;
		this.localLoggerOverride = null;
		checkFilesProvider();
		// A null tools home is rejected before anything on disk is checked or locked, unless
		// ignoreNoDistErrors allows it.
		if (svaceToolsHome == null && !ignoreNoDistErrors) {
			throw new SvaceAPIException("no svace distributive is set!");
		}
		try {
			/*
			 * Initialize directories
			 */
			if (!serverRoot.isDirectory()) {
				throw new RuntimeException("no such directory!");
			}
			/*
			 * Simple lock for server dir.
			 */
			lockServerDir(serverRoot);
			// The version is read only after the lock is held, so no other process can change or
			// upgrade the directory between the check and the upgrade.
			String versionString = readVersion(serverRoot);
			SVACE_DIR_VERSION dirVersion = null;
			// The first line must equal a known version string exactly. An empty file gives null,
			// matches nothing and ends in the unknown-version error.
			for (SVACE_DIR_VERSION version : SVACE_DIR_VERSION.values()) {
				if (version.getVersionFileString().equals(versionString)) {
					dirVersion = version;
					break;
				}
			}
			/*
			 * If directory is not of the needed version, upgrade it
			 */
			if (dirVersion == null) {
				throw new SvaceAPIException(
						"Given server directory is of unknown unsupported version ["
								+ versionString
								+ "]. We can neither connect to it nor upgrade it.");
			} else if (!dirVersion.equals(SERVER_DIR_VERSION)) {
				// A known but different version is refused unless upgrade was requested. The
				// mismatched layout is never opened.
				if (!performUpgrade) {
					throw new SvaceAPIException(
							"Cannot connect to given server directory since its version is too old (or too new). Please run an updater on it. (Something like 'svace server admin upgrade'). And do your backups.");
				}
				upgrade(serverRoot, dirVersion, logger);
			} else if (performUpgrade) {
				logger.logInfo("No update was required; already at newest version.");
			}
			// The config is looked up only after any upgrade has run, so it is read from the
			// upgraded directory.
			Optional<File> configFile = getConfigFile(serverRoot);
			if (configFile.isEmpty()) {
				throw new RuntimeException("no server config found in directory!");
			}
			this.config = ServerConfig.fromFile(configFile.get(), ignoreNoDistErrors, svaceToolsHome);
			this.defaultDBDir = new File(serverRoot, SUBDIR_DB);
			this.svaceDirs = new File(serverRoot, SUBDIR_PROJS);
			this.logDirs = new File(serverRoot, SUBDIR_LOGS);
			this.htmlDir = new File(serverRoot, SUBDIR_HTML);
			IO.dispatchDirectory(defaultDBDir);
			IO.dispatchDirectory(svaceDirs);
			IO.dispatchDirectory(logDirs);
			IO.dispatchDirectory(htmlDir);
			// doInit is false here: this only connects, and the tables must already exist from
			// setUp.
			ManagersConnectionData data = Management.setUpDB(defaultDBDir, config, false);
			this.users = new UserManagement(data.userManagementConnectionString);
			this.projects = new ProjectManager(data.projectManagementConnection,
					svaceDirs, svaceToolsHome, logger, users);
		} catch (SvaceAPIException e) {
			// SvaceAPIException passes through unchanged. Any other failure, including the
			// RuntimeExceptions above and a missing version file, is rewrapped with the directory
			// path. Either way the lock is released, so the directory can be opened again (upgrade).
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new SvaceAPIException("Cannot connect to server directory at ["
							+ serverRoot + "]: " + e.getMessage());
		}
	}
	
	/**
	 * Get config file from conf subdirectory, if any.
	 * @param serverRoot folder to read from
	 * @return config file or empty optional
	 */
	private static Optional<File> getConfigFile(File serverRoot) {
		// Only a regular file named svace.conf inside an existing conf directory counts. Anything
		// else yields empty.
		File configDir = new File(serverRoot, Management.SUBDIR_CONF);
		if (configDir.exists()) {
			File configFile = new File(configDir, Management.FILENAME_CONF);
			if (configFile.isFile()) {
				return Optional.of(configFile);
			}
		}
		return Optional.empty();
	}
	
	/**
	 * Get version string from the server-dir.
	 * @param serverRoot	server-dir
	 * @return	version string
	 * @throws IOException
	 * Whenever cannot get a version
	 */
	private static String readVersion(File serverRoot) throws IOException {
		// Only the first line is read, so trailing content in the file is ignored.
		File versionsFile = new File(serverRoot, FILENAME_VERS);
		if (versionsFile.exists() == false)
			throw new FileNotFoundException("Couldn't find file '" + versionsFile + "'. Did you run command 'svace server init'?");
		try (BufferedReader versionReader = new BufferedReader(new FileReader(versionsFile, StandardCharsets.US_ASCII))) {
			return versionReader.readLine();
		}
	}
	
	/**
	 * Reports a critical error if the current tool has not configured a files provider.
	 */
	private void checkFilesProvider() {
		if (CommonSvLogUtils.getFilesProvider() == null) {
			SvLog.criticalError.println("Current svace tool did not configured files provider!");
		}
	}

	/**
	 * Make sure that during constructor initialization by some process
	 * the server-dir is not used by anyone else.
	 * 
	 * @param serverRoot	server-dir
	 * @throws SvaceAPIException
	 * If timeout expired at this.
	 */
	private void lockServerDir(File serverRoot) throws SvaceAPIException {
		// Up to 4 attempts with a 1-second sleep after each failure. A lock held throughout costs
		// about 4 seconds before LockedServerDirException. The lock obtained here stays in the
		// field until close().
		File lockFile = new File(serverRoot, "server.lock");
		int tries = 4;
		boolean isFirstTry = true;
		while (tries-- > 0) {
			lock = FileLockManager.INSTANCE.tryObtainLock(lockFile, false, false);
			if (lock != null)
				break;
			if (isFirstTry) {
				isFirstTry = false;
				System.out.println("Server directory looks locked by another process (svace server or svace CLI).");
				System.out.print("Waiting a little bit if it will unlock eventually...");
			}
			else {
				System.out.print(".");
			}
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
		}
		if (lock == null) {
			System.out.println("Timed out.");
			throw new LockedServerDirException("Current svace server directory is used by another process.");
		}
		else if (!isFirstTry) {
			System.out.println("Succeed.");
		}
	}
	
	/**
	 * Upgrade server directory given in arguments.
	 * @param serverRoot	server directory
	 * @param fromVersion	known directory version
	 * @param logger		messanger to user
	 * @throws SvaceAPIException
	 */
	private void upgrade(File serverRoot, SVACE_DIR_VERSION fromVersion, ILogger logger)
			throws SvaceAPIException {
		// Upgrades go one step at a time, following each upgrader's target version. The version
		// file is rewritten after every step, so a directory two steps behind gets two upgrader
		// runs and two writes. A failure leaves the file at the last completed step.
		File versionFile = new File(serverRoot, FILENAME_VERS);
		// update loop
		while (!fromVersion.equals(SERVER_DIR_VERSION)) {
			ServerDirUpgrader upgrader = fromVersion.getUpgrader();
			// The loop ends only at SERVER_DIR_VERSION. A version with no upgrader cannot reach
			// it, so it fails here instead of looping.
			if (upgrader == null) {
				throw new SvaceAPIException("We have no upgrader from version ["
						+ fromVersion.toString() + "] into anything. And we can't use that version.");
			}
			logger.logInfo("Trying to perform upgrade of server directory [" + serverRoot
					+ "] from version [" + fromVersion.toString() + "] to version ["
					+ upgrader.to() + "]");
			upgrader.doWork(serverRoot, logger);
			// This must advance before storing, so the file records the version just reached
			// rather than the old one.
			fromVersion = upgrader.to();
			// version file update
			try {
				storeVersionInformation(serverRoot, fromVersion);
			} catch (IOException e) {
				e.printStackTrace();
				throw new SvaceAPIException(
						"Failed to store version information in server directory for the following reason: " + e.getMessage()
								+ ". This means your server directory currently in new version format, but it's incorrectly signed with the old version."
								+ " It's a good idea to take file [" + versionFile + "] and modify version in that file into this one: "
								+ fromVersion.getVersionFileString());
			}
		}
	}
	
	/**
	 * Static method to initialize local folder as a server directory with no custom config (if {@link
	 * #setUp(File, File)} is too long for you).
	 * @param root svace server folder
	 * @throws SvaceAPIException if anything went wrong
	 */
	public static void setUp(File root) throws SvaceAPIException {
		setUp(root, null);
	}
	
	/**
	 * Static method to initialize local folder as a server directory.
	 * @param root svace server folder
	 * @param configFile optional custom config file
	 * @throws SvaceAPIException if anything went wrong
	 */
	public static void setUp(File root, File configFile) throws SvaceAPIException {
		// Root must exist and be empty. If listFiles returns null, this falls to the "not empty"
		// branch.
		if (!root.isDirectory()) {
			throw new SvaceAPIException(
					"Svace server directory must be initialized in an existing empty directory. Given directory ["
							+ root + "] does not exist.");
		} else if (root.listFiles() != null && root.listFiles().length == 0) {
			try {
				SvLog.minor.println("Initializing config...");
				File confDir = new File(root, SUBDIR_CONF);
				// Root was empty, so mkdirs returning false means creation failed, not that the
				// directory already existed.
				if (!confDir.mkdirs()) {
					throw new IOException(confDir.toString());
				}
				ServerConfig config = ServerConfig.createDefaultConfig();
				if (configFile != null) {
					config.applyFile(configFile);
				}
				config.savePatch(new File(confDir, FILENAME_CONF));
				SvLog.minor.println("Initializing default DB...");
				File dbDir = new File(root, SUBDIR_DB);
				if (!dbDir.mkdirs()) {
					throw new IOException(dbDir.toString());
				} else {
					// Tables are created here (doInit true), so later constructors can connect
					// with doInit false.
					try (Connection dbConn = Management.setUpDB(dbDir, config, true).projectManagementConnection) {
						// The connection is only needed for initialization.
					} catch (SQLException e) {
						throw new IOException(e);
					}
				}
				SvLog.minor.println("Creating default directory for projects...");
				File projectsDir = new File(root, SUBDIR_PROJS);
				if (!projectsDir.mkdirs()) {
					throw new IOException(projectsDir.toString());
				}
				File svaceDirsNote = new File(projectsDir, "reamde.txt");
				try (FileWriter note = new FileWriter(svaceDirsNote)) {
					note.write("Note: names of these directories may not correlate with names of project groups registered on server.");
				}
				SvLog.minor.println("Creating directory for logs...");
				File logsDir = new File(root, SUBDIR_LOGS);
				if (!logsDir.mkdirs()) {
					throw new IOException(logsDir.toString());
				}
				// The version file is written last. A directory whose initialization stopped
				// partway has no version file, and the constructor refuses it as uninitialized.
				storeVersionInformation(root, SERVER_DIR_VERSION);
			} catch (IOException e) {
				SvLog.minor.println(e.toString());
				// Only the failing path reaches the minor log. The exception carries a generic
				// message.
				throw new SvaceAPIException("Failed to create subfile hierarchy. Check permissions.");
			}
		} else {
			throw new SvaceAPIException(
					"Svace server directory must be initialized in an existing empty directory. Given directory ["
							+ root + "] is not empty.");
		}
	}

	/**
	 * Create (or replace) and fill file with version of server-dir.
	 * @param root	server-dir
	 * @param dversion	version to store
	 * @throws IOException
	 * Whenever cannot access file.
	 */
	private static void storeVersionInformation(File root, SVACE_DIR_VERSION dversion) throws IOException {
		// Any existing version file is truncated and overwritten. No newline is written, which
		// readLine still accepts.
		SvLog.minor.println("Storing verion information...");
		File version = new File(root, Management.FILENAME_VERS);
		if (!version.exists()) {
			if (!version.createNewFile()) {
				throw new IOException(
						"Failed to create file with version information: "
								+ version);
			}
		}
		try (FileWriter out = new FileWriter(version, StandardCharsets.US_ASCII)) {
			out.write(dversion.getVersionFileString());
		}
	}
	
	@Override
	public IServerProjectManager getProjects() {
		return projects;
	}
	
	@Override
	public IServerUserManager getUsers() {
		return users;
	}
	
	/**
	 * @param defaultDBDir
	 * @param config
	 * @param doInit
	 * If true, the method will also create necessary tables in the DB in addition
	 * to connecting to it
	 * @return
	 * @throws SvaceAPIException
	 * @throws IOException
	 */
	public static ManagersConnectionData setUpDB(File defaultDBDir, ServerConfig config, boolean doInit)
			throws SvaceAPIException, IOException {
		/**
		 * parameters related to DB
		 */
		String projectsJDBCString, userManagementConnectionString, driverClass;
		// The default setting uses two SQLite files under db: svace.db for projects and users.db
		// for users. A custom connection string serves both, with the configured driver.
		if (config.SERVER_DB_CONNECTION.isDefault()) {
			File builtinProjectsDB = new File(defaultDBDir, "svace.db"), builtinUsersDB = new File(
					defaultDBDir, "users.db");
			projectsJDBCString = "jdbc:sqlite:" + builtinProjectsDB.getAbsolutePath();
			userManagementConnectionString = "jdbc:sqlite:" + builtinUsersDB.getAbsolutePath();
			driverClass = "org.sqlite.JDBC";
		} else {
			userManagementConnectionString = projectsJDBCString = config.SERVER_DB_CONNECTION
					.getVal();
			driverClass = config.SERVER_DB_DRIVER.getVal();
		}
		/**
		 * If DB lib is configured, but ins't on CLASSPATH, report user
		 */
		try {
			// Loading the class registers the driver with DriverManager before a connection is
			// requested.
			Class.forName(driverClass);
		} catch (ClassNotFoundException CNFE) {
			throw new SvaceAPIException("configured DB driver class [" + driverClass
					+ "] is not found in CLASSPATH.");
		}
		Connection conn;
		try {
			conn = DriverManager.getConnection(projectsJDBCString);
			// Auto-commit is off, so every write through this connection needs an explicit commit,
			// as the unicode check below does.
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			SvLog.minor.println(e.toString());
			throw new SvaceAPIException("Failed to connect to DB");
		}
		if (doInit) {
			try {
				try (Statement s = conn.createStatement();) {
					DBConstants.unicodeCheck("svaceunicode", s);
				}
				conn.commit();
			} catch (SQLException e) {
				try {
					conn.close();
				} catch (SQLException closeError) {
					e.addSuppressed(closeError);
				}
				throw new SvaceAPIException("Failed to init database: "
						+ e.getMessage());
			}
			// Project tables are created on the same connection. The users DB is initialized
			// separately from its connection string.
			ProjectManagerDB.doInit(conn);
			UserManagementDB.init(userManagementConnectionString);
		}
		// The open project connection is handed to the caller along with the users connection
		// string.
		return new ManagersConnectionData(conn, userManagementConnectionString);
	}

	/**
	 * Creates a log stream for logging management work to.
	 * @param suffix - what will be at end of name
	 */
	public PrintStream getLogStream(String suffix) throws FileNotFoundException {
		// The name is '.' + suffix + ".log", e.g. suffix "upgrade" gives ".upgrade.log".
		return CommonSvLogUtils.getLogStream('.' + suffix + ".log");
	}

	/**
	 * Construct new logger for this management from given logger
	 * @param wrapped	original logger
	 * @return	new logger which combine logging into file and output to the wrapped.
	 */
	public ILogger getLogger(ILogger wrapped) {
		ILogger myLogger;
		// A local-mode logger replaces the file logger. No log file is opened in that case.
		if (this.localLoggerOverride != null) {
			myLogger = this.localLoggerOverride;
		} else {
			PrintStream output;
			try {
				output = getLogStream(null);
			} catch (FileNotFoundException e) {
				if (wrapped != null) {
					wrapped.logError("Failed to open log file :(");
				}
				// If the log file cannot be opened, the wrapped logger is returned unchanged,
				// which may be null.
				return wrapped;
			}
			myLogger = new PrintStreamLogger(output);
		}
		if (wrapped == null) {
			// in this case, it's expected for us to perform time wrapping ourselves
			return new TimeLoggerWrapper(myLogger);
		}else{
			// Each message gets a timestamp prefix once, and the same text goes to both the
			// wrapped logger and this management's logger.
			return new ILogger() {
				DateFormat converter = DateFormat.getDateTimeInstance();

				@Override
				public void log(String message, MessageType type) {
					message = converter.format(new Date()) + message;
					wrapped.log(message, type);
					myLogger.log(message, type);
				}
			};
		}
	}

	public ServerConfig getConfig() {
		return this.config;
	}

	/**
	 * @return html directory of the server, or null for management created for a local session
	 */
	public File getHTMLDir() {
		return this.htmlDir;
	}

	/**
	 * Release the lock if it exists.
	 */
	@Override
	public synchronized void close() {
		// Only the directory lock is released. Local-mode instances never take one, so this does
		// nothing for them.
		if (lock != null) {
			lock.release();
		}
	}

	/**
	 * Local mode takes no lock and skips the version check and upgrade entirely.
	 */
	public static Management createLocal(ProjectDirectorySession localSession, ILogger logger) {
		return new Management(localSession, logger);
	}

	public boolean isLocal() {
		return this.isLocal;
	}
}

/*
 * Opens a Svace project directory and holds it until close. The constructor resolves the canonical
 * root, derives the results, data and storage paths through ProjectSubDirBuilder, and opens a
 * ProjectDirectoryPool in the "shared" subdirectory. It then takes file locks on the root and on
 * the storage directory. A shared session takes a shared root lock, and a not-shared session takes
 * an exclusive one, which isWriter reports. close releases the pool and both locks only once, and
 * getPool refuses to work after that. The static initProjectDirectory creates a new project
 * directory without opening a session.
 */
package ru.lanbetor.svace.projectdir;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.util.Executor;
import ru.lanbetor.svace.projectdir.util.FileLockManager;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.SvaceLock;

public class ProjectDirectorySession implements AutoCloseable {
	public final ILogger logger;
	private final File tempDir = null;
	private final File sharedDir;
	private final File resultsPath;
	private final File analyzeDataPath;
	private final File analyzeStoragePath;

	private final SvaceProjectDir target;
	private final File rootDirectory;
	private final ProjectDirectoryPool pool;
	private final SvaceLock lock;
	private final SvaceLock analyzeStorageLock;
	/**
	 * Set to false only at the end of close. It makes repeated close calls no-ops and makes
	 * getPool throw.
	 */
	private boolean opened = true;

	private static final String NETWORK_POOL_SUBDIR = "shared";
	private static final String LOCK_FILE = ".lock";

	/**
	 * When set, this overrides the name of the target directory in getProjectName.
	 */
	private String projectName = null;

	public static ProjectDirectorySession createShared(String approxPath, ILogger logger) throws SvaceProjectException {
		final SvaceProjectDir target = fromApproxPathAndCheckWithException(approxPath);
		return createShared(target, logger);
	}

	public static ProjectDirectorySession createShared(SvaceProjectDir target,
			ProjectSubDirBuilder subDirBuilder, ILogger logger) throws SvaceProjectException {
		return new ProjectDirectorySession(target, logger, true, subDirBuilder);
	}

	public static ProjectDirectorySession createShared(SvaceProjectDir target, ILogger logger) throws SvaceProjectException {
		return createShared(target, new ProjectSubDirBuilder(), logger);
	}

	public static ProjectDirectorySession createNotShared(String approxPath, ILogger logger) throws SvaceProjectException {
		final SvaceProjectDir target = fromApproxPathAndCheckWithException(approxPath);
		return new ProjectDirectorySession(target, logger, false, new ProjectSubDirBuilder());
	}

	private static SvaceProjectDir fromApproxPathAndCheckWithException(String approxPath)
			throws SvaceProjectException {
		final File rootDirectory = new File(approxPath);
		final SvaceProjectDir target = SvaceProjectDir.fromApproxPathAndCheck(rootDirectory);
		// A null result means no project directory was found. It is turned into an exception that
		// carries a hint for the user.
		if (target == null) {
			throw new SvaceProjectException("No Svace directory at given path '" + approxPath + "'",
					"Try using 'svace init --bare' (or press the appropriate button in Eclipse project properties)");
		} else
			return target;
	}

	private ProjectDirectorySession(SvaceProjectDir target, ILogger logger, boolean shared,
			ProjectSubDirBuilder subDirBuilder) throws SvaceProjectException {
		this.target = target;
		// A null logger is replaced here, and the same logger is handed to the pool.
		this.logger = logger == null ? new SysErrLogger() : logger;
		rootDirectory = getFullPath(target.getPath());

		resultsPath = subDirBuilder.createAnalyzeResDir(rootDirectory);
		analyzeDataPath = subDirBuilder.createAnalyzeDataDir(rootDirectory);
		analyzeStoragePath = subDirBuilder.createAnalyzeStorageDir(rootDirectory);

		sharedDir = new File(rootDirectory, NETWORK_POOL_SUBDIR);

		// The pool lives in sharedDir and the storage lock file lives in analyzeStoragePath, so
		// both directories are handled before the pool and the locks are opened.
		IO.dispatchDirectory(sharedDir);
		IO.dispatchDirectory(analyzeStoragePath);
		pool = new ProjectDirectoryPool(sharedDir.getPath(), false, !shared, this.logger);
		lock = createFileLock(rootDirectory, shared);
		// the storage lock is exclusive only when a custom storage directory was set
		boolean sharedAnalyzeStoragePath = !subDirBuilder.isAnalyzeStorageChanged();
		analyzeStorageLock = createFileLock(analyzeStoragePath, sharedAnalyzeStoragePath);
	}

	private static SvaceLock createFileLock(File folder, boolean shared) {
		// Each lock is a ".lock" file inside the given folder.
		return FileLockManager.INSTANCE.obtainLock(new File(folder, LOCK_FILE), shared, 10);
	}

	/**
	 * Falls back to the absolute path when canonical resolution fails with an IOException.
	 */
	private static File getFullPath(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	public String getProjectName() {
		if (projectName != null) {
			return projectName;
		} else {
			return this.target.getName();
		}
	}

	@Override
	public void close() throws SvaceProjectException {
		close(null);
	}

	/**
	 * An error from pool.close is held back until both locks are released and the session is
	 * marked closed. A failing pool therefore still frees the locks before the exception is
	 * rethrown.
	 */
	public synchronized void close(Set<String> importantFiles) throws SvaceProjectException {
		if (!isActive())
			return;

		SvaceProjectException error = null;
		try {
			pool.close();
		} catch (SvaceProjectException e) {
			error = e;
		}
		// A null set is treated as empty, so every file under the directory is deleted.
		if (importantFiles == null)
			importantFiles = new TreeSet<String>();
		removeDir(tempDir, importantFiles);
		lock.release();
		analyzeStorageLock.release();
		opened = false;
		if (error != null)
			throw error;
	}

	public File getBCDir() {
		return new File(rootDirectory, "bitcode");
	}

	/**
	 * Deletes depth-first so that directories are emptied before they are deleted. Paths listed in
	 * reportFiles, compared by File.toString, are kept. A kept child leaves its parent non-empty,
	 * so File.delete on that parent returns false without deleting it.
	 */
	private void removeDir(File input, Set<String> reportFiles) {
		if (input == null) {
			return;
		}
		if (input.isDirectory()) {
			for (File f : input.listFiles()) {
				removeDir(f, reportFiles);
			}
		}
		if (!reportFiles.contains(input.toString())) {
			input.delete();
		}
	}

	public File getLocation() {
		return rootDirectory;
	}

	public File getResultsPath() {
		return resultsPath;
	}

	public File getAnalyzeDataPath() {
		return analyzeDataPath;
	}

	public File getAnalyzeStoragePath() {
		return analyzeStoragePath;
	}

	public static void initProjectDirectory(String svaceExecutable, File newDir, ILogger logger)
			throws SvaceProjectException {
		if (logger == null) {
			logger = new SysErrLogger();
		}
		// An existing file at the path is rejected. A missing directory is created together with
		// any missing parents.
		if (newDir.isFile()) {
			throw new SvaceProjectException(
					"Specified Svace Project Directory location is a file",
					"Please delete that file and try again");
		} else if (!newDir.isDirectory() && !newDir.mkdirs()) {
			throw new IOWrapperException(newDir, new IOException("Can't init project directory"));
		}

		try {
			// Runs the executable's "init --bare" inside newDir, then opens and immediately closes
			// a pool in the shared subdirectory. An IOException from either step becomes a
			// SvaceProjectException.
			Executor.execute(new String[] {svaceExecutable, "init", "--bare"}, newDir);
			File shared = new File(newDir, NETWORK_POOL_SUBDIR);
			new ProjectDirectoryPool(shared.getPath(), true, true, logger).close();
			logger.logInfo("Project directory initialized @" + newDir);
		} catch (IOException e){
			throw new SvaceProjectException(e.getMessage(), "I don't know what to do with this");
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the locks of a session that was dropped without being closed. close returns at
		// once if the session is already closed.
		close();
	}

	public boolean isWriter() {
		// True when the root lock is exclusive, which is the case for not-shared sessions.
		return !lock.isShared;
	}

	public boolean isActive() {
		return opened;
	}

	/**
	 * @return pool associated with this project directory session
	 * @throws SvaceProjectException if the session is already closed
	 */
	public ProjectDirectoryPool getPool() throws SvaceProjectException {
		if (isActive()) {
			return pool;
		} else {
			throw new SvaceProjectException(
					"This session is enactive",
					"Initiate another session");
		}
	}

	public File getWarningConfigPath() {
		return target.getWarningConfigPath();
	}

	public File getConfigPath() {
		return target.getConfigPath();
	}

	public void setProjectName(String name) {
		projectName = name;
	}

	public InfoData generateMetaData() throws InternalSvaceProjectException {
		// The metadata records the operating-system user taken from the user.name system property.
		InfoData infodata = new InfoData(System.getProperty("user.name"));
		return infodata;
	}

	@Override
	public String toString() {
		return rootDirectory.toString();
	}
}

package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.FileLockManager;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.SvaceLock;

/**
 * Base class for file system based object pool. Guards the pool directory with read and
 * write lock files and remembers the constructor trace to report leaked pools.
 */
public abstract class FileSystemPool extends IObjectPool
{
	private static final String READ_LOCK_FILE_NAME = "read.lock";
	private static final String WRITE_LOCK_FILE_NAME = "write.lock";

	private final boolean isWriter;

	/**
	 * Stack trace captured in the constructor, printed when the pool is leaked.
	 */
	private volatile String createTrace = "";

	private final SvaceLock poolReadLockObject;
	private volatile File poolReadLockFile;

	private final SvaceLock poolWriteLockObject;
	private volatile File poolWriteLockFile;

	/**
	 * These fields have no initializer, so values assigned while the super constructor runs
	 * survive it; adding an initializer would reset them once super returns.
	 */
	protected volatile File root;

	public FileSystemPool(String initData, boolean doCreateNewPool, boolean isWriter, ILogger logger)
			throws SvaceProjectException
	{
		super(initData, doCreateNewPool, logger);

		this.isWriter = isWriter;

		if (isWriter)
		{
			// Requires poolWriteLockFile to be set already by takeLockFiles; it has no other
			// assignment. This call blocks, retrying every second, until the write lock is held.
			poolWriteLockObject = obtainLock(poolWriteLockFile, true);
			int lockIteration = 0;
			SvaceLock readLock = null;
			while (readLock == null)
			{
				readLock = FileLockManager.INSTANCE.tryObtainLock(poolReadLockFile, false);
				if (readLock == null)
				{
					// lockIteration is checked before it is incremented, so the exception comes on
					// the 31st failed attempt, after about 30 seconds of one-second sleeps.
					if (lockIteration >= 30)
					{ // 30 seconds total
						poolWriteLockObject.release();
						throw new SvaceProjectException("Cannot obtain absolute access to given directory.",
								"Close all processes accessing this resource (eclipse "
										+ "plugin; svace instances; svace server; admin consoles; " + "etc) and try again.");
					}
				}
				// This sleep also runs once after the lock is obtained. An interrupt stops waiting
				// and keeps the thread's interrupt status.
				try
				{
					++lockIteration;
					Thread.yield();
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					if (readLock == null)
					{
						poolWriteLockObject.release();
						throw new SvaceProjectException("Interrupted while waiting for access to given directory.",
								"Try again.");
					}
				}
			}
			poolReadLockObject = readLock;
		} else
		{
			// An existing write lock file means a writer holds the pool or did not remove the file
			// on close. Readers refuse in both cases.
			if (poolWriteLockFile.exists())
			{
				throw new InternalSvaceProjectException(
						"Working subfolder [" + initData
								+ "] looks like locked by garbage collector.",
						"If you are sure no garbage collector is running, try cleanup svace project directory. "
								+ "(lock file is named "
								+ WRITE_LOCK_FILE_NAME
								+ ")");
			}
			poolWriteLockObject = null;
			// A null result means the read lock is held, and the message treats that as the
			// garbage collector running.
			poolReadLockObject = FileLockManager.INSTANCE.tryObtainLock(poolReadLockFile, true);
			if (poolReadLockObject == null)
			{
				throw new InternalSvaceProjectException(
						"Working subfolder [" + initData + "] is locked by garbage collector.",
						"Please wait until GC stops.");
			}
		}
		saveConstructorStackTrace();
		this.initialized = true;
	}

	private void saveConstructorStackTrace()
	{
		StackTraceElement[] data = Thread.currentThread().getStackTrace();
		StringBuilder collector = new StringBuilder();
		// Starts at index 2 to skip the getStackTrace and saveConstructorStackTrace frames.
		// Math.max keeps indexes 2 to 4 checking data[1], which is this package's own frame. From
		// index 5 on, the check looks three frames back, so up to three callers outside the
		// package are kept.
		for (int i = 2; i < data.length; ++i)
		{
			collector.append(data[i]);
			collector.append('\n');
			/*
			 * Stop once the frame three levels up lies outside the projectdir package.
			 */
			if (!data[Math.max(1, i - 3)].getClassName().startsWith("ru.lanbetor.svace.projectdir"))
			{
				break;
			}
		}
		this.createTrace = collector.toString();
	}

	/**
	 * Initializes Pool systems and prepares to handle connection.
	 * 
	 * @param connectionParameters path of the pool root directory
	 * @param doCreate whether a new pool is to be created
	 * @throws SvaceProjectException Implementation-specific exception capable of 
	 * describing problems with the pool directory
	 */
	@Override
	protected void initPoolConnection(String connectionParameters, boolean doCreate) throws SvaceProjectException
	{
		root = new File(connectionParameters);
		takeFilePaths();
		takeLockFiles();
		// A non-empty directory is validated in non-strict mode. A missing or empty one is set up
		// as a new pool.
		File[] rootFiles = root.listFiles();
		if ((root.isDirectory()) && (rootFiles == null))
		{
			throw new IOWrapperException(root, new IOException("Cannot list directory contents"));
		}
		if ((root.isDirectory()) && (rootFiles.length > 0))
		{
			this.validateDirectory(root, false);
		} else
		{
			IO.dispatchDirectory(root);

			try
			{
				this.initNewDirectory();
			} catch (SvaceProjectException SE)
			{
				// Rethrown unchanged so it is not wrapped again by the clause below.
				throw SE;
			} catch (Exception IOE)
			{
				throw new IOWrapperException(root, IOE.getMessage(), IOE);
			}
		}

		if (!this.poolReadLockFile.isFile())
		{
			try
			{
				this.poolReadLockFile.createNewFile();
			} catch (IOException e)
			{
				throw new SvaceProjectException("Cannot fully initilize Svace subrepository at [" + this.root
						+ "]: Cannot create lock file [" + READ_LOCK_FILE_NAME + "].",
						"Please check file and directory permissions.");
			}
		}
		// A directory at the write lock path is removed so that path can be used as a lock file.
		if (this.poolWriteLockFile.isDirectory())
		{
			IO.deleteDirectoryRecursive(this.poolWriteLockFile, true);
		}
	}

	/**
	 * Called by initPoolConnection after root is available
	 */
	protected abstract void takeFilePaths();

	/**
	 * Called by initPoolConnection after {@link #takeFilePaths()} is called
	 * 
	 * @throws InternalSvaceProjectException
	 */
	protected void takeLockFiles() throws InternalSvaceProjectException
	{
		this.poolReadLockFile = new File(this.root, READ_LOCK_FILE_NAME);
		this.poolWriteLockFile = new File(this.root, WRITE_LOCK_FILE_NAME);
	}

	/**
	 * Directory init function. Called by {@link #initPoolConnection(String, boolean)}
	 * when the root directory is missing or empty
	 * 
	 * @throws SvaceProjectException
	 */
	protected abstract void initNewDirectory() throws SvaceProjectException;

	/**
	 * Check that the directory is valid Svace repository.
	 * 
	 * @param directory pool root directory
	 * @param strict Strict mode
	 * @throws SvaceProjectException
	 */
	abstract void validateDirectory(File directory, boolean strict) throws SvaceProjectException;

	/**
	 * Properly close connection to the resource. Flushes the pool, releases the locks and,
	 * for a writer, deletes the write lock file.
	 * 
	 * @throws SvaceProjectException specified implementation of possible problem with closing
	 * communication channels
	 */
	@Override
	public synchronized void close() throws SvaceProjectException
	{
		if (!initialized)
		{
			return;
		}

		// Cleared first, so a second close, or finalize after close, returns immediately.
		initialized = false;

		// Flushes while the locks are still held.
		try
		{
			flush();
		} finally
		{
			if (this.poolReadLockObject != null)
			{
				this.poolReadLockObject.release();
			}
			if (this.poolWriteLockObject != null)
			{
				this.poolWriteLockObject.release();
			}
		}
		if (this.isWriter)
		{
			// Readers refuse to open while this file exists. If deletion fails, the locks are
			// already released before the exception.
			if (!this.poolWriteLockFile.delete())
			{
				throw new IOWrapperException(this.poolWriteLockFile, new IOException("Can't delete poolWriteLockFile"));
			}
		}
	}

	/**
	 * Tries to close pool connection and prints an error message which basically means you
	 * forgot to manually close
	 * ({@link #close()}) the pool.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (!initialized)
		{
			return;
		}
		System.err.println();
		System.err.println("***************************************************");
		System.err.println("* (WW) Resource leaked, please report to developers");
		System.err.println("*      Constructor trace:");
		System.err.println(createTrace);
		System.err.println("\n");
		close();
	}

	protected void assertReader() throws InternalSvaceProjectException
	{
		if (!initialized)
		{
			throw new InternalSvaceProjectException("Pool is accessed while not initialized");
		}
		if (this.isWriter)
		{
			throw new InternalSvaceProjectException("File Pool writer thread tried to do reader's work.");
		}
	}

	protected void assertWriter() throws InternalSvaceProjectException
	{
		if (!initialized)
		{
			throw new InternalSvaceProjectException("Pool is accessed while not initialized");
		}
		if (!this.isWriter)
		{
			throw new InternalSvaceProjectException("File Pool reader thread tried to do writer's work.");
		}
	}

	/**
	 * Obtains a lock on the given file. Deletes it on exit if deleteOnExit was set to
	 * true.
	 * 
	 * @param deleteOnExit pass in true to setup a handler for lock file cleanup on exit.
	 * @param file lock file
	 * @return Lock Object (must remain taken while the resource is needed)
	 * @throws SvaceProjectException
	 */
	public static SvaceLock obtainLock(File file, boolean deleteOnExit) throws SvaceProjectException
	{
		// Retries every second with no limit. deleteOnExit is registered only after the lock is
		// obtained.
		SvaceLock result = null;
		while (result == null)
		{
			result = FileLockManager.INSTANCE.tryObtainLock(file, false);
			if (result == null)
			{
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					throw new AssertionError("Interrupted wait for lock release");
				}
			} else
			{
				if (deleteOnExit)
				{
					file.deleteOnExit();
				}
			}
		}
		return result;
	}
}

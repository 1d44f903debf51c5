/*
 * Stores pool objects as files named by their ASCII hash, nested under depth levels of
 * two-character directories taken from the start of the hash. Objects added by COPY or MOVE are
 * first written to a unique temporary file under tmp and kept in the unflushed map. flush moves
 * them to their final path, and it runs when 200 are pending or before any read. MOVE_ONLY and
 * HARDLINK additions skip the temporary stage and go straight to the final path.
 */
package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.lanbetor.svace.projectdir.SvaceAnalysisTask;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.FastStreamedObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectFactory;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectUtils;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.AbstractFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.FileUtils;

public class FileObjectPool extends FileSystemPool {

	private final static String TEMPORARY_DIRECTORY = "tmp";

	/**
	 * Set by takeFilePaths to root/tmp; it holds temporary files awaiting flush and the copies
	 * made by copyToTmpDir.
	 */
	volatile File tempDirectory;

	private final Object unflushedSync = new Object();
	Map<SvaceHash, AbstractFileObject> unflushed = CollectionUtils.createHashMap();

	/**
	 * Number of two-character directory levels between root (or tmp) and an object file.
	 */
	private final int depth;

	public FileObjectPool(String direcotry, boolean createPool, boolean writerMode, ILogger logger, int depth) throws SvaceProjectException {
		super(direcotry,createPool,writerMode, logger);
		this.depth = depth;
	}

	@Override
	protected void takeFilePaths() {
		tempDirectory = new File(root, TEMPORARY_DIRECTORY);
	}

	@Override
	protected void initNewDirectory() throws SvaceProjectException {
		try {
			File tmpDir = new File(root, TEMPORARY_DIRECTORY);
			IO.dispatchDirectory(tmpDir);
		} catch (SvaceProjectException e) {
			throw e;
		} catch (Exception e) {
			SvaceProjectException toThrow = new SvaceProjectException("Error ocured while working with FS while initializing pool: " + e.getMessage(),
					"Please check application permissions, etc.");
			// Copying the original stack trace keeps the report pointing at the filesystem call
			// that failed.
			toThrow.setStackTrace(e.getStackTrace());
			throw toThrow;
		}
	}

	@Override
	protected void validateDirectory(File root, boolean forceHashCheck) throws SvaceProjectException {
		File tempdir = new File(root, TEMPORARY_DIRECTORY);
		IO.dispatchDirectory(tempdir);
		if (forceHashCheck) {
			throw new InternalSvaceProjectException("Not implemented yet", "Oops, svace developers forgot this feature, please report them.");
		}
	}

	@Override
	public boolean hasObject(SvaceHash hash) throws SvaceProjectException {
		File target = getTargetFileByHash(hash, false);
		synchronized (unflushedSync) {
			// A just-added object lives in a temporary file until it is flushed, so checking the
			// final path alone would miss it.
			return target.isFile() || unflushed.containsKey(hash);
		}
	}

	@Override
	public SvaceObject getObject(SvaceHash hash) throws SvaceProjectException {
		assertReader();
		SvaceObject result = null;
		if (!hasObject(hash))
			return result;
		// Flushing first moves any pending copy of this object to target, so the file read below
		// exists.
		flush();
		File target = getTargetFileByHash(hash, false);
		SvaceObjectsType type = hash.getType();
		if (type.isFile) {
			result = new RealFileObject(hash, target);
		} else {
			BufferedInputStream fis = null;
			try {
				fis = new BufferedInputStream(new FileInputStream(target));
				result = SvaceObjectFactory.generateObject(hash, fis, target.length());
				FileUtils.saveForSCGAnalysis(target);
			} catch (SvaceProjectException SE) {
				throw SE;
			} catch (Exception E) {
				throw new IOWrapperException(target, E);
			} finally {
				// The stream is closed only when the hash type's shouldCloseStream reports true;
				// otherwise it is left open after the object is generated.
				if (fis != null && hash.getType().shouldCloseStream()) {
					try {
						fis.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		if (result != null)
			result.setClosureStatus(hash.getType().hasDependencies()
				? SvaceObject.ClosureStatus.PARTIAL
				: SvaceObject.ClosureStatus.COMPLETE);
		return result;
	}

	@Override
	public SvaceObject getStreamableObject(final SvaceHash hash) throws SvaceProjectException {
		assertReader();
		if (!hasObject(hash))
			return null;
		flush();
		final File target = getTargetFileByHash(hash, false);
		// The length is read once here, while getStream opens a fresh FileInputStream on each
		// call.
		return new FastStreamedObject(hash, target.length()) {
			@Override
			public InputStream getStream() throws SvaceProjectException {
				try {
					return new FileInputStream(target);
				} catch (FileNotFoundException e) {
					throw new IOWrapperException(target, e);
				}
			}
		};
	}

	@Override
	protected void flush() throws SvaceProjectException {
		synchronized (unflushedSync) {
			for (AbstractFileObject obj : unflushed.values()) {
				// Each pending object is synced and then moved from its temporary file to its
				// final path; the map is cleared only after the whole loop.
				obj.sync();
				obj.moveToFile(getTargetFileByHash(obj.getHash(), false), false, true);
			}
			unflushed.clear();
		}
	}

	@Override
	public void removeObject(SvaceHash hash) throws SvaceProjectException {
		assertWriter();
		synchronized (unflushedSync) {
			// A pending object has only its temporary file, so that file is deleted along with the
			// map entry; a final file that was already flushed is deleted below.
			AbstractFileObject pending = unflushed.remove(hash);
			if (pending != null) {
				pending.getFile().delete();
			}
		}
		File target = getTargetFileByHash(hash, false);
		if (target.isFile()) {
			target.delete();
		}
	}

	private RealFileObject copyToTmpDir(File target, SvaceObjectsType fileType) throws SvaceProjectException
	{
		File tempContainer = null;
		SvaceHash hash = null;
		// createNewFile fails when the random name already exists, so the loop retries until it
		// claims a free name; an IOException ends it.
		while (tempContainer == null) {
			File extra = new File(tempDirectory, String.valueOf(Math.random()));
			try {
				if (extra.createNewFile()) {
					tempContainer = extra;
					try (FileOutputStream out = new FileOutputStream(tempContainer)) {
						// getFileHash receives the claimed file's output stream and returns the
						// hash that the returned RealFileObject carries.
						hash = AbstractFileObject.getFileHash(target, fileType, out);
					}
				}
			} catch (IOException e) {
				throw new IOWrapperException(tempDirectory, e);
			}
		}
		return new RealFileObject(hash, tempContainer);
	}

	@Override
	public SvaceHash addFile(File target, SvaceObjectsType fileType) throws SvaceProjectException {
		return addFile(target, fileType, IObjectPool.AddPoolObjectMode.COPY);
	}

	@Override
	public SvaceHash addFile(File target, SvaceObjectsType fileType, IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException {
		switch (mode) {
			case COPY:
				// COPY hashes the source and copies it into tmp, then moves that copy straight to
				// its final path, bypassing the unflushed map.
				RealFileObject tmpFile = copyToTmpDir(target, fileType);
				addObject(tmpFile, IObjectPool.AddPoolObjectMode.MOVE_ONLY);
				return tmpFile.getHash();
			case MOVE:
			case MOVE_ONLY:
			case HARDLINK:
				// The other modes hash the source in place, and addObject then moves or links the
				// source file itself.
				SvaceHash hash = AbstractFileObject.getFileHash(target, fileType, null);
				addObject(new RealFileObject(hash, target), mode);
				return hash;
			default:
				throw new InternalSvaceProjectException("Unsupported mode: " + mode);
		}
	}

	@Override
	public void addObject(SvaceObject object) throws SvaceProjectException {
		addObject((AbstractFileObject) object, IObjectPool.AddPoolObjectMode.COPY);
	}

	@Override
	public void addObject(SvaceObject object, IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException {
		if (!(object instanceof AbstractFileObject))
			throw new InternalSvaceProjectException("Architecture issue: non-file object added to file pool.");
		AbstractFileObject fileObject = (AbstractFileObject) object;
		assertReader();
		// MOVE_ONLY and HARDLINK place the file at its final path directly, without the presence
		// check or the unflushed map.
		if (mode == IObjectPool.AddPoolObjectMode.MOVE_ONLY) {
			File finalTarget = getTargetFileByHash(object.getHash(), false);
			fileObject.moveToFile(finalTarget, false, true);
			return;
		} else if (mode == IObjectPool.AddPoolObjectMode.HARDLINK) {
			File finalTarget = getTargetFileByHash(object.getHash(), false);
			fileObject.linkToFile(finalTarget);
			return;
		}

		if (!hasObject(object.getHash())) {
			File tempTarget = null;
			int failedCounter = 0;
			// Each pass either claims a fresh temporary name or, once one is claimed, fills it and
			// registers it as unflushed. A name that already exists counts as a failure, and 1000
			// failures end in an exception.
			do {
				if (tempTarget != null) {
					if (mode == IObjectPool.AddPoolObjectMode.MOVE) {
						fileObject.moveToFile(tempTarget);
					} else {
						fileObject.copyToFile(tempTarget);
					}
					addUnflushed(object);
					return;
				} else {
					tempTarget = getTargetFileByHash(object.getHash(), true);
					try {
						if (!tempTarget.createNewFile()) {
							failedCounter++;
							tempTarget = null;
						}
					} catch (Exception e) {
						throw new IOWrapperException(tempTarget, e.getMessage(), "", e);
					}
				}
			} while (failedCounter < 1000);
			throw new InternalSvaceProjectException("Project directory definitely requires cleanup!");
		} else if (mode == IObjectPool.AddPoolObjectMode.MOVE) {
			// The pool already holds this content, so a MOVE only has to discard the source file.
			fileObject.getFile().delete();
		}
	}

	private void addUnflushed(SvaceObject object) throws SvaceProjectException {
		synchronized (unflushedSync) {
			unflushed.put(object.getHash(), (AbstractFileObject) object);
			// Reaching 200 pending objects triggers a flush; Java locks are reentrant, so flush
			// can take the lock again from here.
			if (unflushed.size() >= 200) {
				flush();
			}
		}
	}

	@Override
	public void cleanup() {
		assertWriter();
		for (File target : tempDirectory.listFiles()) {
			IO.deleteDirectoryRecursive(target, false);
		}
	}

	/**
	 * With depth 2 and ASCII hash "ab12ef...", the final file is root/ab/12/ab12ef..., and the
	 * temporary one is tmp/ab/12/ab12ef... with a dot and a random integer below 10,000,000
	 * appended. The hash must have at least 2*depth characters for the substrings.
	 */
	private File getTargetFileByHash(SvaceHash hash, boolean inTemp) throws SvaceProjectException {
		String sHash = hash.getAsciiHash();
		File path = inTemp ? tempDirectory : root;
		for (int i = 0; i < depth; i++) {
			path = new File(path, sHash.substring(i * 2, (i + 1) * 2));
			IO.dispatchDirectory(path);
		}
		return new File(path, sHash + (inTemp ? "." + (int) (1e7 * Math.random()) : ""));
	}

	@Override
	public void assemble(SvaceHash svaceHash, ProjectDirectoryPool context) throws SvaceProjectException {
		try {
			// BUILD assembles its source, TASK assembles its build, and SOURCE_BUILD assembles its
			// tree; other types need nothing more.
			switch (svaceHash.getType()) {
				case BUILD:
					context.assemble(((SvaceBuild) context.getObject(svaceHash)).getSource());
					break;
				case TASK:
					SvaceAnalysisTask task = SvaceObjectUtils.extractSvaceAnalysisTask(context.getObject(svaceHash));
					context.assemble(task.getBuild(),context);
					break;
				case SOURCE_BUILD:
					context.assemble(((SourceBuild) context.getObject(svaceHash)).getTree());
					break;
				default:
					break;
			}
		} catch (NullPointerException NPE) {
			NPE.printStackTrace();
			throw new SvaceProjectException("Object missed in pool: " + svaceHash.toString(), "Please make sure this object is present or resubmit it");
		}

	}

	public boolean isEmpty() {
		if (root.list().length == 2)
			return true;
		return false;
	}
}

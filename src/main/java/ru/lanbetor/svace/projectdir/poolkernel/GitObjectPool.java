/*
 * Stores source snapshots in a local git repository, with a file-backed side pool (`collector`)
 * for trees whose children are not all present yet. File blobs go straight into git through a
 * shared `ObjectInserter`. Complete trees are written as git trees, and partial ones are parked in
 * the side pool. `addSnapshot` and `assemble` end in `commitTreeToGIT`, which turns any parked
 * trees into git trees bottom-up. It then records a commit on HEAD while holding a lock on
 * `commit.lock`. Lookups check git and the side pool; git objects are turned back into
 * `SvaceObject` instances by streaming their content.
 */
package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.objects.implementations.tree.treeItem;
import ru.lanbetor.svace.projectdir.util.SvaceLock;
import ru.lanbetor.svace.util.Utils;

public class GitObjectPool extends FileSystemPool {
	
	/**
	 * `gitrepo` under the pool root; holds a non-bare repository whose `.git` subdirectory is what
	 * gets opened.
	 */
	File dirRepo;
	/**
	 * `FP` under the pool root; the directory backing `collector`.
	 */
	File dirFP;
	
	/**
	 * Side pool for trees added with a closure status other than COMPLETE; its trees are moved
	 * into git on commit.
	 */
	FileObjectPool collector;
	
	Repository repoGIT;
	Git gitGIT;
	/**
	 * Single inserter shared by every write; `commitTreeToGIT` and `close` flush it so that
	 * written objects can be read back.
	 */
	ObjectInserter inst;
	
	/**
	 * Lock held only while a commit is being built; `close` releases it if still valid.
	 */
	SvaceLock commitLockObject = null;
	File commitLockFile;

	private static final String GIT_REPOSITORY_SUBDIR = "gitrepo";
	private static final String FP_COLLECTOR_SUBDIR = "FP";
	private static final String COMMIT_LOCK_FILE = "commit.lock";
	
	static {
		// Runs before this class can open a repository, so no repository it opens reads the
		// machine's system or user git config; `SystemReader.setInstance` replaces JGit's reader
		// for the whole process.
		SystemReader.setInstance(new IsolatedSystemReader());
	}
	
	public GitObjectPool(String resource, boolean dropExistingPool, boolean writer,ILogger logger) throws SvaceProjectException {
		super(resource, dropExistingPool, writer,logger);
		// Built after `super` because the parent constructor is what fills `dirFP`, through
		// `takeFilePaths`.
		collector = new FileObjectPool(dirFP.getAbsolutePath(),dropExistingPool,writer,logger,1);
	}
	
	@Override
	protected void initPoolConnection(String resource, boolean dropExistingPool) throws SvaceProjectException {
		super.initPoolConnection(resource, dropExistingPool);
		
		File gitdir = new File(dirRepo, ".git");
		try {
			// `setMustExist(true)` makes a missing repository fail here as an `IOException`
			// instead of yielding an empty one.
			repoGIT = new FileRepositoryBuilder().setGitDir(gitdir).setMustExist(true).build();
		} catch (IOException e) {
			throw new IOWrapperException(gitdir, e);
		}
		
		// Only changes the in-memory config (it is not saved), so bitmap building is off for any
		// gc run through this instance.
		repoGIT.getConfig().setBoolean("pack", null, "buildbitmaps", false);
		
		gitGIT = new Git(repoGIT);
		inst = repoGIT.newObjectInserter();
	}

	@Override
	protected void initNewDirectory() throws SvaceProjectException {
		try {
			// A false result covers both an existing directory and a permission failure; both end
			// in the wrapped exception below.
			if (dirRepo.mkdir() == false) {
				throw new IOException();
			}
			Repository repo = new FileRepositoryBuilder().setGitDir(new File(dirRepo, ".git")).build();
			try {
				repo.create();
				StoredConfig conf = repo.getConfig();
				conf.setString("user", null, "email", "svace@svace");
				// Turns off line-ending conversion so file bytes are not altered.
				conf.setBoolean("core", null, "autocrlf", false);
				conf.save();
			} finally {
				repo.close();
			}
			// The lock file is created with the repository so that `obtainLock` in
			// `commitTreeToGIT` has a file to lock.
			if (commitLockFile.createNewFile() == false) {
				throw new IOException();
			}
		} catch (Exception E) {
			throw new IOWrapperException(root,"Please check svace permissions and delete this directory; it will be recreated by svace automatically.",E);
		}		
	}

	@Override
	void validateDirectory(File root, boolean writer) throws SvaceProjectException {
		if (!dirRepo.isDirectory()) {
			throw new SvaceProjectException("GitPool at [" + root +"] is broken: [" + dirRepo +
					"] is not a directory","Please make a directory there.");
		}
		
		if (!commitLockFile.isFile()) {
			try {
				// A false result with the file now present means it appeared between the checks,
				// which is accepted; only a still-missing file is an error.
				if (commitLockFile.createNewFile() == false) {
					if (commitLockFile.isFile() == false) {
						throw new IOException();
					}
				}
			} catch (IOException e) {
				throw new SvaceProjectException("GitPool at [" + root +"] is broken: [" + commitLockFile  +
						"] is not a file","Please make a file there (Svace failed to do this).");
			}
		}
	}

	@Override
	protected void takeFilePaths() {
		dirRepo = new File(root,GIT_REPOSITORY_SUBDIR);
		dirFP = new File(root,FP_COLLECTOR_SUBDIR);
	}

	@Override
	protected void takeLockFiles() throws InternalSvaceProjectException {
		super.takeLockFiles();
		commitLockFile = new File(root, COMMIT_LOCK_FILE);
	}

	@Override
	protected void flush() throws SvaceProjectException {
		collector.flush();
	}
	
	@Override
	public void addObject(SvaceObject object) throws SvaceProjectException {
		try {
			if (object.getType() == SvaceObjectsType.SOURCE_TREE) {
				// A COMPLETE tree can be converted at once because all its children are reachable;
				// anything else waits in `collector` until `commitTreeToGIT` resolves it.
				if (object.getClosureStatus()==SvaceObject.ClosureStatus.COMPLETE) {
					addTreeToGIT((TreeObject) object);
				} else {
					collector.addObject(object);
				}
			} else { /* File object commit */
				// Every type other than SOURCE_TREE is stored as a git blob.
				addFileToGIT(object);
			}
		} catch (IOException e) {
			throw new InternalSvaceProjectException("I/O error occurred: " + e.toString(), e);
		}	
	}
	
	@Override
	public void addObject(SvaceObject object, IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException {
		addObject(object); // The mode is ignored here
	}
	
	public SvaceHash addSnapshot(File directory,File prefix) throws SvaceProjectException {
		assertReader();
		SvaceHash rootNodeHash = null;
		if (directory == null) {
			log("Committing empty directory into storage; this must be done in the debug purpose only",ILogger.MessageType.INFO);
			// The empty tree replaces a real directory, and `prefix` is cleared so it is not
			// wrapped.
			SvaceObject newPrefix = TreeObject.createTreeObject(new TreeSet<treeItem>());
			collector.addObject(newPrefix);
			rootNodeHash = newPrefix.getHash();
			prefix = null;
		} else {
			rootNodeHash = addLocalDirectory(directory);
		}
		if (rootNodeHash==null) {
			throw new InternalSvaceProjectException("Given snapshot [" + directory.toString()+"] is empty!");
		}
		
		// Wraps the snapshot in one single-entry tree per path component, innermost first. For
		// example, `/home/u/src` gives `src`, then `u`, then `home`, so the final root reads
		// `home/u/src/<snapshot>`.
		if (prefix != null) {
			prefix = prefix.getAbsoluteFile();
			while (prefix != null && prefix.getParentFile() != null) {
				String newDir = prefix.getName();
				
				treeItem currentItem = new treeItem(newDir, rootNodeHash,true);
				SvaceObject newPrefix = TreeObject.createTreeObject(new TreeSet<treeItem>(Collections.singleton(currentItem)));
				rootNodeHash = newPrefix.getHash();
				collector.addObject(newPrefix);
				prefix = prefix.getParentFile();
				// Stops once `prefix` is the filesystem root, whose name is empty and must not
				// become a tree entry.
				if (prefix.getParentFile()==null) {
					prefix =null;
				}
			}
		}
		// Flushes the side pool before the commit reads the wrapper trees back out of it.
		flush();
		commitTreeToGIT(rootNodeHash);
		return rootNodeHash;
	}
	
	/**
	 * Builds the git tree for a directory bottom-up and returns its hash. It returns null when no
	 * file is found anywhere below it, so empty directories are left out of their parent.
	 */
	private SvaceHash addLocalDirectory(File directory) throws SvaceProjectException{
		assertReader();
		TreeSet<treeItem> children = new TreeSet<treeItem>();
		if (directory.isDirectory()==true) {
			File[] files = directory.listFiles();
			if (files == null) {
				throw new InternalSvaceProjectException("Cannot list directory: " + directory);
			}
			for (File f: files) {
				String name = f.getName();
				SvaceHash curhash = null;
				if (f.isDirectory()==true) {
					// Nested repository metadata is left out of the snapshot.
					if (!name.equals(".git")) {
						curhash = addLocalDirectory(f);
					}
				} else {
					curhash =addFileToGIT(f);
				}
				if (curhash != null) {
					// `children` is a `TreeSet`, so entries end up in `treeItem` order, which the
					// tree's hash depends on.
					treeItem currentItem = new treeItem(name, curhash,f.isDirectory());
					children.add(currentItem);
				}
			}
			if (children.isEmpty()) {
				return null;
			} else {
				TreeObject result =  TreeObject.createTreeObject(children);
				addTreeToGIT(result);
				return result.getHash();
			}
		} else {
			throw new InternalSvaceProjectException("File provided as source snapshot: " + directory);
		}
	}

	@Override
	public boolean hasObject(SvaceHash hash) throws SvaceProjectException {
		// Git is checked first; the side pool is only asked when git lacks the object.
		if (hasObjectInGIT(hash) || hasObjectInFP(hash)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean hasObjectInGIT(SvaceHash hash) throws SvaceProjectException {
		return repoGIT.hasObject(svaceHashToGitID(hash));
	}
	
	private boolean hasObjectInFP(SvaceHash hash) throws SvaceProjectException {
		return collector.hasObject(hash);
	}
	
	@Override
	public SvaceObject getObject(SvaceHash hash) throws SvaceProjectException {
		if (hash == null) {
			return null;
		}
		// Git copies are preferred. A tree that exists only in the side pool is marked PARTIAL,
		// because its children may not all be stored yet.
		if (hasObjectInGIT(hash)) {
			return getObjectFromGIT(hash);
		} else {
			if (hasObjectInFP(hash)) {
				SvaceObject result = collector.getObject(hash);
				if (hash.getType() == SvaceObjectsType.SOURCE_TREE && result!=null) {
					result.setClosureStatus(SvaceObject.ClosureStatus.PARTIAL);
				}
				return result;
			}
		}
		return null;
	}
	
	@Override
	public SvaceObject getStreamableObject(SvaceHash hash) throws SvaceProjectException {
		// Unlike `getObject`, the side pool is checked first here.
		if (hasObjectInFP(hash)) {
			return collector.getStreamableObject(hash);
		} else {
			if (hasObjectInGIT(hash)) {
				return getObjectFromGIT(hash);
			} else {
				return null;
			}
		}
	}

	private SvaceObject getObjectFromGIT(SvaceHash hash) throws SvaceProjectException {
		MutableObjectId id = svaceHashToGitID(hash);
		try {
			final ObjectLoader loader = repoGIT.open(id);
			switch (loader.getType()) {
				case	Constants.OBJ_TREE:
					// Rebuilds the loose-object form `tree <size>` + NUL + content that
					// `TreeObject` parses. For a 37-byte tree, the header `tree 37` is 7 bytes, so
					// the declared length is 7 + 1 + 37 = 45.
					final byte[] header = Utils.toUTF8("tree "+ loader.getSize());
					SvaceObject tr = TreeObject.createTreeObject(hash, new InputStream() {
						InputStream wrapped = loader.openStream();
						int counter = 0;
						public int read() throws IOException {
							// `counter` is set to -1 after the NUL; from then on, reads pass
							// straight to git's stream.
							if (counter == -1) {
								return wrapped.read();
							} else {
								if (counter < header.length ) {
									return header[counter++];
								} else {
									counter = -1;
									return 0; // Keep 0 byte as separating code between byte header and the tree content
								}
							}
						}
						public void close() throws IOException {
							wrapped.close();
						}
					}, header.length + 1 +loader.getSize());
					 
					return tr;
				case	Constants.OBJ_BLOB:
					// Blobs become `RealFileObject` values backed by a stream that is opened
					// lazily from git.
					return new RealFileObject(hash,loader.openStream(),loader.getSize());
				default:
					System.err.println("" + hash + "WAT");
			}
		} catch (MissingObjectException e) {
			throw new InternalSvaceProjectException("Tryed to get non-existing object from GIT", e);
		} catch (IOException e) {
			throw new IOWrapperException(dirRepo,"Please check this is a valid git repository: " +e.getMessage(),e);
		}
		return null;
	}
	

	private MutableObjectId svaceHashToGitID(SvaceHash hash) {
		MutableObjectId id = new MutableObjectId();
		// `fromRaw` reads the first 20 bytes of the Svace hash as the git object id, so both refer
		// to the same object.
		id.fromRaw(hash.getByteHash());
		return id;
	}
	
	@Override
	protected void removeObject(SvaceHash hash) throws SvaceProjectException {
		assertWriter();
	}

	@Override
	public void cleanup() throws SvaceProjectException {
	}

	private  void addFileToGIT(SvaceObject object) throws SvaceProjectException,IOException {
		// Streams `getSize()` bytes from the object into a new blob.
		inst.insert(Constants.OBJ_BLOB, object.getSize(), object.getStream());
	}
	
	private SvaceHash addFileToGIT(File object) throws SvaceProjectException {
		FileInputStream stream = null;
		
		ObjectId hash = null;
		
		try {
			stream = new FileInputStream(object);
			hash = inst.insert(Constants.OBJ_BLOB, object.length(), stream);
		} catch (IOException e) {
			throw new InternalSvaceProjectException(e.toString(), e);
		} finally {
			if (stream!=null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		// The returned hash is the blob's hex id, so two files with identical content get the same
		// hash.
		return SvaceHash.makeSvaceHash(hash.getName(), SvaceObjectsType.SOURCE_FILE);
	}
	
	/**
	 * Makes sure a tree with this hash exists in git. If it does not, the tree is read from the
	 * side pool and its children are converted recursively.
	 */
	private void addTreeToGIT(SvaceHash rootTree) throws SvaceProjectException {
		try {
			if (hasObjectInGIT(rootTree)) {
				return;
			} else {
				TreeObject restorating = (TreeObject) getObject(rootTree);
				addTreeToGIT(restorating);
				// Flushed after each restored tree so that later `hasObjectInGIT` checks see it.
				inst.flush();
			}
		} catch (SvaceProjectException SPE) {
			throw SPE;
		} catch (Exception E) {
			E.printStackTrace();
			throw new InternalSvaceProjectException(E.getMessage(), E);
		}
	}

	/**
	 * Writes one git tree. Subdirectories are written first because an entry must name an existing
	 * tree id; files must already be blobs in git.
	 */
	private void addTreeToGIT(TreeObject rootTree) throws SvaceProjectException {
		Iterator<treeItem> children = rootTree.iterator();
		TreeFormatter formatter = new  TreeFormatter();
		while (children.hasNext()) {
			treeItem child = children.next();
			if (child.isDirectory) {
				addTreeToGIT(child.getHash());
				formatter.append(child.getName(),FileMode.TREE,svaceHashToGitID(child.getHash()));
			} else {
				if (!hasObjectInGIT(child.getHash())) {
					throw new InternalSvaceProjectException("File objects must be present in git pool before directory assembling");
				}
				// Every file gets the regular, non-executable mode.
				formatter.append(child.getName(),FileMode.REGULAR_FILE, RevTree.fromString(child.getHash().getAsciiHash()));
			}
		}
		try {
			inst.insert(formatter);
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Unexpected I/O Error: " + e.toString(), e);
		}
	}
	
	/**
	 * Commits a snapshot whose git tree holds one entry, `snapshot`, pointing at `rootTree`. If
	 * that wrapper tree is already in git, the same root was stored before and nothing is
	 * committed.
	 */
	private void commitTreeToGIT(SvaceHash rootTree) throws SvaceProjectException {
		TreeSet<treeItem> fakeContent = new TreeSet<treeItem>();
		fakeContent.add(new treeItem("snapshot", rootTree, true));
		TreeObject fakeParent = TreeObject.createTreeObject(fakeContent);
		if (hasObjectInGIT(fakeParent.getHash())) {
			return;
		}
		commitLockObject = obtainLock(commitLockFile,false);
		try {
			// The root has to exist as a git tree before the wrapper that points at it is written.
			addTreeToGIT(rootTree);
			addTreeToGIT(fakeParent);
			// Resolves to null in a fresh repository, so the first commit gets no parent.
			ObjectId headId = repoGIT.resolve(Constants.HEAD+"^{commit}");	
			
			// Flushed so that the trees just written are visible before the commit refers to them.
			inst.flush();
			
			CommitBuilder cmt = new CommitBuilder();
			cmt.setTreeId(svaceHashToGitID(fakeParent.getHash()));
			
			if (headId != null) {
				cmt.setParentId(headId);
			}
			cmt.setAuthor(new PersonIdent("svace", "svace"));
			cmt.setCommitter(new PersonIdent("svace", "svace"));
			
			ObjectId commit = inst.insert(cmt);
			
			RefUpdate ru1 = repoGIT.updateRef(Constants.HEAD);
			ru1.setNewObjectId(commit);

			// A forced update moves HEAD no matter what it pointed at before.
			RefUpdate.Result res = ru1.forceUpdate();
			// Any ref-update result other than these four is treated as a failed store. A forced
			// update of an existing HEAD reports FORCED even when it is a fast-forward.
			if (res != RefUpdate.Result.NEW && res != RefUpdate.Result.FORCED && res != RefUpdate.Result.FAST_FORWARD && res != RefUpdate.Result.NO_CHANGE) {
				throw new InternalSvaceProjectException("Storing source data failed: " + res);
			}
		
			// Runs a git gc after about one commit in twenty.
			if (Math.random()>0.95) {
				try {
					gitGIT.gc().call();
				} catch (Exception gcError) {
					// The commit is already stored, so a failed gc is only reported.
					gcError.printStackTrace();
				}
			}
		} catch (SvaceProjectException SPE) {
			throw SPE;
		} catch (Exception E) {
			E.printStackTrace();
			throw new InternalSvaceProjectException(E.getMessage(), E);
		} finally {
			// Released on every path, including failures, so other committers are not blocked.
			if (commitLockObject != null) {
				commitLockObject.release();
			}
		}
		
	}
		
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public synchronized void close() throws SvaceProjectException {
		try {
			// Flushes pending objects before anything is closed; the `finally` block closes the
			// side pool and the repository even if this flush fails.
			inst.flush();
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Unexpected I/O error: " + e.toString(), e);
		} finally {
			if (commitLockObject != null && commitLockObject.isValid()) {
				commitLockObject.release();
			}
			collector.close();
			repoGIT.close();
			super.close();
		}
	}
	
	@Override
	public void assemble(SvaceHash object, ProjectDirectoryPool context) throws SvaceProjectException {
		assertReader();
		// Only trees can be committed; the hash must already resolve in git or in the side pool.
		if (object.getType() == SvaceObjectsType.SOURCE_TREE) {
			commitTreeToGIT(object);
		} else {
			throw new InternalSvaceProjectException("Assembling unsupported object type: " + object);
		}
	}

	@Override
	public synchronized SvaceHash addFile(File target, SvaceObjectsType type) throws SvaceProjectException {
		assertReader();
		FileInputStream input = null;
		try {
			input = new FileInputStream(target);
			// Unlike `addFileToGIT`, the caller picks the type recorded in the returned hash.
			ObjectId objectId = inst.insert(Constants.OBJ_BLOB, target.length(), input);
			return SvaceHash.makeSvaceHash(objectId.getName(), type);
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Unexpected I/O Error: " + e.toString(), e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}	
	}

	/**
	 * Keeps JGit from reading the system and user git configs;
	 * everything else is delegated to the default reader.
	 */
	private static class IsolatedSystemReader extends SystemReader {

		/**
		 * Initialised when the static block creates the first instance, before `setInstance` runs,
		 * so it holds JGit's previous reader rather than this one.
		 */
		static final SystemReader DEFAULT = SystemReader.getInstance();

		public long getCurrentTime() {
			return DEFAULT.getCurrentTime();
		}

		public String getHostname() {
			return DEFAULT.getHostname();
		}

		public String getProperty(String key) {
			return DEFAULT.getProperty(key);
		}

		public int getTimezone(long when) {
			return DEFAULT.getTimezone(when);
		}

		public String getenv(String variable) {
			return DEFAULT.getenv(variable);
		}

		public FileBasedConfig openSystemConfig(Config parent, FS fs) {
			// Hands back a config that never loads, so system-level settings are ignored.
			return new DummyFileBasedConfig(fs); // return a dummy implementation
		}

		public FileBasedConfig openUserConfig(Config parent, FS fs) {
			return new DummyFileBasedConfig(fs); // return a dummy implementation
		}
	}

	/**
	 * A config implementation that is always empty.
	 */
	private static class DummyFileBasedConfig extends FileBasedConfig {

		public DummyFileBasedConfig(FS fs) {
			// A null file means there is nothing on disk to read.
			super(null, fs);
		}

		/**
		 * Left empty so the config stays empty.
		 */
		public void load() throws IOException, ConfigInvalidException {
		}

		/**
		 * Returning false means JGit never tries to reload it.
		 */
		public boolean isOutdated() {
			return false;
		}
	}

}

/*
 * Routes every stored object of a project directory to one of four sub-stores under the root: a
 * git-backed snapshot pool, a file pool for intermediate representation, a file pool for data
 * files, and a database-backed history container. Add, lookup, remove, assemble and addFile calls
 * pick the sub-store from the receiving pool of the hash or object type, and some of them also
 * record hashes in list files under the root. The directory fields are read right after the
 * superclass constructor returns, so they must already be set by then; takeFilePaths is the
 * override that sets them. addSnapshot combines a stored source tree, optional DXR data and a
 * generated source config into one SourceBuild object.
 */
package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.DBImporter;
import ru.lanbetor.svace.projectdir.dxr.parser.IDXRFileHashResolver;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;
import ru.lanbetor.svace.projectdir.util.DXRHelperService;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.LocationToHashHelper;
import ru.lanbetor.svace.projectdir.util.Platform;
import ru.lanbetor.svace.projectdir.util.SvaceHashService;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

public class ProjectDirectoryPool extends FileSystemPool {
    /*  contains all snapshots (metadata, that uniquely identifies full source tree state) */
    File snapshotDirectory;
    /**
     * Not final because cleanup closes this pool and replaces it with a freshly created one.
     */
    private GitObjectPool snapshotContainer;
    /* contains intermediate representation data */
    File irDirectory;
    /**
     * Not final for the same reason as snapshotContainer: cleanup recreates it.
     */
    private FileObjectPool irContainer;
    /* contains data files */
    File dataDirectory;
    private final FileObjectPool dataContainer;
    /* contains full history data (database) */
    private final HistoryContainer historyContainer;

    /* This flag indicates if all subpools were created correctly.
    It allows to check state even in pretty early states of class' initialization. */
    private boolean subPoolsInitialized = false;


    /**
     * Subdirectory names resolved against root by takeFilePaths; cleanup deletes and recreates the
     * first two.
     */
    private static final String SNAPSHOTS_DIRECTORY = "snapshots";
    private static final String BYTECODE_DIRECTORY = "bytecode";
    private static final String DATA_DIRECTORY = "data";
    
    /**
     * List files under root that hold one ASCII hash per line, appended by logImpl and read back
     * through ResultsFile.
     */
    private static final String BUILDS_FILE = "builds";
    private static final String RESULTS_FILE = "results";
    
    /**
     * Last FileObjectPool argument for the IR pool, where the data pool passes 1; cleanup reuses
     * it so the recreated IR pool is built the same way.
     */
    private static final int BC_CONTAINER_DEPTH = 2;

    public ProjectDirectoryPool(String initData, 
            boolean doCreateNewPool, boolean isWriter, ILogger logger) throws SvaceProjectException {
        super(initData, doCreateNewPool, isWriter, logger);
        // Sub-pools are held in locals and copied to the fields only after all four open, so that
        // the final fields are assigned exactly once and a failed construction never leaves
        // half-set fields.
        FileObjectPool localBCContainer = null;
        FileObjectPool localDataContainer = null;
        GitObjectPool localSnapshotContainer = null;
        DBPool localHistoryContainer = null;
        try {
            localBCContainer = new FileObjectPool(irDirectory.getAbsolutePath(), 
                    doCreateNewPool, isWriter, logger, BC_CONTAINER_DEPTH);
            localDataContainer = new FileObjectPool(dataDirectory.getAbsolutePath(), 
                    doCreateNewPool, isWriter, logger, 1);
            localSnapshotContainer = new GitObjectPool(snapshotDirectory.getAbsolutePath(),
                    doCreateNewPool, isWriter, logger);
            // The history database is opened last because it takes the snapshot pool as an
            // argument.
            localHistoryContainer = DBPool.getDBPool(root, localSnapshotContainer, doCreateNewPool, logger);
            // Set only once all four sub-pools exist; flush and close test it to avoid touching
            // unset fields.
            subPoolsInitialized = true;
        } catch (SvaceProjectException e) {
            // On failure each sub-pool that was opened is closed in its own try, so one failing
            // close is logged and the remaining ones still run; the original exception is rethrown
            // at the end.
            try {
                if(localBCContainer!=null) {
                    localBCContainer.close();
                }
            } catch (SvaceProjectException e1) {
                this.logger.logError("Fatal error while releasing resources: " + e1.getMessage() +
                    "; Some resources may remain locked. " + e1.getAdvice());
            }
            try {
                if(localDataContainer!=null) {
                    localDataContainer.close();
                }
            } catch (SvaceProjectException e1) {
                this.logger.logError("Fatal error while releasing resources: " + e1.getMessage() +
                    "; Some resources may remain locked. " + e1.getAdvice());
            }
            try {
                if(localSnapshotContainer!=null) {
                    localSnapshotContainer.close();
                }
            } catch (SvaceProjectException e1) {
                this.logger.logError("Fatal error while releasing resources: " + e1.getMessage() +
                        "; Some resources may remain locked. " + e1.getAdvice());
            }
            try {
                if(localHistoryContainer!=null) {
                    localHistoryContainer.close();
                }
            } catch (SvaceProjectException e1) {
                this.logger.logError("Fatal error while releasing resources: " + e1.getMessage() +
                        "; Some resources may remain locked. " + e1.getAdvice());
            }
            try {
                // subPoolsInitialized is still false here, so this close releases only the
                // superclass resources and returns before reaching the null fields.
                close();
            } catch (SvaceProjectException e1) {
                this.logger.logError("Fatal error while releasing resources: " + e1.getMessage() +
                        "; Some resources may remain locked. " + e1.getAdvice());
            }
            throw e;
        }
        irContainer = localBCContainer;
        dataContainer = localDataContainer;
        snapshotContainer = localSnapshotContainer;
        // The raw DBPool is wrapped; getObjectsPool and applySVRES reach it again through
        // getObjectPool.
        historyContainer = new HistoryContainer(localHistoryContainer);
    }

    public HistoryContainer getHistoryContainer() {
        return historyContainer;
    }
    
    @Override
    protected void takeFilePaths() {
        snapshotDirectory = new File(root, SNAPSHOTS_DIRECTORY);
        irDirectory = new File(root, BYTECODE_DIRECTORY);
        dataDirectory = new File(root, DATA_DIRECTORY);
    }


    /**
     * No extra setup runs at this level; each sub-pool is created with the same doCreateNewPool
     * flag in the constructor.
     */
    @Override
    protected void initNewDirectory() throws SvaceProjectException {

    }

    @Override
    void validateDirectory(File root, boolean forceCheck) throws SvaceProjectException {

    }

    @Override
    public void flush() {
        // Skips everything when construction failed before all sub-pools existed.
        if(!subPoolsInitialized) {
            return;
        }
        // Each sub-pool is flushed in its own try, so a failure is only logged and the later pools
        // are still flushed; this method never propagates SvaceProjectException.
        try {
            snapshotContainer.flush();
        } catch (SvaceProjectException e) {
            logger.log(e);
        }
        try {
            irContainer.flush();
        } catch (SvaceProjectException e) {
            logger.log(e);
        }
        try {
            dataContainer.flush();
        } catch (SvaceProjectException e) {
            logger.log(e);
        }
        try {
            historyContainer.flush();
        } catch (SvaceProjectException e) {
            logger.log(e);
        }
    }
    
    @Override
    public void addObject(SvaceObject object) throws SvaceProjectException {
        // The sub-pool is chosen from the hash type, so an object whose type maps to no receiving
        // pool fails with InternalSvaceProjectException.
        getObjectsPool(object.getHash()).addObject(object);
    }
    
    @Override
    public void addObject(SvaceObject object, AddPoolObjectMode mode) throws SvaceProjectException {
        getObjectsPool(object.getHash()).addObject(object, mode);
    }

    @Override
    public boolean hasObject(SvaceHash hash) throws SvaceProjectException {
        return getObjectsPool(hash).hasObject(hash);
    }

    @Override
    public SvaceObject getObject(SvaceHash hash) throws SvaceProjectException {
        return getObjectsPool(hash).getObject(hash);
    }

    @Override
    public SvaceObject getStreamableObject(SvaceHash hash) throws SvaceProjectException {
        return getObjectsPool(hash).getStreamableObject(hash);
    }

    public static boolean isStoredInFileSystem(SvaceHash hash) {
        // Returns true only for the IR and DATAFILES receiving pools; a SOURCECODE or HISTORYDB
        // type gives false.
        PoolType receivingPool = hash.getType().receivingPool;
        if(!receivingPool.equals(PoolType.IR) &&
                !receivingPool.equals(PoolType.DATAFILES)) {
            return false;
        }
        return true;
    }

    @Override
    public void removeObject(SvaceHash hash) throws SvaceProjectException {
        // Only objects in the two file-backed pools are removed; any other type raises an
        // unchecked RuntimeException instead of a SvaceProjectException.
        if(isStoredInFileSystem(hash)) {
            IObjectPool pool = getObjectsPool(hash);
            pool.removeObject(hash);
        } else {
            throw new RuntimeException("Not implemented yet!");
        }
    }
    
    
    /**
     * Builds a new wrapper on each call; the file may not exist yet, which ResultsFile reports as
     * no results.
     */
    public ResultsFile getAnalysisResults() {
        File file = new File(root, RESULTS_FILE);
        return new ResultsFile(file, SvaceObjectsType.ANALYSIS_RESULTS_V1);
    }
    
    public ResultsFile getBuilds() {
        File file = new File(root, BUILDS_FILE);
        return new ResultsFile(file, SvaceObjectsType.BUILD);
    }


    @Override
    public void cleanup() throws SvaceProjectException {
        // Requires writer mode. When the IR pool is empty it returns at once and nothing is closed
        // or deleted.
        assertWriter();
        if(irContainer.isEmpty()) {
            logger.logInfo("looks kinda no cleanup required!");
            return;
        }
        // Both pools are closed before their directories are deleted, since their files are in use
        // while open. The data pool and the history database are left untouched.
        logger.logInfo("Closing opened resources...");
        irContainer.close();
        snapshotContainer.close();
        logger.logInfo("Removing old bytecode...");
        // If either delete fails, the exception leaves both pools closed and their fields pointing
        // at the closed instances.
        if(!IO.deleteDirectoryRecursive(snapshotDirectory, false)) {
            throw new SvaceProjectException("Failed to remove directory: [" + snapshotDirectory + "].",
                    "Please check permissions and try again.");
        }
        logger.logInfo("Removing old sources...");
        if(!IO.deleteDirectoryRecursive(irDirectory, false)) {
            throw new SvaceProjectException("Failed to remove directory: [" + irDirectory + "].",
                    "Please check permissions and try again.");
        }
        logger.logInfo("Recreating data containers...");
        // Directories are recreated before the new pools are opened on them, with doCreateNewPool
        // and isWriter both true.
        snapshotDirectory.mkdirs();
        irDirectory.mkdirs();
        irContainer = new FileObjectPool(
                irDirectory.getAbsolutePath(), true, true, logger, BC_CONTAINER_DEPTH);
        snapshotContainer = new GitObjectPool(snapshotDirectory.getAbsolutePath(),
                true, true, logger);
    }
    
    public SvaceHash addSnapshot(File directory) throws SvaceProjectException {
        return addSnapshot(directory, null);
    }
    
    public SvaceHash addSnapshot(File directory, File prefix) throws SvaceProjectException {
        return addSnapshot(directory, prefix, null);
    }
    
    public SvaceHash addSnapshot(File directory, File prefix, File dxrPath) throws SvaceProjectException {
        // The tree is stored under prefix when one is given; this hash is also the tree that the
        // DXR resolver maps file paths against.
        SvaceHash treeHash = snapshotContainer.addSnapshot(directory, prefix);
        SvaceHash dxrHash = null;
        SvaceHash configHash = null;
        if(dxrPath!=null) {
            DXRHelperService service = null;
            try {
                // DXR collection is optional: an IOException is logged and the build is stored
                // with a null DXR hash.
                service = SvaceHashService.makeDXRHelper(dxrPath, logger);
                SvaceHashService.processDXRData(service);
                // The service is stopped before its working directory is read into the temp
                // database file; the finally block stops it again so it is also stopped when
                // processing throws.
                service.stop();
                File dbFile = DBImporter.createTempFile(service.workingDirectory);
                // Debug output is switched on by the mere presence of the SVACE_DEBUG environment
                // variable, whatever its value.
                File dxrFile = SvaceHashService.assembleDXRData(dbFile, service, getTreeHashResolver(treeHash), logger, System.getenv("SVACE_DEBUG") != null);
                // assembleDXRData may return null, in which case the build carries no DXR hash.
                if(dxrFile != null) {
                    dxrHash = addFile(dxrFile, SvaceObjectsType.DXR);
                }
            } catch (IOException e) {
                logger.logError("Failed to collect DXR data: " + e.getMessage() + ". Resulting build will not contain DXR data.");
            } finally {
                if(service!=null) {
                    service.stop();
                }
            }
        }
        // The BUILD_DIR recorded in the config is prefix when given, otherwise the snapshot
        // directory itself.
        configHash = makeSourceConfig(prefix==null ? directory : prefix);
        SourceBuild build = SourceBuild.make(treeHash, dxrHash, configHash);
        // The SourceBuild is stored through addObject, so it goes to whichever sub-pool its type
        // maps to.
        addObject(build);
        return build.getHash();
    }

    /**
     * Returns a resolver that maps a source path to the ASCII hash of that file inside the given
     * tree. A null path, a lookup that finds nothing, or a logged lookup failure all yield null.
     */
    private IDXRFileHashResolver getTreeHashResolver(SvaceHash tree) {
        return new IDXRFileHashResolver() {
            private final LocationToHashHelper helper;

            {
                // The helper is built once per resolver and reads from the current snapshot pool.
                helper = new LocationToHashHelper(snapshotContainer);
            }

            @Override
            public String getHash(String path) {
                if (path == null) {
                    return null;
                }
                NormalizedFileLocation loc = new NormalizedFileLocation(path, 0);
                SvaceHash result = null;
                try {
                    result = helper.hashLocation(loc, tree);
                } catch (SvaceProjectException e) { logger.log(e); }
                if (result == null) {
                    return null;
                } else {
                    return result.getAsciiHash();
                }
            }
        };
    }

    @Override
    public synchronized void close() throws SvaceProjectException {
        // The superclass is closed first; the sub-pools are then closed only if construction
        // completed.
        super.close();
        if(!subPoolsInitialized) {
            return; // do nothing
        }
        /* TODO catch exceptions to close as most resources as possible.
        TODO Maybe collect all exceptions and put them into "new exception" as parent of all of them? */
        snapshotContainer.close();
        irContainer.close();
        dataContainer.close();
        historyContainer.close();
    }
    
    private IObjectPool getObjectsPool(SvaceHash hash)	throws InternalSvaceProjectException {
		return getObjectsPool(hash.getType());
    }
    
    private IObjectPool getObjectsPool(SvaceObjectsType type) throws InternalSvaceProjectException {
		// Maps each receiving pool to its sub-store; any receiving pool not listed here ends in
		// InternalSvaceProjectException.
		switch(type.receivingPool) {
		case IR:
			return irContainer;
		case SOURCECODE:
			return snapshotContainer;
		case DATAFILES:
			return dataContainer;
        case HISTORYDB:
            return historyContainer.getObjectPool();
		}
		throw new InternalSvaceProjectException("Unsupported object type: " + type);
	}

    public void assemble(SvaceHash svaceHash) throws SvaceProjectException {
        assemble(svaceHash, this);
    }

    @Override
    public void assemble(SvaceHash svaceHash, ProjectDirectoryPool context) throws SvaceProjectException {
        // After the sub-pool assembles the object, a BUILD-typed hash is appended to the builds
        // file.
        getObjectsPool(svaceHash).assemble(svaceHash, context);
        logBuildObject(svaceHash);
    }

    @Override
    public SvaceHash addFile(File target, SvaceObjectsType fileType) throws SvaceProjectException {
        // Unlike addObject, the target pool is chosen from fileType before any hash exists. An
        // ANALYSIS_RESULTS_V1 hash is then appended to the results file.
        SvaceHash hash = getObjectsPool(fileType).addFile(target, fileType);
        logSvres(hash);
        return hash;
    }
    
    @Override
    public SvaceHash addFile(File target, SvaceObjectsType fileType, AddPoolObjectMode mode)
    throws SvaceProjectException {
        SvaceHash hash = getObjectsPool(fileType).addFile(target, fileType, mode);
        logSvres(hash);
        return hash;
    }
    
    private void logBuildObject(SvaceHash svaceHash) {
        logImpl(svaceHash, SvaceObjectsType.BUILD, BUILDS_FILE);
    }
    
    private void logSvres(SvaceHash svaceHash) {
        logImpl(svaceHash, SvaceObjectsType.ANALYSIS_RESULTS_V1, RESULTS_FILE);
    }

    private void logImpl(SvaceHash svaceHash, SvaceObjectsType catchedObjectType, String fileName) {
        // Only an exact type match is recorded, e.g. a BUILD hash passed through logSvres writes
        // nothing. Adding the same hash twice appends it twice; ResultsFile collects the lines
        // into a set, so such duplicates collapse there.
        if(svaceHash.getType().equals(catchedObjectType)) {
            File file = new File(root, fileName);
            FileUtils.appendLineToFile(file, svaceHash.getAsciiHash());
        }
    }
    
    public Run applySVRES(String branch, SvaceHash svresHash, SvaceHash sourceDataHash, InfoData infoData, 
            DBImportProgressListener listener, String runID) throws SvaceProjectException {
        // A null result is turned into a SvaceProjectException with advice for the user.
        RealFileObject svres = (RealFileObject)getObject(svresHash);
        if(svres == null) {
            throw new SvaceProjectException("Analysis results with given ID are not present in the storage", 
                    "Make sure you are trying to import results with correct ID");
        }
        // The source hash must be a SOURCE_BUILD, such as the one addSnapshot returns.
        ShorthandUtils.require(sourceDataHash.getType() == SvaceObjectsType.SOURCE_BUILD);
        DBPool pool = historyContainer.getObjectPool();
        return pool.applySVRES(branch, svres, (SourceBuild)getObject(sourceDataHash),
                infoData, listener, runID);
    }
    
    /**
     * Uses the same emptiness test that cleanup uses for its early return.
     */
    public boolean noCleanupRequired() {
        return irContainer.isEmpty();
    }
    
    public SvaceHash makeSourceConfig(File buildPath)
    throws SvaceProjectException {
        try {
            // Writes a temp file with a header line and BUILD_DIR set to the canonical path, or to
            // an empty value when buildPath is null, then stores it as SOURCE_META_DATA.
            File sourceConfigFile = File.createTempFile("svace", "source.cfg");
            PrintStream out = null;
            try {
                String path;
                if(buildPath == null) {
                    path = "";
                } else {
                    path = Platform.fixWindowsPath(buildPath.getCanonicalFile().getAbsolutePath());
                }
                out = new PrintStream(sourceConfigFile, StandardCharsets.UTF_8);
                out.println("#source build metadata");
                out.println("BUILD_DIR=" + path);
                // Closed before addFile so the content is written out. The finally block closes it
                // again only matters if an exception came earlier, and always deletes the temp
                // file once it has been stored or the attempt has failed.
                out.close();
                return addFile(sourceConfigFile, SvaceObjectsType.SOURCE_META_DATA);
            } finally {
                if(out != null) {
                    out.close();
                }
                sourceConfigFile.delete();
            }
        } catch(IOException e) {
            // IOException from temp file creation, path resolution or writing is wrapped as an
            // internal error.
            throw new InternalSvaceProjectException("IO error while generating file with metadata about source build", null, e);
        }
    }
    
    public SvaceHash saveCurrentDistroBuildConfig() {
        // The distro build config is stored as BINARY_FILE, in whichever sub-pool that type maps
        // to.
        return addFile(CommonStaticScope.getRunEnv().getDistroBuildConfigPath(),
                SvaceObjectsType.BINARY_FILE);
    }
}

/*
 * Runs a service that reads semicolon-separated capture records, hands each new one to a fixed
 * thread pool of SvaceHashWorker tasks, and turns the collected data into build objects stored in
 * the project-directory pool. Records come from standard input, or from the svace-hash.dat cache
 * when assembling. Settings come from command-line flags and SVACE_* environment variables, read
 * once in the argument constructor. doWork is the central sequence: read input, drain the workers,
 * run the external runlink tool, then either append the records to the cache or preprocess them
 * into SourceBuild and SvaceBuild objects. In UPDATE and INCREMENTAL modes the result is combined
 * with a base build through its BC map, source tree, runlink and source-path files. The public
 * hooks for worker counting, named-pipe release and CSA and Go registration use atomic counters,
 * concurrent maps or a lock.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import ru.lanbetor.svace.cmdline.MainFunctionTemplate;
import ru.lanbetor.svace.exception.SvaceException;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.FilesProvider;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.DBImporter;
import ru.lanbetor.svace.projectdir.dxr.parser.DXRDBImporter;
import ru.lanbetor.svace.projectdir.dxr.parser.IDXRFileHashResolver;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.ErrorOnlyLogger;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.AbstractFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.JavacResult;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.objects.implementations.tree.treeItem;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.projectdir.util.tree.TreeRepresentation;
import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.DevNullPrintStream;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.Utils;

public class SvaceHashService {
    /**
     * Passed to the main template and used as the prefix of log file names, so the suffix -dbg.log
     * gives svace-hash-dbg.log in the build directory.
     */
    private static final String TOOL_NAME = "svace-hash";
    /**
     * Platform charset name reported by the JVM; readLine puts it in place of the encoding token
     * .CURCP. Where the JVM does not set this property it is null, and such a record then carries
     * no explicit encoding.
     */
    private static final String NATIVE_ENCODING = System.getProperty("native.encoding");
    /**
     * Set by readArgs from command-line switches. doAppend and doAssemble together decide whether
     * doWork only writes the cache file, only builds a result object, or reads the cache and
     * builds.
     */
    private boolean doAppend = false;
    private boolean doAssemble = false;
    private boolean doDXR = false;
    private boolean doDebug = false;
    private boolean doTarSource = false;
    private boolean keepIntermediateSource = false;
    private boolean preserveBuildOrder = false;
    private boolean doSignalExit = false;
    /**
     * Set by doWork once input has ended; volatile because the DXR collector thread polls it to
     * leave its loop and make one last pass.
     */
    private volatile boolean exiting = false;

    /**
     * First argument that is not a known flag; exceptionMain passes it to
     * ProjectDirectorySession.createShared, and its absence makes the argument constructor call
     * usage.
     */
    private String approxProjectDirPath = null;

    /**
     * Holds the cache file, logs, runlink inputs and outputs, the temporary source directory and
     * generated map files.
     */
    private final File appendBuildDir;
    /**
     * HARDLINK when a probe hard link can be created in the build directory, else COPY; decided
     * once in each constructor and used for most files added from the build directory.
     */
    private final IObjectPool.AddPoolObjectMode buildDirAddFileMode;

    /**
     * Changed only through increaseWorkers and decreaseWorkers; awaitAllWorkers waits for it to
     * return to zero.
     */
    private final AtomicInteger activeWorkers = new AtomicInteger();

    /**
     * Eight threads with a queue of 8192 tasks. When the queue is full, CallerRunsPolicy runs the
     * task on the submitting thread, so mainLoop stops reading input until that task ends and the
     * backlog stays bounded.
     */
    ExecutorService executors = new ThreadPoolExecutor(8, 8,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(8192), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * doWork checks its error count and refuses to cache or build anything when it is nonzero.
     */
    private final ErrorOnlyLogger errLogger;
    /**
     * Receives a copy of every nonblank line read in stream mode; the File constructor uses a
     * DevNullPrintStream instead.
     */
    private final PrintStream dump;

    /**
     * Null when DXR was not requested or its setup threw an exception.
     */
    private final DXRHelperService dxrHelper;
    /**
     * Null unless --enable-tar was given and setup succeeded; its monitor also guards
     * csaCmdSources.
     */
    private final SourceTarService sourceTarHelper;

    /**
     * Console prefix printed before the resulting build hash.
     */
    public static final String resultsPrefix = "Assembled build object: ";
    /**
     * Build directory file that receives the ASCII hash of the resulting build.
     */
    public static final String HASHFILENAME = "build-object";
    /**
     * Marker written with --signal-exit after the result file, once every earlier step has
     * succeeded.
     */
    public static final String EXITFILENAME = "hash-service-ok";

    /**
     * Cache of records appended by --append runs and read back by --assemble.
     */
    public static final String CACHEFILENAME = "svace-hash.dat";
    public static final String DXRDATAFILENAME = "dxr-full.bin";
    public static final String DXRCACHEFILENAME = "dxr-cache.dat";
    public static final String SOURCETARFILENAME = "source.tar.zst";

    private static final String DBG_LOG_SUFFIX = "-dbg.log";
    private static final String INPUT_LOG_SUFFIX = "-input.log";

    /**
     * Subdirectory created by doWork and handed to workers through SvaceHashConfig.
     */
    private static final String TMP_SRC_DIR_NAME = "tmp-src";

    /**
     * Runlink file names; executeRunLink spells the same names as literals, while
     * collectRunlinkData and saveEventLogIfNeeded locate the outputs through these constants.
     */
    private static final String RUNLINK_EVENT_LOG = "event.log";
    private static final String RUNLINK_EVENT_LOG_NEW = "new-event.log";
    private static final String RUNLINK_INFO_FILE = "linker-info.txt";
    private static final String RUNLINK_SRCPATH_FILE = "src-path-info.txt";
    private static final String RUNLINK_OUTPUT_LOG = "runlink-log.txt";
    private static final String RUNLINK_ORIG_LINKER_INFO = "orig-linker-info.txt";

    /**
     * Decided in the argument constructor: NORMAL without a base build, otherwise UPDATE or
     * INCREMENTAL from SVACE_INCREMENTAL_BUILD_MODE. The File constructor always uses NORMAL.
     */
    private final SvaceBuildMode mode;
    /**
     * Hash from SVACE_INCREMENTAL_BUILD_BASE; doWork loads the matching build into
     * incrementalBuildBase, which stays null when this hash is null.
     */
    private final SvaceHash incrementalBuildBaseHash;
    private SvaceBuild incrementalBuildBase;
    /**
     * Hash from SVACE_FULL_BUILD_OBJECT. When its build is loaded, preprocessCapturedData copies
     * Android manifests and the source config from it instead of collecting them.
     */
    private final SvaceHash fullBuildHash;
    private SvaceBuild fullBuild;

    private boolean saveEventLog = false;
    /**
     * Set by --merge but forced back to false when no base build is given. When true,
     * preprocessCapturedData folds every base-build result into the new build.
     */
    private boolean merge = false;

    /**
     * Named pipe of each registered compilation id; concurrent because releaseCompilation is
     * public and removes entries.
     */
    private final Map<String, File> compilationNamedPipes = new ConcurrentHashMap<>();

    /**
     * Source path to CSA command hash. Written only under the sourceTarHelper lock, and saved by
     * doTarSource as csa-cmd-map.txt in insertion order.
     */
    private final Map<String, SvaceHash> csaCmdSources = CollectionUtils.createLinkedHashMap();
    /**
     * Go object hash to the compilation id that produced it. When nonempty after input ends,
     * doWork writes it as go-hash-map.txt and records the Go IR version.
     */
    private final Map<SvaceHash, String> goCompIdToSvaceHashes = CollectionUtils.createConcurrentHashMap();

    /**
     * UPDATE reuses the base build's runlink results; INCREMENTAL reruns runlink against the base
     * event log and drops BCs tied to deleted sources.
     */
    private enum SvaceBuildMode {
        NORMAL,
        UPDATE,
        INCREMENTAL;
    }

    /**
     * Prints the usage line and ends the JVM with status 1, so it never returns to its caller.
     */
    private static void usage(String[] args) {
        System.err.println("Usage: \n service [--append] svacedir");
        System.exit(1);
    }

    /**
     * Hands the arguments to MainFunctionTemplate, whose exceptionMainWithCode builds the service
     * and runs it over standard input, returning exceptionMain's status.
     */
    public static void main(String[] args) {
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected int exceptionMainWithCode(String[] args) throws Exception {
                return new SvaceHashService(args).exceptionMain(System.in);
            }
        };
        template.mainTemplate(args, TOOL_NAME);
    }

    /**
     * Builds a service for a caller-supplied build directory and logger without reading the
     * environment or arguments. Mode is NORMAL, tar archiving is off, and the input dump goes to a
     * DevNullPrintStream. A DXR helper is always created under buildDir/dxr. approxProjectDirPath
     * stays null here; doWork takes its pool as a parameter and does not read it.
     */
    public SvaceHashService(File buildDir, boolean doAppend, ErrorOnlyLogger err) throws IOException {
        this.errLogger = err;
        this.appendBuildDir = buildDir;
        this.buildDirAddFileMode = getBuildDirAddFileMode(buildDir);
        this.dxrHelper =  makeDXRHelper(new File(appendBuildDir, "dxr"), err);
        this.doTarSource = false;
        this.sourceTarHelper = null;
        this.doAppend = doAppend;
        this.dump = new DevNullPrintStream();
        this.mode = SvaceBuildMode.NORMAL;
        this.incrementalBuildBaseHash = null;
        this.fullBuildHash = null;
    }

    /**
     * Reads configuration in a fixed order: the build directory from SVACE_BUILD_DIR (which must
     * already exist), log redirection, debug mode, flags, global settings, the link-mode probe,
     * optional DXR and tar helpers, then incremental mode and the full build hash. Failures of the
     * optional helpers are logged and leave the helper null. A missing or unknown required setting
     * throws ProgArgException.
     */
    public SvaceHashService(final String[] args) throws IOException {
        String appendBuildDirS = System.getenv("SVACE_BUILD_DIR");
        if (appendBuildDirS == null || appendBuildDirS.isEmpty()) {
            throw new ProgArgException("Fatal error: Envvar SVACE_BUILD_DIR isn't set; could not append");
        }
        appendBuildDir = new File(appendBuildDirS);
        if (!appendBuildDir.isDirectory()) {
            throw new ProgArgException("Fatal error: Directory '" + appendBuildDirS + "' specified with envvar SVACE_BUILD_DIR doesn't exist; could not append");
        }
        // Points every log file at the build directory; for example, the suffix -input.log gives
        // <build dir>/svace-hash-input.log. Set before the log streams below are opened, so they
        // are created there.
        CommonSvLogUtils.setFilesProvider(new FilesProvider() {
            @Override
            public File getOutputFile(String logSuffix) {
                return new File(appendBuildDir, TOOL_NAME + logSuffix);
            }

            @Override
            public File getOutputFile(String subFolderName, String logSuffix) {
                File dir = new File(appendBuildDir, subFolderName);
                return new File(dir, TOOL_NAME + logSuffix);
            }
        }, true);

        // Any value of SVACE_DEBUG, even an empty one, turns debug mode on, and only then is a
        // debug log stream opened.
        boolean reportDebug = System.getenv("SVACE_DEBUG") != null;
        CommonStaticScope.setDebugMode(reportDebug);

        PrintStream errStream = SvLog.error;
        PrintStream dbgStream = null;
        if (reportDebug) {
            dbgStream = CommonSvLogUtils.getLogStream(DBG_LOG_SUFFIX);
        }
        errLogger = new ErrorOnlyLogger(errStream, dbgStream);
        dump = CommonSvLogUtils.getLogStream(INPUT_LOG_SUFFIX);

        // Must run before the helpers below are made, because it sets doDXR, doTarSource,
        // keepIntermediateSource and merge.
        readArgs(args);
        if (approxProjectDirPath == null) {
            usage(args);
        }

        CommonStaticScope.initRunEnv();
        Settings settings = new Settings();
        CommonStaticScope.setQuietMode(true);
        CommonStaticScope.applySystemSettings(settings);
        CommonStaticScope.setSettings(settings);
        
        // Creates and deletes two probe files in the build directory. Files.createFile does not
        // overwrite, so a leftover probe file makes this throw.
        buildDirAddFileMode = getBuildDirAddFileMode(appendBuildDir);

        DXRHelperService possibleDXRHelper = null;
        if (doDXR) {
            try {
                possibleDXRHelper = makeDXRHelper(new File(appendBuildDir, "dxr"), errLogger);
            } catch (Exception e) {
                possibleDXRHelper = null;

                CommonSvLogUtils.writeExceptionToErrLog("Svace: Failed to init DXR subsystem; source markup data will not be available.", e);
            }
        }
        dxrHelper = possibleDXRHelper;

        SourceTarService possibleSourceTarHelper = null;
        if (doTarSource) {
            try {
                // The last argument is true unless --keep-intermediate-source was given.
                possibleSourceTarHelper = makeSourceTarHelper(appendBuildDir, errLogger, !keepIntermediateSource);
            } catch (Exception e) {
                possibleSourceTarHelper = null;

                CommonSvLogUtils.writeExceptionToErrLog("Failed to init source archiving subsystem; sources for analysis won't be available.", e);
            }
        }
        sourceTarHelper = possibleSourceTarHelper;
        
        // With a base build, SVACE_INCREMENTAL_BUILD_MODE must be exactly update or incremental.
        // Without one, mode is NORMAL and merge is forced off whatever --merge said.
        SvaceHash previousBuildHash = getPreviousBuildHashFromEnv();

        if (previousBuildHash == null) {
            mode = SvaceBuildMode.NORMAL;
            this.incrementalBuildBaseHash = null;
            merge = false;
        } else {
            String incMode = System.getenv("SVACE_INCREMENTAL_BUILD_MODE");
            if ("update".equals(incMode)) {
                mode = SvaceBuildMode.UPDATE;
                this.incrementalBuildBaseHash = previousBuildHash;
            } else if ("incremental".equals(incMode)) {
                mode = SvaceBuildMode.INCREMENTAL;
                this.incrementalBuildBaseHash = previousBuildHash;
            } else {
                throw new ProgArgException("Unknown SVACE_INCREMENTAL_BUILD_MODE");
            }
        }
        String fullHashStr = System.getenv("SVACE_FULL_BUILD_OBJECT");
        if (fullHashStr != null) {
            this.fullBuildHash = SvaceHash.makeSvaceHash(fullHashStr, SvaceObjectsType.BUILD);
        } else {
            this.fullBuildHash = null;
        }
    }

    /**
     * Flags may come in any order. The first argument that is not a known flag becomes the project
     * directory path, and any further one calls usage, which exits. Example: --append /proj
     * --debug sets doAppend, approxProjectDirPath=/proj and doDebug; a trailing /other would end
     * the process with status 1.
     */
    private void readArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--append")) {
                doAppend = true;
                continue;
            }
            if (arg.equals("--assemble")) {
                doAssemble = true;
                continue;
            }
            if (arg.equals("--debug")) {
                doDebug = true;
                continue;
            }
            if (arg.equals("--enable-dxr")) {
                doDXR = true;
                continue;
            }
            if (arg.equals("--enable-tar")) {
                doTarSource = true;
                continue;
            }
            if (arg.equals("--save-event-log")) {
                saveEventLog = true;
                continue;
            }
            if (arg.equals("--keep-intermediate-source")) {
                keepIntermediateSource = true;
                continue;
            }
            if (arg.equals("--preserve-build-order")) {
                preserveBuildOrder = true;
                continue;
            }
            if (arg.equals("--signal-exit")) {
                doSignalExit = true;
                continue;
            }
            if (arg.equals("--merge")) {
                merge = true;
                continue;
            }
            if (null == approxProjectDirPath) {
                approxProjectDirPath = arg;
                continue;
            }
            usage(args);
        }
    }

    /**
     * Creates hash-src-link-src, tries to hard-link hash-src-link-dst to it, and removes both.
     * Only a failure of the link itself counts as no support; other IO errors propagate. The
     * finally block removes the source on both return paths.
     */
    private boolean buildDirSupportsHardLinks(File buildDir) throws IOException {
        Path buildDirPath = buildDir.toPath();
        Path src = buildDirPath.resolve("hash-src-link-src");
        Path dst = buildDirPath.resolve("hash-src-link-dst");
        Files.createFile(src);
        try {
            try {
                Files.createLink(dst, src);
            } catch (IOException e) { // hard links are not supported on this filesystem
                errLogger.logInfo("No hardlink support: " + e);
                return false;
            }

            // looks like hard links are supported on the partition, so source files
            // will be hard linked instead of copied for efficiency reasons
            Files.delete(dst);
        } finally {
            Files.delete(src);
        }
        return true;
    }

    private IObjectPool.AddPoolObjectMode getBuildDirAddFileMode(File buildDir) throws IOException {
        if (buildDirSupportsHardLinks(buildDir)) {
            return IObjectPool.AddPoolObjectMode.HARDLINK;
        } else {
            return IObjectPool.AddPoolObjectMode.COPY;
        }
        
    }
    
    /**
     * Returns null when SVACE_INCREMENTAL_BUILD_BASE is unset; otherwise the value is parsed as a
     * BUILD hash.
     */
    private SvaceHash getPreviousBuildHashFromEnv() {
        String oldBuildString = System.getenv("SVACE_INCREMENTAL_BUILD_BASE");
        if (oldBuildString == null) {
            return null;
        }
        return SvaceHash.makeSvaceHash(oldBuildString, SvaceObjectsType.BUILD);
    }

    /**
     * Opens the shared project session, runs doWork and reports the result. It returns 0 on
     * success and 1 after logging any exception. With --append nothing is reported, because doWork
     * returns null after caching. Otherwise the build hash goes to the console and to the
     * build-object file; when a base build exists and nothing new was produced, the base build's
     * hash is reported instead. The finally block stops DXR and closes the session even after a
     * failure, ignoring close errors.
     */
    public int exceptionMain(InputStream SystemIn) {
        Thread.currentThread().setName("Svace hashing service");
        ProjectDirectorySession session = null;

        try {
            session = ProjectDirectorySession.createShared(approxProjectDirPath, errLogger);
            SvaceBuild build = doWork(session.getPool(), doAssemble, doDXR, SystemIn);
            SvaceHash data = null;
            if (build != null) {
                data = build.getHash();
            }

            if (!doAppend) {
                if (mode != SvaceBuildMode.NORMAL && (data == null)) {
                    SvLog.console.println("/!\\ No data was intercepted, so all you get is last successfull build.");
                    data = incrementalBuildBase.getHash();
                }
                // Prints the literal text null when nothing was produced, and the result file is
                // then not written.
                SvLog.console.println(resultsPrefix + data);
                if (data != null) {
                    Utils.saveUTF8StringInFile(new File(appendBuildDir, HASHFILENAME), data.getAsciiHash());
                }
            }

            // Written after the result file, so the marker exists only if every earlier step
            // succeeded.
            if (doSignalExit) {
                try (OutputStream out = new FileOutputStream(new File(appendBuildDir, EXITFILENAME))) {
                    out.write(Utils.toASCII("OK"));
                }
            }

            return 0;
        } catch (Exception e) {
            errLogger.log(e);
            return 1;
        } finally {
            if (dxrHelper != null) {
                dxrHelper.stop();
            }
            if (session != null) {
                try {
                    session.close();
                } catch (SvaceProjectException ignore) {
                }
            }
        }
    }

    /**
     * Loads the full and base builds first, so a missing or incompatible build fails before any
     * input is read. Input comes from the cache file in assemble mode, or from the given stream
     * otherwise. After mainLoop it marks exiting, closes input and the dump, waits for the workers
     * and shuts down the pool. It then runs runlink, waits for the DXR and tar helpers and saves
     * Go data. Any logged error stops it there. An append-only run caches the records and returns
     * null; otherwise preprocessCapturedData builds the result.
     */
    public SvaceBuild doWork(ProjectDirectoryPool pool, boolean doAssemble, boolean doDXR,
                            InputStream SystemIn) throws IOException, SvaceProjectException {
        fullBuild = getAndValidateBuildObject(fullBuildHash, pool);
        incrementalBuildBase = getAndValidateBuildObject(incrementalBuildBaseHash, pool);

        // The cache file is needed only to append records (--append) or to read them back
        // (--assemble).
        File appendFile = null;
        if (doAssemble || doAppend) {
            appendBuildDir.mkdirs();
            appendFile = new File(appendBuildDir, CACHEFILENAME);
        }
        File tmpSrcDir = new File(appendBuildDir, TMP_SRC_DIR_NAME);
        tmpSrcDir.mkdir();

        // preserveBuildOrder is given to the collector here and to SvaceBuild.make later.
        SvaceHashDataCollector data = new SvaceHashDataCollector(preserveBuildOrder);

        // Workers reach the pool through this wrapper, carried in the config together with the
        // link mode, temporary source directory and DXR flag.
        SynchronizedPoolAccessInterface SPAI = new SynchronizedPoolAccessInterface(pool, errLogger);
        SvaceHashConfig config = new SvaceHashConfig(appendBuildDir, buildDirAddFileMode, tmpSrcDir,
                                                     doDXR, SPAI, errLogger);

        boolean fileMode;
        BufferedReader inputReader;
        // fileMode true stops readLine from echoing cached lines into the dump. When the cache
        // file is absent, an empty reader makes mainLoop end at once.
        if (doAssemble) {
            fileMode = true;
            if (appendFile.isFile()) {
                inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(appendFile),
                                                              StandardCharsets.UTF_8));
            } else {
                inputReader = new BufferedReader(new StringReader(""));
            }
        } else {
            fileMode = false;
            inputReader = new BufferedReader(new InputStreamReader(SystemIn, StandardCharsets.UTF_8));
        }
        // Polls the DXR working directory every 50 ms while input is processed, and makes one
        // final pass after exiting is set. doWork joins it only after the workers and runlink are
        // done.
        Thread dxrCsvCollector = null;
        if (config.doDXR) {
            dxrCsvCollector = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!exiting) {
                        processDXRData(dxrHelper);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new AssertionError();
                        }
                    }
                    processDXRData(dxrHelper); // one more pass for files left after exit
                }
            }, "DXR csv collector");
            dxrCsvCollector.start();
        }

        mainLoop(inputReader, fileMode, data, config);

        // Order matters here. exiting lets the DXR collector wind down, and the workers are
        // drained before shutdown, so their results are in data before runlink and serialization
        // read it.
        exiting = true;
        inputReader.close();
        dump.close();
        awaitAllWorkers();
        executors.shutdown();

        // UPDATE mode takes runlink results from the base build in
        // transferRunlinkResultsFromPreviousBuild instead of running runlink. Without captured BCs
        // there is nothing to link, and an --append-only run leaves linking to --assemble, which
        // has every BC.
        if (isBCCaptured(data) && (mode != SvaceBuildMode.UPDATE) && (doAssemble || !doAppend)) {
            collectRunlinkData(pool, data);
        }

        if (config.doDXR) {
            try {
                dxrCsvCollector.join();
            } catch (InterruptedException e) {
                throw new AssertionError();
            }
        }

        if (doTarSource && (sourceTarHelper != null)) {
            sourceTarHelper.waitFor();
        }

        // The Go map exists only when some worker registered Go data through addGoCompilationData;
        // the Go IR version file is read only in that case.
        if (!goCompIdToSvaceHashes.isEmpty()) {
            saveGoCompIdToSvaceHashes(pool, data);
            saveGoIRVersion(data);
        }

        // Errors logged by mainLoop, workers or runlink post-processing stop the run here, before
        // the cache is written or a build is assembled.
        if (errLogger.getErrCount() != 0) {
            throw new RuntimeException("Got errors before preprocessing phase");
        }

        // Append-only runs stop after caching, leaving DXR import, source archiving and build
        // assembly to a later --assemble run.
        if (doAppend && !doAssemble) { // append and exit
            serializeBuildData(appendFile, data);
            if (dxrHelper != null) {
                dxrHelper.stop();
            }
            return null;
        }

        return preprocessCapturedData(pool, data);
    }

    /**
     * Returns null for a null hash. Otherwise the build must exist in the pool and its distro
     * build config must be replaceable by the current one; if not, ProgArgException carries the
     * reason.
     */
    private SvaceBuild getAndValidateBuildObject(SvaceHash buildHash, ProjectDirectoryPool pool) {
        if (buildHash == null) {
            return null;
        }
        final SvaceBuild build =  (SvaceBuild) pool.getObject(buildHash);
        if (build == null) {
            throw new ProgArgException("Build object '" + buildHash.getAsciiHash() + "' not found");
        }

        try {
            build.ensureDistroBuildConfigIsReplaceableWithCurrent(pool);
        } catch (SvaceException e) {
            throw new ProgArgException(e.getMessage());
        }

        return build;
    }

    /**
     * Reads records until EXIT or end of input and submits one SvaceHashWorker per new record. An
     * exception from one record is logged and the loop goes on. A reg record creates a counter of
     * 1 for its compilation id and stores its named pipe. Each later record of that id raises the
     * counter before its worker is queued, and a rel record lowers it, releasing the pipe when it
     * reaches zero. Example: reg, two src records, then rel gives 1, 2, 3, then 2, so the pipe is
     * not released here, though the id is dropped from the local map.
     */
    private void mainLoop(BufferedReader inputReader, boolean fileMode, SvaceHashDataCollector data,
                          SvaceHashConfig config) {
        // Local to this loop; since ids are added here and removed on rel, a second reg for an id
        // still present throws.
        Map<String, AtomicInteger> compToNumJobs = new HashMap<>();

        while (true) {
            try { // continue on any sort of error
                FileMetaData fileData = readLine(inputReader, doAssemble, fileMode);
                if (fileData == FileMetaData.EXIT || fileData == null) {
                    break;
                }
                File file = fileData.file;
                String compilationId = fileData.compilationId;

                AtomicInteger numCompJobs = null;
                // Records without a compilation id skip counting altogether. A reg or rel line
                // with an empty id reaches the switch with a null type, which throws and is logged
                // by the catch below.
                if (compilationId != null) {
                    if (fileData.isRegisterCommand()) {
                        if (compToNumJobs.put(compilationId, new AtomicInteger(1)) != null) {
                            throw new RuntimeException("Compilation '" + compilationId + "' has already been registered");
                        }

                        compilationNamedPipes.put(compilationId, fileData.getNamedPipeFile());
                        continue;
                    }

                    numCompJobs = compToNumJobs.get(compilationId);
                    if (numCompJobs == null) {
                        throw new RuntimeException("Compilation '" + compilationId + "' must have been registered first");
                    }

                    if (fileData.isReleaseCommand()) {
                        int val = numCompJobs.decrementAndGet();
                        if (val == 0) {
                            releaseCompilation(compilationId);
                        }
                        compToNumJobs.remove(compilationId);
                        continue;
                    }
                }

                // if build-id was appended, check whether we need to do processing at all
                switch (fileData.type) {
                case BINARY_FILE:
                    // Binaries, plists, CSA commands and Go files are keyed by file name, sources
                    // by their path inside the chroot, and javac and kotlinc results by
                    // compilation id; a key already in data means the file was handled before.
                    if (data.has(FIELD.BC, file.getName())) {
                        continue;
                    }
                    break;
                case SOURCE_FILE: {
                    File virtualPath = fileData.fileInChroot;
                    if (data.hasSourceFile(virtualPath)) {
                        continue;
                    }
                    break;
                }
                case CLANG_PLIST_FILE:
                    if (data.has(FIELD.PLIST, file.getName())) {
                        continue;
                    }
                    break;
                case JAVAC_RESULT:
                    if (data.has(FIELD.JAVAC, fileData.compilationId)) {
                        continue;
                    }
                    break;
                case CSA_CMD:
                    if (data.has(FIELD.CSA_CMD, file.getName())) {
                        continue;
                    }
                    break;
                // CS compilations are never checked against earlier records.
                case CS_COMPILATION:
                    break;
                case KOTLINC_RESULT:
                    if (data.has(FIELD.KOTLINC, fileData.compilationId)) {
                        continue;
                    }
                    break;
                case GO_MODULE:
                    if (data.has(FIELD.GO_MODULE, file.getName())) {
                        continue;
                    }
                    break;
                case GO_CALL_GRAPH:
                    if (data.has(FIELD.GO_CALL_GRAPH, file.getName())) {
                        continue;
                    }
                    break;
                case GOA:
                    if (data.has(FIELD.GOA, file.getName())) {
                        continue;
                    }
                    break;
                // An unsupported type is logged but still breaks out to the submit below and gets
                // a worker.
                default:
                    errLogger.logError("Got File of unsupported type " + fileData.type
                                       + ": " + fileData.file);
                    break;
                }
                // Each queued worker of a registered compilation adds one to its counter, and the
                // worker receives that same counter.
                if (numCompJobs != null) {
                    numCompJobs.incrementAndGet();
                }
                executors.submit(new SvaceHashWorker(this, fileData, data, config, numCompJobs));
            } catch (Exception e) {
                errLogger.log(e);
            }
        }
    }

    /**
     * Runs runlink, then rewrites both of its outputs so each BC file name is paired with its
     * content hash from the BC map merged with the base build, and adds them to the pool. A hash
     * already present in data is logged as a duplicate, and the new file replaces it.
     */
    private void collectRunlinkData(final ProjectDirectoryPool pool,
                                    final SvaceHashDataCollector data) throws IOException {
        executeRunLink(pool);

        if (data.runlinkInfoHash != null) {
            errLogger.logError("Duplicate runlink info file");
        }

        Map<String, SvaceHash> BCs = getBcToHashMap(data, pool, incrementalBuildBase);

        File runlinkInfoFile = new File(appendBuildDir, RUNLINK_INFO_FILE);
        postProcessFiles(runlinkInfoFile, BCs);
        data.runlinkInfoHash = pool.addFile(runlinkInfoFile, SvaceObjectsType.RUNLINK_INFO_FILE,
                buildDirAddFileMode);

        if (data.srcPathInfoHash != null) {
            errLogger.logError("Duplicate sources path info file");
        }

        File srcpathInfoFile = new File(appendBuildDir, RUNLINK_SRCPATH_FILE);
        postProcessFiles(srcpathInfoFile, BCs);
        data.srcPathInfoHash = pool.addFile(srcpathInfoFile, SvaceObjectsType.SOURCE_PATH_FILE,
                buildDirAddFileMode);
    }

    /**
     * Builds the final objects in order: the DXR database and source archive, then an early null
     * if the source tree is empty. That check comes before any base-build merging, so
     * exceptionMain may fall back to the base hash. Next come mode-specific merging, the event
     * log, manifests and source config, and the BC map. SourceBuild and SvaceBuild are then added
     * to the pool and assembled under the build hash.
     */
    private SvaceBuild preprocessCapturedData(final ProjectDirectoryPool pool,
                                    final SvaceHashDataCollector data) throws IOException {
        SvLog.console.println("\nNow Svace will preprocess captured data.");
        SvaceHash dxrHash = createDxrHash(pool, data);
        if (doTarSource && (sourceTarHelper != null)) {
            doTarSource(pool, data);
        }

        TreeRepresentation systemRoot = data.getSourceTree();
        if (systemRoot.childrenFiles.isEmpty() && (systemRoot.getChildrenTrees().isEmpty())) {
            return null; // no data to report
        }

        if (merge) {
            expandIncrementalBuild(data, pool);
        }

        if (mode == SvaceBuildMode.UPDATE) {
            transferRunlinkResultsFromPreviousBuild(data, pool);
        } else if (mode == SvaceBuildMode.INCREMENTAL) {
            linkCurrentBuildWithPrevious(data, pool);
        }

        saveEventLogIfNeeded(data, pool);
    
        SvaceHash sourceConfigHash = null;
        // Without a full build, manifests are collected from the build directory and the source
        // config starts as null. With one, both come from that build.
        if (fullBuild == null) {
            collectAndroidManifests(pool, data);
        } else {
            copyAndroidManifests(fullBuild, data);
            SourceBuild oldSrcBuild = (SourceBuild) pool.getObject(fullBuild.getSource());
            sourceConfigHash = oldSrcBuild.getMetaData();
        }

        // fall back to a source config made from the current working directory
        if (sourceConfigHash == null) {
            sourceConfigHash = pool.makeSourceConfig(new File(System.getProperty("user.dir")));
        }

        // Written after merging, so the BC map also holds base-build entries that
        // expandIncrementalBuild added to data.
        data.BCMapHash = createBCMapHash(pool, data);
    
        SourceBuild srcBuild = SourceBuild.make(systemRoot.calculate(pool), dxrHash, sourceConfigHash);
        SvaceHash distroBuildConfigHash = pool.saveCurrentDistroBuildConfig();
        SvaceBuild build = SvaceBuild.make(data, srcBuild.getHash(), distroBuildConfigHash, preserveBuildOrder);
       
        pool.addObject(srcBuild);
        pool.addObject(build);
        SvaceHash result = build.getHash();
        pool.assemble(result);

        return build;
    }

    /**
     * Merges the LLVM, javac, kotlinc and Go IR versions with the parent's. Any conflict becomes
     * ProgArgException before the parent hash is recorded.
     */
    private void setAndValidateParentBuild(SvaceHashDataCollector data, SvaceBuild parent) {
        try {
            data.setLLVMVersion(parent.mergeLLVMVersion(data.getLLVMVersion()));
            data.setJavacExtVersion(parent.mergeJavacExtVersion(data.getJavacExtVersion()));
            data.setKotlincExtVersion(parent.mergeKotlincExtVersion(data.getKotlincExtVersion()));
            data.setGoIrVersion(parent.mergeGoIRExtVersion(data.getGoIrVersion()));
        } catch (SvaceException e) {
            throw new ProgArgException("Incompatible parent build: "
                                       + e.getMessage());
        }
        data.setParent(parent.getHash());
    }

    /**
     * Returns the pool hash of the DXR database, or null when DXR is off, the helper is missing,
     * or the import produced nothing. When DXR is off the helper is stopped here; otherwise
     * assembleDXRData stops it before importing. A missing dxr directory is only logged.
     */
    private SvaceHash createDxrHash(ProjectDirectoryPool pool, final SvaceHashDataCollector data) {
        if (doDXR && dxrHelper != null) {
            File csvDir = new File(appendBuildDir, "dxr");
            if (!csvDir.isDirectory()) {
                errLogger.logInfo("While dxr was enabled, no dxr data was found by svace build assembler.");
            }
            SvLog.console.println("Processing source code markup data...");
            File dbFile = DBImporter.createTempFile(dxrHelper.workingDirectory);
            File DB = assembleDXRData(dbFile, dxrHelper, new HashResolver(data.getSourceTree(), errLogger), errLogger, doDebug);
            if (DB != null) {
                return pool.addFile(DB, SvaceObjectsType.DXR, buildDirAddFileMode);
            } else {
                errLogger.logInfo("Unexpected error occured while collecting markup data. " +
                                  "Build object will not contain markup data. " +
                                  "For more information please enable '--debug' option for hash service.");
            }
        } else if (dxrHelper != null) {
            dxrHelper.stop();
        }

        return null;
    }

    /**
     * Adds the archive and the CSA command map only when the archive file exists and the helper
     * reports it is not empty; both are moved into the pool.
     */
    private void doTarSource(ProjectDirectoryPool pool, final SvaceHashDataCollector data) throws IOException {
        File tarResult = sourceTarHelper.getResultFile();
        if (tarResult.exists() && !sourceTarHelper.isEmpty()) {
            data.sourceTarHash = pool.addFile(tarResult,
                                              SvaceObjectsType.BINARY_FILE,
                                              IObjectPool.AddPoolObjectMode.MOVE_ONLY);
            File tarResultMapFile = saveMapToFile(csaCmdSources, "csa-cmd-map.txt");
            data.CSACmdSourceMap = pool.addFile(tarResultMapFile,
                                                SvaceObjectsType.BINARY_FILE,
                                                IObjectPool.AddPoolObjectMode.MOVE_ONLY);
        }
    }

    /**
     * The collector writes bcmap.txt in UTF-8, and the file is added with the build directory's
     * link mode.
     */
    private SvaceHash createBCMapHash(ProjectDirectoryPool pool, final SvaceHashDataCollector data)
            throws IOException {
        File BCMap = new File(appendBuildDir, "bcmap.txt");
        try (PrintStream out = new PrintStream(BCMap, StandardCharsets.UTF_8)) {
            data.storeBCMap(out);
        }
        return pool.addFile(BCMap, SvaceObjectsType.BINARY_FILE,
                buildDirAddFileMode);
    }

    /**
     * Writes one key;hash line per entry in the map's iteration order.
     */
    private File saveMapToFile(Map<String, SvaceHash> map, String fileName) throws IOException {
        File mapFile = new File(appendBuildDir, fileName);
        try (Writer writer = new BufferedWriter(new FileWriter(mapFile, StandardCharsets.UTF_8))) {
            for (Map.Entry<String, SvaceHash> entry : map.entrySet()) {
                writer.write(entry.getKey());
                writer.write(";");
                writer.write(entry.getValue().getAsciiHash());
                writer.write("\n");
            }
        }
        return mapFile;
    }

    /**
     * Writes compilationId;hash lines to go-hash-map.txt, clears the map, and moves the file into
     * the pool.
     */
    private void saveGoCompIdToSvaceHashes(ProjectDirectoryPool pool, final SvaceHashDataCollector data)
            throws IOException {
        File mapFile = new File(appendBuildDir, "go-hash-map.txt");
        try (Writer writer = new BufferedWriter(new FileWriter(mapFile, StandardCharsets.UTF_8))) {
            for (Map.Entry<SvaceHash, String> entry : goCompIdToSvaceHashes.entrySet()) {
                    writer.write(entry.getValue());
                    writer.write(";");
                    writer.write(entry.getKey().getAsciiHash());
                    writer.write("\n");
            }
        }
        goCompIdToSvaceHashes.clear();
        data.goCompIdToSvaceHashes = pool.addFile(mapFile,
                                                  SvaceObjectsType.BINARY_FILE,
                                                  IObjectPool.AddPoolObjectMode.MOVE_ONLY);
    }

    /**
     * Appends to go-ir the text between the first and second '=' of the first line of
     * ssadump.version, so version=1.2 yields go-ir1.2. A read failure becomes
     * SvaceProjectException.
     */
    private void saveGoIRVersion(final SvaceHashDataCollector data) {
        File versionFile = new File(appendBuildDir, "ssadump.version");
        StringBuilder goIrVersion = new StringBuilder("go-ir");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(versionFile), StandardCharsets.UTF_8)))
        {
            String strCurrentLine;
            strCurrentLine = br.readLine();
            goIrVersion.append(strCurrentLine.split("=")[1]);
        } catch (IOException e) {
            throw new SvaceProjectException("Couldn't read file with ssadump version.", "", e);
        }
        data.setGoIrVersion(Optional.of(goIrVersion.toString()));
    }

    /**
     * Acts only with --save-event-log. new-event.log exists after runlink ran with a base trace;
     * otherwise the plain event.log is stored.
     */
    private void saveEventLogIfNeeded(SvaceHashDataCollector data, ProjectDirectoryPool pool) {
        if (!saveEventLog) {
            return;
        }

        // Choose the new event log file
        File eventLogFile = new File(appendBuildDir, RUNLINK_EVENT_LOG_NEW);
        if (!eventLogFile.exists()) {
            eventLogFile = new File(appendBuildDir, RUNLINK_EVENT_LOG);
        }

        // Just add the event log
        data.eventLog = pool.addFile(eventLogFile, SvaceObjectsType.EVENT_LOG,
                                     buildDirAddFileMode);
    }

    /**
     * INCREMENTAL mode: makes the base build the parent and adds base sources that still exist but
     * were not captured again. It then stores a full BC map of base and new BCs, minus those tied
     * to sources no longer on disk.
     */
    private void linkCurrentBuildWithPrevious(
            final SvaceHashDataCollector data, final ProjectDirectoryPool pool) throws IOException {

        SvaceBuild previousBuild = incrementalBuildBase;
        setAndValidateParentBuild(data, previousBuild);

        mergeSources(data, pool, previousBuild);

        Map<String, SvaceHash> fullBCMap = getBcToHashMap(data, pool, previousBuild);

        Set<String> deletedSrcs = getDeletedSources(pool, previousBuild);

        // We need to filter out deleted BCs from map
        Set<String> deletedBCs = collectDeletedBCs(deletedSrcs, pool, previousBuild);
        // Without this filter, BCs of removed source files would stay in the full map carried into
        // later builds.
        fullBCMap.keySet().removeIf(x -> deletedBCs.contains(x));

        File fullBCMapFile = writeFullBCMapToFile(fullBCMap);

        data.fullBCMap = pool.addFile(fullBCMapFile, SvaceObjectsType.BINARY_FILE, IObjectPool.AddPoolObjectMode.MOVE_ONLY);
    }

    /**
     * Reads the base build's src-path-info, where each line has three space-separated fields. For
     * each line whose first field is a deleted source, it collects the second field. Malformed
     * lines are logged and skipped, and a base build without this file yields an empty set.
     */
    private Set<String> collectDeletedBCs(Set<String> deletedSrcs, ProjectDirectoryPool pool, SvaceBuild previousBuild) {
        SvaceHash srcPathHash = previousBuild.getSrcPathInfo();
        if (srcPathHash == null) {
            return CollectionUtils.createHashSet2();
        }

        Set<String> deletedBCs = CollectionUtils.createHashSet2();

        traverseSrcPathFile(srcPathHash, pool, x -> {
            String[] parsed = x.split(" ");
            if (parsed.length != 3) {
                errLogger.logError("Malformed description for old src-path-info found while incrementing it: ["
                                 + x + "]");
                return;
            }
            String srcPath = parsed[0];
            if (deletedSrcs.contains(srcPath)) {
                String bc = parsed[1];
                deletedBCs.add(bc);
            }
        });

        return deletedBCs;
    }

    /**
     * Feeds each line of a pooled file to the visitor. A missing object is ignored, and a read
     * error is logged, so the visitor may have seen only part of the file.
     */
    private void traverseSrcPathFile(SvaceHash srcPathHash, ProjectDirectoryPool pool, Consumer<String> visitor) {
        RealFileObject srcPathFileObject = (RealFileObject) pool.getObject(srcPathHash);
        if (srcPathFileObject == null) {
            return;
        }

        try (BufferedReader reader =
                new BufferedReader(new FileReader(srcPathFileObject.getFileForReading(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                visitor.accept(line);
            }
        } catch (IOException e) {
            errLogger.logError("Failed to read src-path-info file", e);
        }
    }

    /**
     * A base-build source counts as deleted when its original path no longer exists on this
     * machine.
     */
    private Set<String> getDeletedSources(ProjectDirectoryPool pool, SvaceBuild previousBuild) {
        Set<String> deleted = CollectionUtils.createHashSet2();

        TreeObject oldSources = getSourceTreeFromBuild(previousBuild, pool);
        Map<String, SvaceHash> fileMap = oldSources.enumerateSourceHashesRec(pool);

        for (String origPath : fileMap.keySet()) {
            File file = new File(origPath);
            if (!file.exists()) {
                deleted.add(origPath);
            }
        }

        return deleted;
    }

    /**
     * Base entries come first, from the full BC map or, if the base has none, its plain BC map;
     * current BCs then overwrite names they share. Example: base a.bc→H1 and b.bc→H2 with new
     * a.bc→H3 give a.bc→H3 and b.bc→H2.
     */
    private Map<String, SvaceHash> getBcToHashMap(SvaceHashDataCollector data, ProjectDirectoryPool pool, SvaceBuild previousBuild) {
        Map<String, SvaceHash> result = CollectionUtils.createHashMap2();
        
        if (previousBuild != null) {
            SvaceHash bcMapHash = previousBuild.getFullBCMap();
            if (bcMapHash == null) {
                bcMapHash = previousBuild.getBCMap();
            }
            RealFileObject bcMapFile = (RealFileObject) pool.getObject(bcMapHash);
            result.putAll(getBCMapFromFile(bcMapFile.getFileForReading()));
        }
        result.putAll(data.getUnsafe(FIELD.BC));
        return result;
    }

    /**
     * Parses lines of the form bc <content hash> <name>; lines of other types are ignored. Lines
     * not split into exactly three space-separated fields are logged and skipped. A read error is
     * logged and returns the entries read so far.
     */
    private Map<String, SvaceHash> getBCMapFromFile(File bcMapFile) {
        Map<String, SvaceHash> result = CollectionUtils.createHashMap2();

        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(bcMapFile), StandardCharsets.UTF_8));

            while ((line = reader.readLine()) != null) {
                String[] parsed = line.split(" ");
                if (parsed.length != 3) {
                    errLogger.logError("Malformed description for old build found while incrementing it: ["
                                       + line + "]");
                    continue;
                }
                
                final String linkNode;
                if (!parsed[0].equals("bc")) {
                    continue; // ignore other type of information
                } else {
                    // format: bc <content hash> <name>
                    linkNode = parsed[2];

                    SvaceHash contentHash = SvaceHash.makeSvaceHash(parsed[1], SvaceObjectsType.BINARY_FILE);
                    result.put(linkNode, contentHash);
                }
            }
        } catch (IOException e) {
            errLogger.logError("Failed to read old BC map.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return result;
    }

    /**
     * True when at least one BC was captured; runlink runs only then.
     */
    private boolean isBCCaptured(SvaceHashDataCollector data) {
        return !data.getUnsafe(FIELD.BC).isEmpty();
    }

    /**
     * Runs <svace dist>/prog/build-capture/runlink on event.log to produce linker-info.txt and
     * src-path-info.txt. With a base event log it also passes --incremental-base and asks for
     * new-event.log. A nonzero exit throws. The raw linker info is copied to orig-linker-info.txt
     * before postProcessFiles rewrites it in place.
     */
    private void executeRunLink(ProjectDirectoryPool pool) throws IOException {
        SvLog.console.println("Making linker interception information file...");
        String svaceDistro = CommonStaticScope.getRunEnv().getSvaceDist().getAbsolutePath();
        String pathToRunlink = Paths.get(svaceDistro, "prog", "build-capture", "runlink").toString();

        String srcpathInfo = new File(appendBuildDir, "src-path-info.txt").toString();
        String tracePath = new File(appendBuildDir, "event.log").toString();
        String previousTrace = getPreviousTraceLog(pool);
        File runlinkInfoFile = new File(appendBuildDir, "linker-info.txt");
        File outputLog = new File(appendBuildDir, "runlink-log.txt");
        String runlinkInfo = runlinkInfoFile.toString();

        List<String> cmd = CollectionUtils.createArrayList();
        cmd.addAll(Arrays.asList(pathToRunlink, tracePath, "--linker-info-output", runlinkInfo,
                                 "--src-path-output", srcpathInfo));
        // Only an incremental base build with a stored event log adds these options.
        if (previousTrace != null) {
            File newEventLog = new File(appendBuildDir, "new-event.log");
            cmd.addAll(Arrays.asList("--incremental-base", previousTrace,
                                     "--event-log-output", newEventLog.getAbsolutePath()));
        }
        // Standard output goes to runlink-log.txt and standard error is merged into it, so the
        // debug output sent to stderr below also lands in that file. putIfAbsent keeps a debug
        // level already set in the environment.
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO().redirectOutput(outputLog).redirectErrorStream(true);
        pb.environment().putIfAbsent("SVACE_BUILD_DEBUG_LEVEL", "ERROR");
        // send runlink debug output to stderr
        pb.environment().put("SVACE_BUILD_DEBUG_OUTPUT", "stderr");
        Process runlink = pb.start();

        int exitCode;
        try {
            exitCode = runlink.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (exitCode != 0) {
            throw new SvaceProjectException("Runlink exited with code " + exitCode,
                                            "Please report '" + tracePath + "' to Svace developers");
        }

        File origRunlinkOutFile = new File(appendBuildDir, "orig-linker-info.txt");
        FileUtils.copyFile(runlinkInfoFile, origRunlinkOutFile);
    }

    /**
     * Absolute path of the base build's event log inside the pool, or null if there is no base
     * build or it stored no event log.
     */
    private String getPreviousTraceLog(ProjectDirectoryPool pool) {
        if (incrementalBuildBase == null) {
            return null;
        }
        SvaceHash eventLogHash = incrementalBuildBase.getEventLog();
        if (eventLogHash == null) {
            return null;
        }
        RealFileObject baseEventLog = (RealFileObject) pool.getObject(eventLogHash);
        return baseEventLog.getFileForReading().getAbsolutePath();
    }

    /**
     * UPDATE mode: reuses the base build's event log. Unless runlink results are already stored,
     * it merges sources (skipped when --merge already did so), copies the deleted-source list and
     * stores a full BC map. It then rewrites the base runlink and source-path files with current
     * BC hashes. A missing base file stops the remaining steps, and IO errors are logged.
     */
    private void transferRunlinkResultsFromPreviousBuild(final SvaceHashDataCollector data, final ProjectDirectoryPool pool) {

        SvaceBuild build = incrementalBuildBase;
        setAndValidateParentBuild(data, build);

        SvaceHash eventLog = build.getEventLog();
        data.eventLog = eventLog;

        if (data.runlinkInfoHash != null) {
            SvLog.console.println("Runlink file has already been stored.");
            return;
        }

        if (!merge) {
            mergeSources(data, pool, build);
        }
        data.deletedSrc = build.getDeletedSources();

        Map<String, SvaceHash> fullBCMap = getBcToHashMap(data, pool, build);

        try {
            // Save updated full BC map in resulting build object
            File newBCMapFile = writeFullBCMapToFile(fullBCMap);
            data.fullBCMap = pool.addFile(newBCMapFile, SvaceObjectsType.BINARY_FILE, IObjectPool.AddPoolObjectMode.MOVE_ONLY);

            // A base build without runlink info keeps only the full BC map; the source-path file
            // is then not transferred either.
            if (build.getRunlinkInfo() == null) {
                SvLog.console.println("Runlink file does not exists.");
                return;
            }

            AbstractFileObject oldRunlinkObj = (AbstractFileObject) pool.getObject(build.getRunlinkInfo());
            File newRunlinkFile = mergeLinkerFile(oldRunlinkObj, fullBCMap, "Runlink");
            data.runlinkInfoHash = pool.addFile(newRunlinkFile, SvaceObjectsType.RUNLINK_INFO_FILE, IObjectPool.AddPoolObjectMode.MOVE_ONLY);

            if (build.getSrcPathInfo() == null) {
                SvLog.console.println("SrcPath-file does not exists.");
                return;
            }

            AbstractFileObject oldSrcPathObj = (AbstractFileObject) pool.getObject(build.getSrcPathInfo());
            File newSrcpathFile = mergeLinkerFile(oldSrcPathObj, fullBCMap, "Srcpath");
            data.srcPathInfoHash = pool.addFile(newSrcpathFile, SvaceObjectsType.SOURCE_PATH_FILE, IObjectPool.AddPoolObjectMode.MOVE_ONLY);

        } catch (IOException e) {
            errLogger.logError("Failed to expand build in update build mode.", e);
        }
    }

    /**
     * Adds a base-build source to the new tree only if the file still exists and its directory in
     * the new tree has no file of that name, so fresh captures win.
     */
    private void mergeSources(final SvaceHashDataCollector data, final ProjectDirectoryPool pool, SvaceBuild oldBuild) {
        TreeRepresentation newSrcs = data.getSourceTree();

        TreeObject oldSrcRoot = getSourceTreeFromBuild(oldBuild, pool);
        Map<String, SvaceHash> fileMap = oldSrcRoot.enumerateSourceHashesRec(pool);

        for (Map.Entry<String, SvaceHash> en : fileMap.entrySet()) {
            String origPath = en.getKey();
            File f = new File(origPath);
            if (!f.exists()) {
                continue;
            }
            TreeRepresentation repr = newSrcs.getTree(newSrcs, f.getParentFile());
            if (!repr.hasFile(f.getName())) {
                repr.addFile(f.getName(), en.getValue());
            }
        }
    }

    /**
     * Writes bc <hash> <name> lines, the layout getBCMapFromFile reads, to a temporary file in the
     * build directory that is later moved into the pool.
     */
    private File writeFullBCMapToFile(Map<String, SvaceHash> fullBCMap) throws IOException {
        File newBCMapFile = File.createTempFile("svace", ".bcstringmap", appendBuildDir);
        try (PrintWriter bcout = new PrintWriter(newBCMapFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, SvaceHash> en : fullBCMap.entrySet()) {
                String bcname = en.getKey();
                String contentHash = en.getValue().getAsciiHash();
                bcout.println("bc " + contentHash + " " + bcname);
            }
        }

        return newBCMapFile;
    }

    /**
     * Copies a base linker file line by line. The third field names the compiled file, and when
     * bcMap has it, the second field is replaced with the current hash. Example: libx.so OLD a.bc
     * with a.bc→NEW becomes libx.so NEW a.bc. Lines without exactly three fields are logged and
     * dropped.
     */
    private File mergeLinkerFile(AbstractFileObject OldLinkFileObj, Map<String, SvaceHash> bcMap, String filename) throws IOException {
        File newLinkerFile = File.createTempFile("svace", "." + filename, appendBuildDir);
        try (BufferedReader reader = new BufferedReader(new FileReader(OldLinkFileObj.getFileForReading(), StandardCharsets.UTF_8));
             PrintWriter writer = new PrintWriter(newLinkerFile, StandardCharsets.UTF_8)) {

            String line;
            while ((line = reader.readLine()) != null) {
                String[] parsed = line.split(" ");
                if (parsed.length != 3) {
                    errLogger.logError(filename + " file from previous update/full build is damaged."
                            + " Problem occured in line: " + line);
                    continue;
                }
                String linkNode = parsed[0];
                String compileHash = parsed[2];

                final String contentHash;
                if (bcMap.containsKey(compileHash)) {
                    contentHash = bcMap.get(compileHash).getAsciiHash();
                } else {
                    contentHash = parsed[1];
                }

                writer.println(linkNode + " " + contentHash + " " + compileHash);
            }
        }

        return newLinkerFile;
    }

    /**
     * Keys each copied manifest by its own hash string.
     */
    private void copyAndroidManifests(SvaceBuild build, SvaceHashDataCollector data) {
        Map<String, SvaceHash> collector = data.getUnsafe(FIELD.ANDROID_MANIFEST);
        for (SvaceHash manifestHash : build.getAndroidManifestList()) {
            collector.put(manifestHash.getAsciiHash(), manifestHash);
        }
    }

    /**
     * Adds each file in <build dir>/manifests under its file name; a missing directory leaves the
     * map unchanged.
     */
    private void collectAndroidManifests(ProjectDirectoryPool pool, final SvaceHashDataCollector data) {
        File manifestDir = new File(appendBuildDir, "manifests");
        File[] manifests = manifestDir.listFiles();
        if (manifests == null) {
            return;
        }
        Map<String, SvaceHash> manifestMap = data.getUnsafe(FIELD.ANDROID_MANIFEST);
        for (File manifest : manifests) {
            manifestMap.put(manifest.getName(),
                            pool.addFile(manifest, SvaceObjectsType.BINARY_FILE, buildDirAddFileMode));
        }
    }

    /**
     * Handles --merge: makes the base build the parent, raises the merge generation by one, and
     * adds every base source not captured again, including ones gone from disk; sources captured
     * again are recorded as rebuilt. Each line of the base BC map is then folded in. New BCs and
     * plists win over old ones, javac and kotlinc results with the same name are merged, and names
     * not captured are taken from the base.
     */
    private void expandIncrementalBuild(SvaceHashDataCollector data,
                                        ProjectDirectoryPool pool) {

        SvaceBuild build = incrementalBuildBase;
        setAndValidateParentBuild(data, build);
        data.setFAMergeGeneration(build.getFAMergeGeneration() + 1);

        RealFileObject oldBuildNames = (RealFileObject) pool.getObject(build.getBCMap());
        File sourceFile = oldBuildNames.getFileForReading();
        String line;
        BufferedReader reader = null;

        TreeRepresentation newSrcs = data.getSourceTree();

        Set<String> builtSrcs = CollectionUtils.createHashSet();

        TreeObject oldSrcRoot = getSourceTreeFromBuild(build, pool);
        Map<String, SvaceHash> fileMap = oldSrcRoot.enumerateSourceHashesRec(pool);
        for (Map.Entry<String, SvaceHash> en : fileMap.entrySet()) {
            String origPath = en.getKey();
            File f = new File(origPath);
            TreeRepresentation repr = newSrcs.getTree(newSrcs, f.getParentFile());
            if (!repr.hasFile(f.getName())) {
                newSrcs.getTree(newSrcs, f.getParentFile()).addFile(f.getName(), en.getValue());
            } else {
                builtSrcs.add(origPath);
            }
        }

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), StandardCharsets.UTF_8));
            Map<String, SvaceHash> newBCs = data.getUnsafe(FIELD.BC);
            Map<String, SvaceHash> newJavacResults = data.getUnsafe(FIELD.JAVAC);
            Map<String, SvaceHash> newKotlincResults = data.getUnsafe(FIELD.KOTLINC);
            Map<String, SvaceHash> newPlistResults = data.getUnsafe(FIELD.PLIST);


            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any spaces inside the name field.
                String[] parsed = line.split(" ", 3);
                if (parsed.length != 3) {
                    errLogger.logError("Malformed description for old build found while incrementing it: ["
                                       + line + "]");
                    continue;
                }
                Map<String, SvaceHash> target;
                SvaceObjectsType type;
                if (parsed[0].equals("bc")) {
                    target = newBCs;
                    type = SvaceObjectsType.BINARY_FILE;
                } else if (parsed[0].equals("javac")) {
                    target = newJavacResults;
                    type = SvaceObjectsType.JAVAC_RESULT;
                } else if (parsed[0].equals("kotlinc")) {
                    target = newKotlincResults;
                    type = SvaceObjectsType.KOTLINC_RESULT;
                } else if (parsed[0].equals("plist")) {
                    target = newPlistResults;
                    type = SvaceObjectsType.CLANG_PLIST_FILE;
                } else {
                    errLogger.logError("Malformed description for old build found while incrementing it: unknown object type ["
                                       + parsed[0] + "]");
                    continue;
                }
                SvaceHash oldHash = SvaceHash.makeSvaceHash(parsed[1], type);
                String name = parsed[2];
                // A name present in both builds is never simply overwritten: binaries and plists
                // keep the new data, and bytecode compiler results are merged.
                if (target.containsKey(name)) {
                    switch (type) {
                    case BINARY_FILE:
                    case CLANG_PLIST_FILE:
                        errLogger.logInfo("INCREMENTAL: ignoring data from old build ["
                                + name + "]");
                        break;
                    case JAVAC_RESULT:
                    case KOTLINC_RESULT: {
                        SvaceHash newHash = target.get(name);
                        SvaceHash mergedHash = mergeBytecodeCompilerResults(pool, oldHash, newHash, builtSrcs,
                                                                            data.getFAMergeGeneration());
                        target.put(name, mergedHash);
                        errLogger.logInfo("INCREMENTAL: mergeing data from old build ["
                                + name + "] :" + oldHash + "+" + newHash + "=" + mergedHash);
                        break;
                    }
                    default:
                        throw new AssertionError();
                    }
                } else {
                    // Names captured only in the base build are carried over with their old hash.
                    target.put(name, oldHash);
                    errLogger.logInfo("INCREMENTAL: adding data from old build ["
                            + name + "] " + oldHash);
                }
            }
        } catch (IOException e) {
            throw new SvaceProjectException("Failed to merge data from old build.", "", e);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignore) { }
            }
        }
    }

    /**
     * Loads both results as JavacResult, for kotlinc results too, merges them using the rebuilt
     * sources and generation, adds the merged object to the pool and returns its hash.
     */
    private static SvaceHash mergeBytecodeCompilerResults(ProjectDirectoryPool pool, SvaceHash oldHash, SvaceHash newHash, Set<String> builtSrcs, int faMergeGeneration) throws IOException {
        JavacResult baseJavacResult = (JavacResult) pool.getObject(oldHash);
        JavacResult newJavacResult = (JavacResult) pool.getObject(newHash);
        JavacResult merged = JavacResult.merge(baseJavacResult, newJavacResult, builtSrcs, faMergeGeneration, pool);
        pool.addObject(merged);
        return merged.getHash();
    }

    /**
     * Follows build, then SourceBuild, then its tree hash, to the TreeObject in the pool.
     */
    private TreeObject getSourceTreeFromBuild(SvaceBuild build, ProjectDirectoryPool pool) {
        SvaceHash oldSrcHash = build.getSource();
        SourceBuild oldSrcBuild = (SourceBuild) pool.getObject(oldSrcHash);
        SvaceHash oldSrcTree = oldSrcBuild.getTree();
        return (TreeObject) pool.getObject(oldSrcTree);
    }

    /**
     * Rewrites each line link-name child as link-name value child, splitting at the last space. A
     * .bc child takes its hash from bcs and is dropped if absent; any other child is repeated as
     * the value. Example: libx.so a.bc with a.bc→H gives libx.so H a.bc, and libx.so liby.so gives
     * libx.so liby.so liby.so. Input is read in the default charset and written back in UTF-8. A
     * line without a space ends the rewrite with a logged error.
     */
    private void postProcessFiles(File runlinkData, Map<String, SvaceHash> bcs) throws InternalSvaceProjectException {
        List<String> lines;
        try {
            lines = Files.readAllLines(runlinkData.toPath(), Charset.defaultCharset());
        } catch (IOException e) {
            errLogger.logError("Error reading runlink/srcpath info file: " + e.toString());
            return;
        }

        try (PrintWriter writer = new PrintWriter(runlinkData, StandardCharsets.UTF_8)) {
            for (String line : lines) {
                int linkNameLen = line.lastIndexOf(' ');
                if (linkNameLen == -1) {
                    throw new IOException("wrong format (no separator) in line '" + line + "'");
                }
                String linkName = line.substring(0, linkNameLen);
                String childName = line.substring(linkNameLen + 1);
                String bcHashOrNodeName = null;
                if (childName.endsWith(".bc")) {
                    SvaceHash bcHash = bcs.get(childName);
                    if (bcHash == null) {
                        continue;
                    }
                    bcHashOrNodeName = bcHash.getAsciiHash();
                } else { // nm -> ghost BC
                    bcHashOrNodeName = childName;
                }
                writer.println(linkName + " " + bcHashOrNodeName + " " + childName);

            }
        } catch (IOException e) {
            errLogger.logError("Error writing runlink/srcpath info file: " + e.toString());
            return;
        }
    }

    /**
     * Appends this run's records to the cache under an exclusive file lock, so parallel --append
     * runs write whole blocks. The writer's try-with-resources closes the stream before the
     * finally runs, which releases the lock with the channel; isValid guards the explicit release.
     */
    private static void serializeBuildData(File file, SvaceHashDataCollector data) throws IOException {

        try (FileOutputStream str = new FileOutputStream(file, true)) {
            FileLock lock = str.getChannel().lock();
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(str, StandardCharsets.UTF_8))) {
                for (Map.Entry<String, SvaceHash> entry : data.getUnsafe(FIELD.BC).entrySet()) {
                    // Each record is written in the layout readLine parses in assemble mode:
                    // type, hash, empty chroot, path. javac and kotlinc records also carry an empty
                    // compilation id after the type, src records an empty compilation id and
                    // encoding.
                    writer.write("bc"); // 0
                    writer.write(";");
                    writer.write(entry.getValue().getAsciiHash()); //1
                    writer.write(";;"); // 2
                    writer.write(entry.getKey()); // 3
                    writer.write("\n");
                }
                for (Map.Entry<String, SvaceHash> entry : data.getUnsafe(FIELD.PLIST).entrySet()) {
                    writer.write("plist"); // 0
                    writer.write(";");
                    writer.write(entry.getValue().getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write(entry.getKey()); // 3
                    writer.write("\n");
                }
                for (Map.Entry<String, SvaceHash> entry : data.getUnsafe(FIELD.JAVAC).entrySet()) {
                    writer.write("javac"); // 0
                    writer.write(";;");
                    writer.write(entry.getValue().getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write(entry.getKey()); // 3
                    writer.write("\n");
                }
                for (Map.Entry<String, SvaceHash> entry : data.getUnsafe(FIELD.KOTLINC).entrySet()) {
                    writer.write("kotlinc"); // 0
                    writer.write(";;");
                    writer.write(entry.getValue().getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write(entry.getKey()); // 3
                    writer.write("\n");
                }
                if (data.runlinkInfoHash != null) {
                    writer.write("runlink"); // 0
                    writer.write(";");
                    writer.write(data.runlinkInfoHash.getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write(""); // 3
                    writer.write("\n");
                }
                if (data.srcPathInfoHash != null) {
                    writer.write("srcpath"); // 0
                    writer.write(";");
                    writer.write(data.srcPathInfoHash.getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write("\n");
                }

                for (SvaceHash hash : data.csLiteDBFiles) {
                    writer.write("litedb");
                    writer.write(";");
                    writer.write(hash.getAsciiHash()); // 1
                    writer.write(";;"); // 2
                    writer.write("\n");
                }

                serializeSourceData("/", writer, data.getSourceTree());
            } finally {
                if (lock.isValid()) {
                    lock.release();
                }
            }
        }
    }

    /**
     * Walks the tree depth first, child directories before files, building each path from the
     * root. A file x in /a/b gives src;;;<hash>;;/a/b/x, the six fields readLine expects for src
     * in assemble mode.
     */
    private static void serializeSourceData(String prefix, Writer writer,
                                            TreeRepresentation systemRoot) throws IOException {
        Map<String, TreeRepresentation> children = systemRoot.getChildrenTrees();
        for (Map.Entry<String, TreeRepresentation> repr : children.entrySet()) {
            serializeSourceData(prefix + repr.getKey() + "/", writer, repr.getValue());
        }
        for (treeItem repr : systemRoot.childrenFiles) {
            writer.write("src"); // 0
            writer.write(";;;");
            writer.write(repr.getHash().getAsciiHash()); // 1
            writer.write(";;"); // 2
            writer.write(prefix); // 3
            writer.write(repr.getName()); // 4
            writer.write("\n");
        }
    }

    /**
     * Same as the two-argument form, logging to a SysErrLogger.
     */
    public static DXRHelperService makeDXRHelper(File dxrDir) throws IOException {
        return makeDXRHelper(dxrDir, new SysErrLogger());
    }

    /**
     * Makes sure dxrDir is a directory, deleting any plain file of that name first. It then
     * creates the data and cache files if missing and builds the helper over that directory.
     */
    public static DXRHelperService makeDXRHelper(File dxrDir, ILogger errLogger) throws IOException {
        File dxrDataFile = new File(dxrDir, SvaceHashService.DXRDATAFILENAME);
        File dxrCacheFile = new File(dxrDir, SvaceHashService.DXRCACHEFILENAME);
        if (!dxrDir.isDirectory()) {
            dxrDir.delete();
            dxrDir.mkdir();
        }
        dxrDataFile.createNewFile();
        dxrCacheFile.createNewFile();
        return new DXRHelperService(dxrDataFile, dxrCacheFile, dxrDir, errLogger);
    }

    /**
     * Passes each entry of the working directory to processFile; does nothing when the helper is
     * null or its directory is gone.
     */
    public static void processDXRData(DXRHelperService dxrHelper) {
        if (dxrHelper == null || !dxrHelper.workingDirectory.isDirectory()) {
            return;
        }
        for (File f : dxrHelper.workingDirectory.listFiles()) {
            dxrHelper.processFile(f);
        }
    }

    /**
     * Stops the helper first so its working directory stops changing, then imports it into dbFile.
     * Returns null without a helper.
     */
    public static File assembleDXRData(File dbFile, DXRHelperService dxrHelper, IDXRFileHashResolver resolver,
                                       ILogger errLogger, boolean doDebug) throws InternalSvaceProjectException {
        if (dxrHelper != null) {
            dxrHelper.stop();
            return DXRDBImporter.process(dxrHelper.workingDirectory, dbFile, resolver, errLogger, doDebug);
        }
        return null;

    }

    /**
     * The archive is source.tar.zst inside dir; removeFiles is passed through to SourceTarService.
     */
    public static SourceTarService makeSourceTarHelper(File dir,
                                                       ILogger errLogger, boolean removeFiles) throws IOException {
        File tarFile = new File(dir, SOURCETARFILENAME);

        return new SourceTarService(tarFile, errLogger, removeFiles);
    }

    private static SvaceProjectException createFormatException(final String line) {
        return new SvaceProjectException("Malformed input: <" + line + ">",
                                         "please make sure your input has format <bc|plist|src>;;<chroot-path?>;<path>");
    }

    /**
     * Returns the next record, EXIT for the line exit;, or null at end of input. Blank lines are
     * skipped, and in stream mode every other line is echoed to the dump. The field count is 3,
     * plus one each for a hash in assemble mode, a compilation id (src, srccopy, javac, kotlinc,
     * reg, rel, gocg, gomodule) and an encoding (src, srccopy). Example: src;;utf-8;;/p/a.c in
     * stream mode has 5 fields: the type, an empty id that becomes null, encoding UTF-8, an empty
     * chroot that becomes null, and the path.
     */
    private FileMetaData readLine(BufferedReader input, boolean doAssembleExistingData, boolean fileMode) throws SvaceProjectException, IOException {
        String line = input.readLine();
        if (line == null) {
            return null;
        }
        do {
            if (line.isEmpty()) {
                continue; // skip blank lines
            }
            if (!fileMode) {
                dump.println(line);
            }
            if ("exit;".equals(line)) {
                return FileMetaData.EXIT;
            }
            boolean hasHash = doAssembleExistingData;
            boolean hasCompId = hasCompilationIdField(line);
            boolean hasSrcEncoding = hasSrcEncodingField(line);
            int numItems = 3 + (hasHash?(1):(0)) + (hasCompId?(1):(0)) + (hasSrcEncoding?(1):(0));
            // The limit keeps ';' inside the final path field and keeps empty trailing fields, so
            // a path containing semicolons still parses; a line with too few fields throws.
            String[] data = line.split(";", numItems);
            if (data.length != numItems) {
                throw createFormatException(line);
            }
            int index = 0;
            String fileType = data[index++];
            String compilationId = null;
            if (hasCompId) {
                compilationId = data[index++];
                if (compilationId.isEmpty()) {
                    compilationId = null;
                }
            }
            String srcEncoding = null;
            if (hasSrcEncoding) {
                // Upper-cased with the root locale, so the result does not depend on the default
                // locale.
                srcEncoding = data[index++].toUpperCase(Locale.ROOT);
                if (srcEncoding.isEmpty()) {
                    srcEncoding = null;
                } else if (srcEncoding.equals(".CURCP")) {
                    srcEncoding = NATIVE_ENCODING;
                }
            }
            String fileHash = null;
            if (hasHash) {
                fileHash = data[index++];
            }
            String chrootPath = Platform.fixWindowsPath(data[index++]);
            String filePath = Platform.fixWindowsPath(data[index++]);
            boolean isCopy = false;
            SvaceObjectsType type;
            switch (fileType) {
            case "bc":
                type = SvaceObjectsType.BINARY_FILE;
                break;
            case "plist":
                type = SvaceObjectsType.CLANG_PLIST_FILE;
                break;
            case "javac":
                type = SvaceObjectsType.JAVAC_RESULT;
                break;
            case "kotlinc":
                type = SvaceObjectsType.KOTLINC_RESULT;
                break;
            case "src":
                type = SvaceObjectsType.SOURCE_FILE;
                break;
            case "srccopy":
                type = SvaceObjectsType.SOURCE_FILE;
                isCopy = true;
                break;
            case "csacmd":
                type = SvaceObjectsType.CSA_CMD;
                break;
            case "litedb":
                type = SvaceObjectsType.CS_COMPILATION;
                break;
            case "reg":
                type = null; //named pipe case
                break;
            case "rel":
                type = null; //named pipe case
                break;
            case "goa-result":
                type = SvaceObjectsType.GOA;
                break;
            case "gocg":
                type = SvaceObjectsType.GO_CALL_GRAPH;
                break;
            case "gomodule":
                type = SvaceObjectsType.GO_MODULE;
                break;
            default:
                throw createFormatException(line);
            }
            File chroot = chrootPath.isEmpty() ? null : new File(chrootPath);
            File target;
            // bc, plist and csacmd paths are taken relative to the build directory; for other
            // types an empty path becomes null.
            if (hasBuildDirRelativePath(fileType)) {
                target = new File(appendBuildDir, filePath);
            } else {
                target = filePath.isEmpty() ? null : new File(filePath);
            }

            if (chroot != null && target == null) {
                throw new SvaceProjectException("Path is empty for non empty chroot path: <" + line + ">",
                                                "please make sure your input has format <bc|plist|src>;;<chroot-path?>;<path>");
            }
            // In assemble mode the stored hash is parsed with the record's type.
            SvaceHash hash = (doAssembleExistingData) ? SvaceHash.makeSvaceHash(fileHash, type) : null;
            return new FileMetaData(type, chroot, target, hash, compilationId, srcEncoding, isCopy);
        } while ((line = input.readLine()) != null);
        return null;
    }

    /**
     * True only for bc, plist and csacmd.
     */
    private static boolean hasBuildDirRelativePath(final String fileType) {
        final boolean cond = fileType.equals("bc") || fileType.equals("plist")
            || fileType.equals("csacmd");
        if (!cond) {
            return false;
        }
        return true;
    }

   /**
    * Matches on the type prefix with its separator, so gocg; matches but a type like srcx does
    * not.
    */
   private static boolean hasCompilationIdField(final String line) {
       final String SCOL = ";";
       final boolean cond = line.startsWith("src" + SCOL) || line.startsWith("javac" + SCOL)
           || line.startsWith("kotlinc" + SCOL)
           || line.startsWith("reg" + SCOL) || line.startsWith("rel" + SCOL)
           || line.startsWith("srccopy" + SCOL)
           || line.startsWith("gocg" + SCOL)
           || line.startsWith("gomodule" + SCOL);
       if (!cond) {
           return false;
       }
       return true;
   }

    /**
     * Only src and srccopy records carry an encoding field.
     */
    private static boolean hasSrcEncodingField(final String line) {
        final String SCOL = ";";
        final boolean cond = line.startsWith("src" + SCOL) || line.startsWith("srccopy" + SCOL);
        if (!cond) {
            return false;
        }
        return true;
    }

    /**
     * Public hooks for the worker count; nothing in this class calls them, it only waits on the
     * result.
     */
    public void increaseWorkers() {
        activeWorkers.incrementAndGet();
    }

    public void decreaseWorkers() {
        activeWorkers.decrementAndGet();
    }

    /**
     * Polls every 100 ms and swallows interrupts, so it returns only once the count is zero.
     */
    private void awaitAllWorkers() {
        while (activeWorkers.get() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Removes the pipe for the id, opens it for writing and closes it at once, which gives the
     * process reading the named pipe an end-of-file. Opening a pipe for writing waits until a
     * reader has it open. IO errors are logged.
     */
    public void releaseCompilation(String compilationId) {
        File namedPipeFile = compilationNamedPipes.remove(compilationId);
        if (CommonStaticScope.isDebugMode()) {
            errLogger.logInfo("releasing " + namedPipeFile.getName());
        }
        try {
            new FileOutputStream(namedPipeFile).close();
        } catch (IOException e) {
            errLogger.log(e);
        }
    }

    /**
     * Does nothing without a tar helper. Locking the helper serializes concurrent callers and
     * guards csaCmdSources, which is a plain linked map.
     */
    public void addCSACompilationData(String sourceFile, SvaceHash cmdHash) {
        if (sourceTarHelper != null) {
            synchronized (sourceTarHelper) {
                try {
                    sourceTarHelper.addFile(sourceFile);
                    csaCmdSources.put(sourceFile, cmdHash);
                } catch (IOException e) {
                    errLogger.log(e);
                }
            }
        }
    }

    /**
     * Keyed by hash, so a different id for the same hash replaces the earlier one after logging
     * the conflict; repeating the same id is silent.
     */
    public void addGoCompilationData(String compilationId, SvaceHash goHash ) {
        String prev = goCompIdToSvaceHashes.put(goHash, compilationId);
        if (prev != null && !prev.equals(compilationId)) {
            errLogger.logError("Svace hash: '" + goHash.getAsciiHash() + "' has two compilation ids: '"+ compilationId + "' and '" + prev + "'.");
        }
    }
}

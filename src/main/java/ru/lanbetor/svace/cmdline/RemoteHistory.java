/*
 * Runs a command-line tool that uses a remote server either to analyze a local build or to push
 * local analysis results into remote history. The parsed argument list is consumed in a fixed
 * order: the first element supplies host, port and path, and the second is the remote command,
 * which also selects the local project directory. A shared project session is opened from that
 * directory before the command runs and is closed in a finally block, and every helper that reads
 * the session field relies on this order. For analyze, a task object is stored in the local pool
 * and run remotely, and the result hashes reported through the progress listener are checked
 * against the pool and copied as files into the results directory. For history import, the build
 * and results are checked in the local pool and the build's source hash is pushed with the
 * results.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

import ru.lanbetor.svace.cmdline.remote.CmdlineAuth;
import ru.lanbetor.svace.cmdline.remote.CmdlineProgress;
import ru.lanbetor.svace.cmdline.remote.CmdlineTransferProgress;
import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceAnalysisTask;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.NDListener;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceTaskObject;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.util.RemoteAnalysisHelper;
import ru.lanbetor.svace.projectdir.util.cli.CmdlineArgsParser;
import ru.lanbetor.svace.projectdir.util.cli.CommandWithArgs;
import ru.lanbetor.svace.projectdir.util.cli.ParseException;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceTransferCallbacks;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.RunEnvironment;
import ru.lanbetor.svace.util.Utils;

/**
 * One instance is created per invocation in entryPoint, so the session field serves a single
 * command.
 */
public class RemoteHistory {

    /**
     * Passed both to mainTemplate and to CommonSvLogUtils.setDefaultFilesProvider, so it names the
     * tool in the template and in the log file setup.
     */
    private static final String TOOL_NAME = "remote";
    /**
     * One logger is shared by session creation, the remote analysis start and the remote push.
     */
    private final ILogger logger = new SysErrLogger();
    /**
     * Null until entryPointImpl creates it; closeSession allows for null.
     */
    private ProjectDirectorySession session;

    /**
     * The anonymous MainFunctionTemplate overrides exceptionMain to call entryPoint, and
     * mainTemplate receives the arguments and TOOL_NAME.
     */
    public static void main(String[] args) {
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args) throws Exception {
                entryPoint(args);
            }
        };
        template.mainTemplate(args, TOOL_NAME);
    }

    public static void entryPoint(String[] args) {
        try {
            // A null list means usage was printed for --help, so no command runs and no session is
            // opened.
            LinkedList<CommandWithArgs> cmdline = readAndCheckCmdArgs(args);
            if (cmdline != null) {
                new RemoteHistory().entryPointImpl(cmdline);
            }
        } catch (ParseException e) {
            // Parse errors leave this method wrapped in the unchecked ProgArgException.
            throw new ProgArgException(e);
        }
    }

    public void entryPointImpl(LinkedList<CommandWithArgs> cmdline) throws ParseException {
        // readPathHostAndPort removes the first element, so the remove() below takes the second
        // element as the remote command; checkCmdArgs guarantees at least two. For example,
        // "--host h history import" yields the options element, then history. Further elements are
        // not read.
        RemoteAnalysisHelper helper = readPathHostAndPort(cmdline);
        CommandWithArgs remoteCommand = cmdline.remove();
        // The session is created outside the try, so if creation throws there is nothing for
        // closeSession to close.
        session = createProjectDirectorySession(remoteCommand, logger);
        try {
            runRemoteCommand(helper, remoteCommand);
        } finally {
            closeSession();
        }
    }

    /**
     * A failure to close is swallowed, so it cannot replace an exception already thrown by the
     * remote command inside the finally block.
     */
    private void closeSession() {
        if (session != null) {
            try {
                session.close();
            } catch (SvaceProjectException ignored) {
            }
        }
    }

    private static LinkedList<CommandWithArgs> readAndCheckCmdArgs(String[] args) throws ParseException {
        // The parser accepts only these two mode names; runRemoteCommand still rejects any other
        // name.
        Set<String> allowedModes = new TreeSet<>(Arrays.asList("analyze", "history"));
        LinkedList<CommandWithArgs> cmdline = CmdlineArgsParser.parse(args, allowedModes);

        return checkCmdArgs(cmdline);
    }

    private static LinkedList<CommandWithArgs> checkCmdArgs(LinkedList<CommandWithArgs> cmdline) {
        // Help is checked only on the first element and before the size check, so a lone --help
        // prints usage instead of failing with "Not enough modes set".
        if (cmdline.size() != 0 && cmdline.get(0).args.containsKey("help")) {
            printUsage();
            return null;
        }

        // Fewer than two elements means the options element has no remote command after it.
        if (cmdline.size() < 2) {
            throw new ProgArgException("Not enough modes set");
        }
        return cmdline;
    }

    private static RemoteAnalysisHelper readPathHostAndPort(LinkedList<CommandWithArgs> cmdline) throws ParseException {
        // Removing the element changes the caller's list, which entryPointImpl depends on.
        CommandWithArgs defaultMode = cmdline.remove();

        String host = readHost(defaultMode);
        String path = readPath(defaultMode);
        int port = readPort(defaultMode);

        return new RemoteAnalysisHelper(host, port, path);
    }

    private static String readPath(CommandWithArgs defaultMode) throws ParseException {
        String path = defaultMode.getArgumentValue("path", false);
        if (path != null) {
            return path;
        } else {
            // Without --path, the local working directory is sent as the remote project path.
            String currentDir = System.getProperty("user.dir");
            return currentDir;
        }

    }

    private static String readHost(CommandWithArgs defaultMode) throws ParseException {
        String host = defaultMode.getArgumentValue("host", false);
        if (host == null) {
            // The fallback is announced on the console so the user sees which host is used.
            host = "localhost";
            SvLog.console.println("No host in command line. Using local host: " + host);
        }
        return host;
    }

    private static int readPort(CommandWithArgs defaultMode) throws ParseException {
        // Starts at the default, which is kept and announced when --port is absent.
        int port = NDListener.SVACE_SERVER_DEFAULT_PORT;
        String portStr = defaultMode.getArgumentValue("port", false);
        if (portStr == null) {
            SvLog.console.println("No port in command line. Using default remote port: " + port);
        } else {
            try {
                // For example, "8080" gives 8080, while "80a" fails and is reported as a
                // ProgArgException about numeric format.
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                throw new ProgArgException("'--port' value must be in numerical format");
            }
        }

        return port;
    }

    private static File readSvaceDir(CommandWithArgs remoteCommand) throws ParseException {
        // Precedence is the --svace-dir option, then the SVACE_DIR environment variable, then the
        // working directory.
        String svaceDir = remoteCommand.getArgumentValue("svace-dir", false);
        if (svaceDir == null)
            svaceDir = System.getenv("SVACE_DIR");
        if (svaceDir == null)
            svaceDir = System.getProperty("user.dir");
        return new File(svaceDir);
    }

    private static ProjectDirectorySession createProjectDirectorySession(CommandWithArgs remoteCommand,
                                                                         ILogger logger) throws ParseException {
        File svaceDir = readSvaceDir(remoteCommand);

        try {
            // A null result is handled by throwing, so the later steps always get a project
            // directory.
            SvaceProjectDir projectDir = SvaceProjectDir.fromApproxPathAndCheck(svaceDir);
            if (projectDir == null) {
                throw new SvaceProjectException("No project directory at given location.",
                        "Init it here (svace init) ore use another location.");
            }
            // Log file placement is set from the project directory before the session opens, and
            // the new session is then registered in the run environment.
            CommonSvLogUtils.setDefaultFilesProvider(projectDir, TOOL_NAME);
            ProjectDirectorySession session = ProjectDirectorySession.createShared(projectDir, logger);
            CommonStaticScope.getRunEnv().setProjectDirectorySession(session);
            return session;
        } catch (SvaceProjectException e) {
            // Project errors become SvaceIllegalStateException, carrying both the message and the
            // advice text on a second line.
            throw new SvaceIllegalStateException("failed to connect to project directory: " + e.getMessage()
                    + "\n" + e.getAdvice());
        }
    }

    private void runRemoteCommand(RemoteAnalysisHelper helper, CommandWithArgs remoteCommand) throws ParseException {
        if (remoteCommand.name.equals("analyze")) {
            runRemoveAnalyze(helper, remoteCommand);
        } else if (remoteCommand.name.equals("history")) {
            runRemoteHistory(helper, remoteCommand);
        } else {
            throw new ProgArgException("Unknown remote mode: " + remoteCommand.name);
        }
    }

    /**
     * The order matters: the environment and settings are prepared before the task captures them,
     * the task is stored in the pool before its hash is sent, and results are read from the
     * listener only after startAnalysis.
     */
    private void runRemoveAnalyze(RemoteAnalysisHelper helper, CommandWithArgs remoteCommand) throws ParseException {
        prepareForAnalysis();

        String buildId = readBuildId(remoteCommand);
        SvaceHash buildHash = getBuildHash(buildId);

        SvaceTaskObject taskObject = constructAndSaveTask(buildHash, remoteCommand);

        CmdlineProgress progressListener = new CmdlineProgress();
        startAnalysis(taskObject, helper, progressListener);

        copyResults(buildId, progressListener);
    }

    /**
     * The plain and zipped results are handled independently, so either, both or neither may be
     * written. Only the plain results trigger the console message and the reference files.
     */
    private void copyResults(String buildId, CmdlineProgress progressListener) {
        Optional<SvaceHash> resultsHash = getAnalysisResults(progressListener);
        if (resultsHash.isPresent()) {
            printAnalysisResults(session.getResultsPath(), System.out, buildId, resultsHash.get());
            copySvResToAnalyzeRes(resultsHash.get());
        }

        Optional<SvaceHash> zipResultsHash = getZippedAnalysisResults(progressListener);
        if (zipResultsHash.isPresent()) {
            copyZipResToAnalyzeRes(zipResultsHash.get());
        }
    }

    private void prepareForAnalysis() {
        // initRunEnv runs after createProjectDirectorySession already registered the session, so
        // the session, project name and output paths are set on the run environment again here.
        CommonStaticScope.initRunEnv();
        RunEnvironment runEnv = CommonStaticScope.getRunEnv();
        runEnv.setProjectDirectorySession(session);
        runEnv.setProjectNameAndOutputDir(session.getProjectName(),
                session.getResultsPath(), session.getAnalyzeDataPath());
        // Settings are loaded before the output directory is cleared and before
        // constructAndSaveTask reads them.
        loadSettings();
        Utils.clearAnalysisOutputDir(CommonStaticScope.getRunEnv());
    }

    private String readBuildId(CommandWithArgs remoteCommand) throws ParseException {
        String buildId = remoteCommand.getArgumentValue("build", false);
        if (buildId != null) {
            return buildId;
        } else {
            // Without --build, the last successful build recorded in the project directory is
            // used.
            return getBuildIdFormLastSuccessfullBuild();
        }
    }

    private String getBuildIdFormLastSuccessfullBuild() {
        File svaceBuildDir = session.getBCDir();

        SvLog.console.println("No build ID provided, using last successfull build");
        // Only the first line of the build-object file in the BC directory is read and used as the
        // build ID.
        File lastBuildObject = new File(svaceBuildDir, "build-object");
        try {
            // A missing file is turned into an IOException so it is caught below and reported like
            // a read failure.
            checkBuildObjectExist(lastBuildObject);
            try (BufferedReader reader = new BufferedReader(new FileReader(lastBuildObject, StandardCharsets.UTF_8))) {
                return reader.readLine();
            }
        } catch (IOException e) {
            throw new SvaceIllegalStateException("Failed to get last build data: " + e.getMessage());
        }
    }

    private static void checkBuildObjectExist(File lastBuildObject) throws IOException {
        if (!lastBuildObject.isFile()) {
            throw new IOException("No build data found (File <" + lastBuildObject.getAbsolutePath() + "> not found);");
        }
    }

    private static SvaceHash getBuildHash(String buildId) {
        try {
            // The ID is parsed as a BUILD hash; a malformed ID is reported as a
            // SvaceIllegalStateException.
            return SvaceHash.makeSvaceHash(buildId, SvaceObjectsType.BUILD);
        } catch (InternalSvaceProjectException e) {
            throw new SvaceIllegalStateException("Obtained build ID is malformed: " + e.getMessage());
        }
    }

    private void loadSettings() {
        File projectWarningSettings = session.getWarningConfigPath();
        // The project's warning configuration is reloaded into the shared configuration chain,
        // which constructAndSaveTask then reads through CommonStaticScope.
        CommonStaticScope.reloadConfigChain(projectWarningSettings);
    }

    private SvaceTaskObject constructAndSaveTask(SvaceHash buildHash, CommandWithArgs remoteCommand) {
        // The task records the remote command's argument string together with the current
        // suppression settings and settings.
        String args = remoteCommand.getCommandString();

        SvaceAnalysisTask task = new SvaceAnalysisTask(buildHash, args, CommonStaticScope.getSuppressionSettings(),
                CommonStaticScope.getSettings());
        SvaceTaskObject taskObject = SvaceTaskObject.createAnalysisTask(task);
        // The task is added to the local pool so that the remote analysis can refer to it by its
        // hash.
        session.getPool().addObject(taskObject);
        return taskObject;
    }

    private void startAnalysis(SvaceTaskObject taskObject, RemoteAnalysisHelper helper,
                               CmdlineProgress progressListener) {
        SvaceTransferCallbacks transferListener = CmdlineTransferProgress.create();

        // A new CmdlineAuth is created for each remote call, and the progress listener collects
        // the result hashes that copyResults reads afterwards.
        helper.startRemoteAnalisys(session, new CmdlineAuth(), taskObject.getHash(),
                progressListener, transferListener, false, logger);
    }

    private Optional<SvaceHash> getAnalysisResults(CmdlineProgress progressListener) {
        return getResultsImpl(
                progressListener::getResultHash,
                "Analysis results were not added to local storage due to some unknown reason."
        );
    }

    private Optional<SvaceHash> getZippedAnalysisResults(CmdlineProgress progressListener) {
        return getResultsImpl(
                progressListener::getZipResultHash,
                "Zipped analysis results were not added to local storage due to some unknown reason."
        );
    }

    /**
     * A hash from the listener is returned only when pool.getObject does not throw; on a
     * SvaceProjectException the message is printed and an empty Optional is returned. A null
     * return from getObject is not checked here, but copyFileToAnalyzeRes checks it later.
     */
    private Optional<SvaceHash> getResultsImpl(Supplier<Optional<SvaceHash>> resultGetter, String errMessage) {
        Optional<SvaceHash> resultsHash = resultGetter.get();
        if (resultsHash.isPresent()) {
            try {
                ProjectDirectoryPool pool = session.getPool();
                pool.getObject(resultsHash.get());  // Simple check that result exist in local database
                return resultsHash;
            } catch (SvaceProjectException failed) {
                System.out.println(errMessage);
            }
        }
        return Optional.empty();

    }

    /**
     * Prints the import hint, then writes the build ID and the ASCII results hash into two
     * reference files in the results folder.
     */
    private static void printAnalysisResults(File resultFolder, PrintStream out, String buildHash, SvaceHash resultsHash) {
        printAnalysisResultsToConsole(out, buildHash, resultsHash);
        printBuildHash(resultFolder, buildHash);
        printResultHash(resultFolder, resultsHash.getAsciiHash());
    }

    private static void printBuildHash(File resultFolder, String buildHash) {
        // The File returned by FileUtils.deleteFile for used-build-object is the target that
        // receives the build ID string.
        File usedBuildRef = FileUtils.deleteFile(resultFolder, "used-build-object");
        FileUtils.saveStringInFileSafe(usedBuildRef, buildHash, "Couldn't save build results ref in ");
    }

    private static void printResultHash(File resultFolder, String resultsHash) {
        // Same pattern as printBuildHash, writing the results hash to results-object.
        File usedBuildRef = FileUtils.deleteFile(resultFolder, "results-object");
        FileUtils.saveStringInFileSafe(usedBuildRef, resultsHash, "Couldn't save analysis results ref in ");
    }

    private void copySvResToAnalyzeRes(SvaceHash resultsHash) {
        // For a project named demo this writes demo.svres, and the object must be of type
        // ANALYSIS_RESULTS_V1.
        copyFileToAnalyzeRes(resultsHash, session.getProjectName() + ".svres", SvaceObjectsType.ANALYSIS_RESULTS_V1);
    }

    private void copyZipResToAnalyzeRes(SvaceHash resultsHash) {
        // For a project named demo this writes demo.zip, and the object must be of type
        // ANALYSIS_RESULTS_V3_ZIP.
        copyFileToAnalyzeRes(resultsHash, session.getProjectName() + ".zip", SvaceObjectsType.ANALYSIS_RESULTS_V3_ZIP);
    }

    private void copyFileToAnalyzeRes(SvaceHash resultsHash, String fileName, SvaceObjectsType expectedType) {
        ProjectDirectoryPool pool = session.getPool();
        SvaceObject resultObject = pool.getObject(resultsHash);
        // Both existence and type are checked before anything is written, so a wrong object never
        // overwrites the destination file.
        if (resultObject == null) {
            throw new SvaceProjectException("No result object for hash '" + resultsHash.getAsciiHash() + "'.");
        }
        if (!resultObject.getType().equals(expectedType)) {
            throw new SvaceProjectException("Result object for hash '" + resultsHash.getAsciiHash() + "' has incorrect type.");
        }

        File dstFile = new File(session.getResultsPath(), fileName);
        InputStream stream = resultObject.getStream();
        writeStreamToFile(stream, dstFile);
    }

    private static void writeStreamToFile(InputStream stream, File file) {
        // Try-with-resources closes both streams. An IOException is only logged, not rethrown, so
        // the results already reported on the console still stand.
        try (InputStream in = stream; FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            CommonSvLogUtils.writeExceptionToErrLog("Failed to store results data in annotations directory: ", e);
        }
    }

    private static void printAnalysisResultsToConsole(PrintStream out, String buildId, SvaceHash resultsHash) {
        out.println("Analysis results were added to local storage. " +
                "You can now import them with 'svace history import --build " +
                buildId + " --results " +
                resultsHash.getAsciiHash() + "' command.");
    }

    private void runRemoteHistory(RemoteAnalysisHelper helper, CommandWithArgs remoteCommand) throws ParseException {
        // The positional argument is checked first, so any command other than 'history import'
        // fails before any hash is parsed.
        chechHistoryArguments(remoteCommand);

        SvaceHash buildHash;
        SvaceHash resultsHash;
        String snapshotName;


        try {
            String buildId = remoteCommand.getArgumentValue("build", false);
            String resultsId = remoteCommand.getArgumentValue("results", false);
            // When both options are absent, the last analysis results of the session are used.
            // When exactly one is given, the error names the missing option. When both are given,
            // they are parsed as BUILD and ANALYSIS_RESULTS_V1 hashes.
            if (buildId == null && resultsId == null) {
                HistoryTools.BuildResultsPair buildResultsPair
                        = HistoryTools.getLastAnalysisResults(session);
                buildHash = buildResultsPair.build;
                resultsHash = buildResultsPair.results;
            } else if (buildId == null) {
                throw CmdlineArgsParser.createExceptionAboutUndefinedOption("build");
            } else if (resultsId == null) {
                throw CmdlineArgsParser.createExceptionAboutUndefinedOption("results");
            } else {
                buildHash = SvaceHash.makeSvaceHash(buildId, SvaceObjectsType.BUILD);
                resultsHash = SvaceHash.makeSvaceHash(resultsId, SvaceObjectsType.ANALYSIS_RESULTS_V1);
            }
            // The snapshot name is optional and may stay null.
            snapshotName = remoteCommand.getArgumentValue("name", false);
        } catch (InternalSvaceProjectException e) {
            throw new SvaceIllegalStateException("Obtained build/results ID is malformed: " + e.getMessage());
        }

        // The branch defaults to master when --branch is absent.
        String branch = readBranch(remoteCommand);

        ProjectDirectoryPool pool = session.getPool();
        // The given build and results must both be present locally
        SvaceBuild svaceBuildObject = getBuildObject(pool, buildHash);
        checkResultHashExist(pool, resultsHash);

        // The remote push receives the build's source hash, not the build hash itself.
        SvaceHash srcDataHash = svaceBuildObject.getSource();

        Run runObject = helper.pushAnalysisResults(session, new CmdlineAuth(), srcDataHash,
                resultsHash, branch, snapshotName, logger);

        printResults(runObject);
    }

    private static void chechHistoryArguments(CommandWithArgs remoteCommand) throws ParseException {
        // The positional argument is read with a null name and the required flag, and it must
        // equal import; for example, "history import" passes and "history list" fails.
        if (!remoteCommand.getArgumentValue(null, true).equals("import")) {
            throw new ProgArgException("You must use 'history import' syntax");
        }
    }

    private static String readBranch(CommandWithArgs remoteCommand) throws ParseException {
        String branch = remoteCommand.getArgumentValue("branch", false);
        if (branch == null) {
            branch = "master";
            SvLog.console.println("No remote branch provided; using default: " + branch);
        }
        return branch;
    }

    private static SvaceBuild getBuildObject(ProjectDirectoryPool pool, SvaceHash buildHash) {
        // The cast assumes the hash refers to a SvaceBuild, and a missing object is reported as a
        // SvaceIllegalStateException.
        SvaceBuild buildObject = (SvaceBuild) pool.getObject(buildHash);

        if (buildObject == null) {
            throw new SvaceIllegalStateException("Build with given ID is not present in this Svace directory.");
        }
        return buildObject;
    }

    private static void checkResultHashExist(ProjectDirectoryPool pool, SvaceHash resultsHash) {
        // Only presence in the pool is checked, not the object's type.
        if (!pool.hasObject(resultsHash)) {
            throw new SvaceIllegalStateException("Analysis results with given ID are not present in this Svace directory.");
        }
    }

    private static void printResults(Run runObject) {
        // A null run is treated as a failed import, and only a message is printed; no exception is
        // thrown.
        if (runObject != null) {
            System.out.println("Analysis results were imported into remote database.");
            System.out.println(runObject.toString());
        } else {
            System.out.println("Analysis results were not imported due to some unknown reason.");
        }
    }

    /**
     * Help text printed for --help, after which entryPoint returns without running a command.
     */
    private static void printUsage() {
        System.out.println("Usage: remote --host <host> [--port <port>] --path <path> <command> [options]");
        System.out.println("");
        System.out.println("Perform commands using a remote host.");
        System.out.println("Currently remote analysis and remote history import are supported.");
        System.out.println("");
        System.out.println("Common options:");
        System.out.println("  --host URL      : The remote server to connect to. Required.");
        System.out.println("  --port NUMBER   : The port to connect to.");
        System.out.println("                    If not set default value is used (55135).");
        System.out.println("  --path PATH     : The project directory path on remote server. Required.");
        System.out.println("");
        System.out.println("Supported commands:");
        System.out.println("  analyze         : Perform remote analysis of the selected local build.");
        System.out.println("  history import  : Import analysis results into the remote history management");
        System.out.println("                    server.");
        System.out.println("");
        System.out.println("Remote analysis options:");
        System.out.println("  --build ID      : ID of the build to analyze.");
        System.out.println("                    If not set last successful build is used.");
        System.out.println("");
        System.out.println("Remote history import options:");
        System.out.println("  --build ID      : ID of the build to import. Required.");
        System.out.println("  --results ID    : ID of the analysis results to import. Required.");
        System.out.println("  --name TEXT     : Text to be associated with the new snapshot. Optional.");
        System.out.println("                    By default, $(date) is used.");
        System.out.println("");
        System.out.println("Examples:");
        System.out.println("# Remotely analyze most recent local build:");
        System.out.println("    svace remote --host analysis-host.example --path /home/svace/project analyze");
    }

}

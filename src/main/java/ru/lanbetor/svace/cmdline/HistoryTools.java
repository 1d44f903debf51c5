/*
 * Runs the "history" command-line tool, which works against a Svace project directory's warning
 * history and object storage. The entry point splits the arguments into "--name value" parameters
 * and bare positional options, finds the project directory and opens a local API with a user
 * session. It then takes the first positional option as the command and looks it up in the Workers
 * enum. Each worker calls one static method here with the API, session, branch, parameters,
 * remaining options and console stream. The session is closed in a finally block.
 * WarningListPrinter turns a format string into reusable segments for printing the "list" output.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

import ru.lanbetor.svace.exception.SvaceException;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.IHistoryAPI;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceSnapshot;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.api.sample.helpers.TriagedHelper;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectFactory;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectUtils;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.HistoryContainer;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;
import ru.lanbetor.svace.projectdir.util.SvaceHashDataCollector;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.projectdir.util.filtering.Filter;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.MaybeVal;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Holds only static entry points and command handlers; the handlers keep no shared state between
 * calls, apart from the one database cleanup flag that optimizeDB changes in CommonStaticScope.
 */
public class HistoryTools {
    /**
     * Serves both as the name given to the main template and as the tool name used when choosing
     * default log files for the project directory.
     */
    private static final String TOOL_NAME = "history";

    /**
     * Entry point for command-line mode.
     *
     * @param args command-line arguments.
     */
    public static void main(String[] args) {
        // Wraps entryPoint in the shared main template, so this tool's body is only the argument
        // parsing and dispatch below.
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args)
                throws Exception {
                entryPoint(args);
            }
        };

        template.mainTemplate(args, TOOL_NAME);
    }

    /**
     * Embeddable variant: it points System.out and System.err at the caller's streams only while
     * entryPoint runs, and the finally block puts the previous streams back even on failure. Any
     * Exception, including the IllegalStateException raised when closing the session fails,
     * becomes exit code 1 after the message and a usage hint are printed to err. A normal run, or
     * one that stops at --help, returns 0.
     */
    public static int main(String[] args, PrintStream out, PrintStream err) {
        PrintStream backupOut = System.out;
        PrintStream backupErr = System.err;
        try {
            System.setOut(out);
            System.setErr(err);
            entryPoint(args);
        } catch (Exception e) {
            err.println(e.getMessage());
            err.println("Run svace history --help to see available options.");
            return 1;
        } finally {
            System.setOut(backupOut);
            System.setErr(backupErr);
        }
        return 0;
    }

    /**
     * Expects args such as "list --branch dev --class X". Flags are collected into a multimap and
     * bare words into a list, whose first word picks the worker; the whole process runs inside one
     * session that is always released in the finally block.
     */
    private static void entryPoint(String[] args)
        throws Exception {

        // Renames the calling thread; when this is reached through the three-argument main, the
        // caller's thread keeps this name afterwards.
        Thread.currentThread().setName("Svace History CLI");
        // Taken before any setup so the debug timing below includes directory lookup and login.
        long startTime = System.currentTimeMillis();
        // Must run before the project directory and API are created, since they depend on the
        // runtime environment being set up.
        CommonStaticScope.initRunEnv();

        // Set to 1 only on the three "no command" / "unknown command" paths; the finally block
        // prints timing only when it is still 0, so other failures can still print timing in debug
        // mode.
        int error = 0;

        SvaceUserSession session = null;
        // Default branch name, replaced below when --branch is given exactly once.
        String branch = "master";
        API api = null;
        try {
            if (args.length == 0) {
                error = 1;
                throw new ProgArgException("No command provided.");
            }

            // Multimap so that a flag may repeat, e.g. "--class A --class B" gives class -> {A,
            // B}; the handlers decide whether a repeat is allowed.
            Multimap<String, String> params = Multimap.createEconomizeInstance();
            List<String> options = new LinkedList<String>();

            // Parsing "--name value" parameters and plain options
            for (int idx = 0; idx < args.length; idx++) {
                // --help anywhere stops parsing and returns before any session exists; the finally
                // block then sees api == null and skips closing.
                if (args[idx].equals("--help")) {
                    HistoryTools.showHelp(SvLog.console);
                    return;
                } else if (!args[idx].startsWith("--")) {
                    options.add(args[idx]);
                } else {
                    String name = args[idx].substring(2);
                    // A "--name" as the last argument has no value to take, so it is rejected
                    // instead of reading past the array.
                    if (idx == args.length - 1) {
                        throw new ProgArgException("No argument for parameter: " + args[idx]);
                    }
                    // Pre-increment consumes the value so the loop does not treat it as a separate
                    // option.
                    String val = args[++idx];
                    params.put(name, val);
                }
            }

            File sdirPath;
            Set<String> svaceDirs = params.getValueSet("svace-dir");
            // No --svace-dir means the default directory; two or more different values are
            // rejected, while the same path given twice collapses into one set entry and is
            // accepted.
            if (svaceDirs == null || svaceDirs.isEmpty()) {
                sdirPath = SvaceProjectDir.getDefaultSvaceDir();
            } else {
                if (svaceDirs.size() != 1) {
                    throw new ProgArgException("Option svace-dir can only be set once");
                }
                sdirPath = new File(svaceDirs.iterator().next());
            }

            // Returns null when no project directory can be found from the given path, which
            // becomes an argument error.
            SvaceProjectDir sdir = SvaceProjectDir.fromApproxPathAndCheck(sdirPath);
            if (sdir == null) {
                throw new ProgArgException("Couldn't find a svace directory at '" + sdirPath + "'");
            }
            // Set before the API and session are created, so their logging already goes to this
            // directory's files for the tool.
            CommonSvLogUtils.setDefaultFilesProvider(sdir, TOOL_NAME);

            ILogger logger = new SysErrLogger();
            // The API works on a shared project directory session, and both share the same stderr
            // logger.
            api = API.createLocalAPI(ProjectDirectorySession.createShared(sdir, logger), logger);

            /* Logging in */
            String userName;
            Set<String> vals = params.getValueSet("user");
            // Without --user the operating system account name is used; if --user repeats,
            // whichever value the set iterator yields first wins.
            if (vals.isEmpty()) {
                userName = System.getProperty("user.name");
            } else {
                userName = vals.iterator().next();
            }

            // The first argument is the client label and the third is left null here; connection
            // failures are rethrown as argument errors so the user sees the API message.
            try {
                session = api.prepareNewSession("console client", userName, null);
            } catch (SvaceAPIException e) {
                throw new ProgArgException("Error connecting to project directory: " + e.getMessage());
            }

            /* Setting target branch */
            Set<String> branches = params.getValueSet("branch");
            // Same rule as svace-dir: at most one distinct value, otherwise "master" stays.
            if (branches != null && !branches.isEmpty()) {
                if (branches.size() > 1) {
                    throw new ProgArgException("Branch can be set only once");
                } else {
                    String newBranch = branches.iterator().next();
                    branch = newBranch;
                }
            }

            // Reached for input with only flags, e.g. "--branch dev", where no bare word names a
            // command.
            if (options.isEmpty()) {
                error = 1;
                throw new ProgArgException("No history command provided.");
            }

            // The command word is removed so a worker sees only its own positional arguments, e.g.
            // "branch sync a b" leaves [sync, a, b] for processBranchCommand.
            String command = options.remove(0);
            // Lowercased with Locale.ROOT so that "LIST" or "List" match the lowercase names in
            // the worker map under any default locale.
            Workers workerEntry = Workers.workers.get(command.toLowerCase(Locale.ROOT));
            if (workerEntry != null) {
                workerEntry.worker.work(api, session, branch, params, options, SvLog.console);
            } else {
                error = 1;
                throw new ProgArgException("Unknown history command provided: [" + command + "]");
            }
        } finally {
            // Close session
            try {
                // Both must exist, because a failure during directory lookup or login leaves one
                // or both null.
                if (api != null && session != null) {
                    api.closeSession(session);
                }
            } catch (SvaceAPIException e) {
                // An exception thrown here replaces whatever exception the try block was already
                // throwing.
                throw new IllegalStateException("Error disconnecting from project directory: ", e);
            }

            // Example: 125340 ms elapsed gives 340 msec, then 125 s gives 5 sec, then 2 min,
            // printed as "Time spent: 2 min, 5 sec, 340 msec"; the minutes part is left out when
            // it is 0.
            if (error == 0 && CommonStaticScope.isDebugMode()) {
                long passed = System.currentTimeMillis() - startTime;
                long msecPassed = passed % 1000;
                passed /= 1000;
                long secPassed = passed % 60;
                passed /= 60;
                long minPassed = passed;

                SvLog.console.print("Time spent: ");
                if (minPassed > 0)
                    SvLog.console.print(minPassed + " min, ");
                SvLog.console.print(secPassed + " sec, ");
                SvLog.console.println(msecPassed + " msec");
            }
        }
    }

    /**
     * Handler for "import-data": stores raw objects in the project storage instead of applying
     * results to history, and prints the hash of the stored object. --type must be given exactly
     * once and is matched case-insensitively.
     */
    private static void importToRepository(API api, SvaceUserSession session, Multimap<String, String> params, PrintStream out) throws SvaceProjectException, IOException, SvaceAPIException {
        SvaceHash result;
        Set<String> typeC = params.getValueSet("type");
        if (typeC == null || typeC.size() != 1)
            throw new ProgArgException("object type not provided");
        String type = typeC.iterator().next();
        File pointer = null;
        File origPath = null;
        // Every type except empty-build needs exactly one --path, made canonical and required to
        // exist; --orig-path is optional and is ignored when it is given more than once.
        if (!type.equalsIgnoreCase("empty-build")) {
            Set<String> pathC = params.getValueSet("path");
            if (pathC == null || pathC.size() != 1)
                throw new ProgArgException("object path not provided");
            String path = pathC.iterator().next();
            pointer = new File(path).getCanonicalFile();
            if (!pointer.exists())
                throw new ProgArgException("File [" + path + "] not found!");

            Set<String> origPathC = params.getValueSet("orig-path");
            if (origPathC != null && origPathC.size() == 1)
                origPath = new File(origPathC.iterator().next()).getCanonicalFile();
        }
        // An svres file is stored as is and its storage hash becomes the result.
        if (type.equalsIgnoreCase("svres")) {
            /* Simple svres import. */
            result = api.addSVRES(session, 0, pointer);
        } else if (type.equalsIgnoreCase("source-build")) {
            /* Packing sources into build-object, not very useful */

            File dxrPath = null;
            // Only the first --with-dxr value is used; without the flag dxrPath stays null.
            if (params.containsKey("with-dxr"))
                dxrPath = new File(params.getValueSet("with-dxr").iterator().next());

            // Stores the directory as a source snapshot, saves the current distro build config,
            // and wraps both into a build object; the printed result is the build's hash, not the
            // snapshot's.
            SvaceHash source = api.addSnapshot(session, 0, pointer, origPath, dxrPath);
            SvaceHash distroBuildConfigHash = api.getUnmanagedSession(session, null).getPool().saveCurrentDistroBuildConfig();
            SvaceBuild b = SvaceBuild.make(new SvaceHashDataCollector(), source, distroBuildConfigHash);

            api.addBuild(session, 0, b);
            result = b.getHash();
        } else if (type.equalsIgnoreCase("empty-build")) {
            // Same sequence as source-build but with no source, original path or markup, giving a
            // build that holds no files.
            SvaceHash source = api.addSnapshot(session, 0, null, null, null);
            SvaceHash distroBuildConfigHash = api.getUnmanagedSession(session, null).getPool().saveCurrentDistroBuildConfig();
            SvaceBuild b = SvaceBuild.make(new SvaceHashDataCollector(), source, distroBuildConfigHash);
            api.addBuild(session, 0, b);
            result = b.getHash();
        } else if (type.equalsIgnoreCase("build")) {
            // Imports an exported build folder whose subfolders are named by the numeric object
            // type code and hold one file per object, named by its hash; a subfolder named
            // "metrics" is copied into the project directory instead.
            boolean doMove = false;
            SvaceHash mainBuildObjectHash = null;
            ProjectDirectorySession projectDirSession = api.getUnmanagedSession(session, null);
            // Move mode is enabled only by the exact first value "true"; any other value copies.
            if (params.containsKey("move") && params.getValueSet("move").iterator().next().equals("true")) {
                doMove = true;
            }
            for (File subdir : pointer.listFiles()) {
                if (!subdir.getName().equals("metrics")) {
                    SvaceObjectsType objectType;
                    try {
                        // Byte.parseByte accepts only -128..127 in decimal, so names like "abc" or
                        // "300" end in the "can't be parsed" error; the name is checked before the
                        // directory check, so a stray plain file reports a parse error.
                        Byte typeCode = Byte.parseByte(subdir.getName());
                        objectType = SvaceObjectsType.getType(typeCode);
                    } catch (NumberFormatException e) {
                        throw new SvaceProjectException("Wrong format of imported files", "Path [" + subdir + "] can't be parsed)");
                    }
                    if (!subdir.isDirectory())
                        throw new SvaceProjectException("Wrong format of imported files", "Path [" + subdir + "] is not a folder)");
                    for (File objectFile : subdir.listFiles()) {
                        // The file name is taken as the object's hash, tagged with the type from
                        // its parent folder.
                        SvaceHash hash = SvaceHash.makeSvaceHash(objectFile.getName(), objectType);
                        SvaceObject object;
                        InputStream stream = null;
                        try {
                        // In move mode, file-type objects are wrapped around the existing file so
                        // the pool can move it; other objects are read through a buffered stream
                        // of the file's length.
                        if (doMove && objectType.isFile) {
                            object = new RealFileObject(hash, objectFile);
                        } else {
                            stream = new BufferedInputStream(new FileInputStream(objectFile));
                            object = SvaceObjectFactory.generateObject(hash, stream, objectFile.length());
                        }
                        // Source trees are marked as having only partial closure; builds are
                        // tracked so that exactly one is accepted.
                        if(objectType == SvaceObjectsType.SOURCE_TREE) {
                            object.setClosureStatus(SvaceObject.ClosureStatus.PARTIAL);
                        } else if(objectType == SvaceObjectsType.BUILD) {
                            // A second BUILD object anywhere in the folder aborts the import,
                            // after the objects handled so far have been added.
                            if(mainBuildObjectHash != null) {
                                throw new SvaceProjectException("Wrong format of imported files", "Folder contains several build objects");
                            }
                            mainBuildObjectHash = hash;
                        }
                        // The add mode must match how the object was created, since only
                        // RealFileObject instances come from the move branch.
                        if (doMove && objectType.isFile) {
                            projectDirSession.getPool().addObject(object, IObjectPool.AddPoolObjectMode.MOVE);
                        } else {
                            projectDirSession.getPool().addObject(object);
                        }
                        } finally {
                            // The stream exists only on the copy path and is closed whether or not
                            // adding the object failed.
                            if (stream != null) {
                                stream.close();
                            }
                        }
                    }
                } else {
                    File metricsDest = new File(projectDirSession.getLocation(), "metrics");
                    // Existing metrics are deleted first unless --merge-metrics is given with a
                    // first value other than "false"; in that case copyDirectory writes into the
                    // existing folder, overwriting files with the same name and keeping the
                    // others.
                    if (metricsDest.exists() && (!params.containsKey("merge-metrics") || params.getValueSet("merge-metrics").iterator().next().equals("false"))) {
                        FileUtils.deleteDirectory(metricsDest);
                    }
                    FileUtils.copyDirectory(subdir, metricsDest);
                }
            }
            // Assembling happens only after every object is in the pool, since the build refers to
            // the other imported objects.
            if(mainBuildObjectHash != null) {
                projectDirSession.getPool().assemble(mainBuildObjectHash);
            }
            // The flush runs before the missing-build check, so objects imported from a folder
            // without a build stay stored even though the command fails.
            projectDirSession.getPool().flush();
            if(mainBuildObjectHash == null) {
                throw new SvaceProjectException("Wrong format of imported files", "Folder doesn't contain a build object");
            }
            result = mainBuildObjectHash;
            // The export folder is deleted only after a successful import, because moved objects
            // have already left it.
            if(doMove) {
                FileUtils.deleteDirectory(pointer);
            }
        } else throw new ProgArgException("Unsupported object type: " + type);
        out.println("Object saved as: " + result);
    }

    /**
     * Returns null when the option is absent, the single value when it is given once, and fails
     * when it is given with more than one distinct value.
     */
    public static String readUniqueOption(Multimap<String, String> params, String optName) {
        Set<String> optValSet = params.getValueSet(optName);
        if (optValSet.isEmpty())
            return null;
        if (optValSet.size() > 1)
            throw new ProgArgException("Option --" + optName + " must be specified at most once");

        return optValSet.iterator().next();
    }

    /**
     * Only the exact lowercase strings "true" and "false" are accepted, so "True" or "1" fail; a
     * missing option gives nothing instead of a default.
     */
    public static MaybeVal<Boolean> readBoolOption(Multimap<String, String> params, String optName) {
        String optVal = readUniqueOption(params, optName);
        if (optVal == null)
            return MaybeVal.nothing();

        if (optVal.equals("true"))
            return MaybeVal.just(true);
        else if (optVal.equals("false"))
            return MaybeVal.just(false);
        else
            throw new ProgArgException("Boolean option --" + optName + " has illegal value '" + optVal + "'" + "; " +
                    "must be either 'true' or 'false'");
    }

    /**
     * Handler for "list": collects the filters that --class, --status, --current-snapshot and
     * --previous-snapshot ask for, hands the list to the API together with the branch, and prints
     * each returned entry through a WarningListPrinter.
     */
    public static void listWarnings(API api, SvaceUserSession session, String branch, Multimap<String, String> params,
                             PrintStream out)
        throws SvaceAPIException {

        // Class names are compared exactly, with no change of case, against each entry's warning
        // class.
        final Set<String> filteredClasses = params.getValueSet("class");
        // Statuses are read as update reads them and compared by display name.
        final Set<String> filteredStatuses = new HashSet<String>();
        for (String status : params.getValueSet("status"))
            filteredStatuses.add(EvalWarningStatus.fromString(status).getDisplayName());

        LinkedList<Filter<SvaceWarningEntry>> filterList = CollectionUtils.createLinkedList();
        // Each filter is added only when its option was given, so an empty --class set puts no
        // limit on classes.
        if (!filteredClasses.isEmpty()) {
            Filter<SvaceWarningEntry> classFilter = new Filter<SvaceWarningEntry>() {
                @Override
                public boolean verify(SvaceWarningEntry entry) {
                    return filteredClasses.contains(entry.warnClass);
                }
            };
            filterList.add(classFilter);
        }

        if (!filteredStatuses.isEmpty()) {
            Filter<SvaceWarningEntry> statusFilter = new Filter<SvaceWarningEntry>() {
                @Override
                public boolean verify(SvaceWarningEntry entry) {
                    return filteredStatuses.contains(entry.warnStatus);
                }
            };
            filterList.add(statusFilter);
        }

        // --current-snapshot defaults to true, so without any flags only warnings present on the
        // current snapshot are listed, and warnings with no triaged status are dropped.
        MaybeVal<Boolean> showFromCurrentSnapshot = HistoryTools.readBoolOption(params, "current-snapshot");
        if (showFromCurrentSnapshot.isNothing())
            showFromCurrentSnapshot = MaybeVal.just(true);

        if (!showFromCurrentSnapshot.isNothing()) {
            // Captured as a final local so the anonymous filter can read it.
            final boolean requiredOnCurrent = showFromCurrentSnapshot.getVal();
            Filter<SvaceWarningEntry> presenceOnCurrentFilter = new Filter<SvaceWarningEntry>() {
                @Override
                public boolean verify(SvaceWarningEntry entry) {
                    // The entry's triaged status arrives as a string representation and is mapped
                    // back to a TriagedStatus to ask whether the warning is present on the current
                    // snapshot.
                    TriagedStatus tri = TriagedHelper.getByRepresentation(entry.triagedStatus);
                    if (tri == null) // Non-triaged warnings never pass this filter
                        return false;
                    // Example: with --current-snapshot false, a warning present on the current
                    // snapshot is rejected and one seen only on older snapshots passes.
                    if (!(requiredOnCurrent == tri.isPresentOnCurrentSnapshot()))
                        return false;
                    return true;
                }
            };
            filterList.add(presenceOnCurrentFilter);
        }

        // Unlike the current-snapshot flag there is no default, so without the option
        // previous-snapshot presence is not checked.
        MaybeVal<Boolean> showFromPreviousSnapshot = HistoryTools.readBoolOption(params, "previous-snapshot");
        if (!showFromPreviousSnapshot.isNothing()) {
            final boolean requiredOnPrevious = showFromPreviousSnapshot.getVal();
            Filter<SvaceWarningEntry> presenceOnPreviousFilter = new Filter<SvaceWarningEntry>() {
                @Override
                public boolean verify(SvaceWarningEntry entry) {
                    TriagedStatus tri = TriagedHelper.getByRepresentation(entry.triagedStatus);
                    if (tri == null)  // Non-triaged warnings never pass this filter
                        return false;
                    if (!(requiredOnPrevious == tri.isPresentOnPreviousSnapshot()))
                        return false;
                    return true;
                }
            };
            filterList.add(presenceOnPreviousFilter);
        }

        final Collection<SvaceWarningEntry> filteredWarns = api.getFilteredWarningList(session, 0, branch, null, filterList, true);

        // The default format prints the hash, class and message on one line, the location on the
        // next, then status, a space, the comment, and the attributes; the printer adds a final
        // newline.
        String format = readUniqueOption(params, "format");
        if (format == null)
            format = "%h\t%c\t%m\n%l\n%s %u%A";
        WarningListPrinter printer = new WarningListPrinter(format);
        for (SvaceWarningEntry entry : filteredWarns)
            printer.printFormatted(entry, out);
    }

    /**
     * Handler for "update": --warning is required, and --comment and --status are optional and
     * passed as null when absent. Each --attribute is a key=value pair collected into a map before
     * one API call makes all the changes.
     */
    public static void updateWarning(IHistoryAPI api, SvaceUserSession session, String branch, Multimap<String, String> params)
        throws SvaceAPIException {

        String warnID;
        Set<String> vals = params.getValueSet("warning");
        if (vals.isEmpty())
            throw new ProgArgException("No warning id provided");
        // If --warning repeats, only the value the set iterator yields first is used.
        warnID = vals.iterator().next();

        String comment;
        vals = params.getValueSet("comment");
        if (vals.isEmpty()) {
            comment = null;
        } else {
            comment = vals.iterator().next();
        }

        String status;
        vals = params.getValueSet("status");
        if (vals.isEmpty()) {
            status = null;
        } else {
            // Read as the help describes, then passed on by display name as the API expects.
            status = EvalWarningStatus.fromString(vals.iterator().next()).getDisplayName();
        }

        Map<String, String> attributeMap = new HashMap<String, String>();
        vals = params.getValueSet("attribute");
        for (String attribute : vals) {
            // Splitting with limit 2 keeps any further '=' in the value, e.g. "owner=a=b" gives
            // key "owner" and value "a=b"; "flag" with no '=' is rejected, and "=x" gives an empty
            // key.
            String[] attrData = attribute.split("=", 2);
            if (attrData.length != 2) {
                throw new ProgArgException("Wrong way to set argument: <" + attribute + ">; Correct way: <key=value>.");
            }
            // When the same key appears twice, the value put last in set iteration order wins.
            attributeMap.put(attrData[0], attrData[1]);
        }

        api.updateWarning(session, 0, branch, warnID, comment, status, attributeMap);
    }


    /**
     * Handler for "export": streams the branch as svres data to out. Mode "full" (first value)
     * includes inactive warnings and prints a note on stderr; anything else exports the normal
     * set.
     */
    public static void exportHistory(IHistoryAPI api, SvaceUserSession session, String branch, Multimap<String, String> params,
                              PrintStream out)
        throws SvaceProjectException, SvaceAPIException {

        boolean fullExport;
        if (params.containsKey("mode") && "full".equals(params.getValueSet("mode").iterator().next())) {
            System.err.println("Exported SVRES file will contain inactive warnings. Be sure that's what you really want to do.");
            fullExport = true;
        } else
            fullExport = false;
        InputStream in = api.generateSVRES(session, 0, branch, null, fullExport);

        // Copied in 2048-byte chunks until read returns -1; a read of 0 bytes simply loops again.
        byte[] buf = new byte[2048];
        try {
            int size;
            while ((size = in.read(buf)) >= 0) {
                out.write(buf, 0, size);
            }
        } catch (IOException e) {
            // Read or write failures are rethrown as an internal project error carrying the
            // original cause; failures while closing are dropped so they cannot hide that error.
            throw new InternalSvaceProjectException("Error occurred: " + e.toString(), e);
        } finally {
            try {
                in.close();
            } catch (IOException e) { /* Ignored */}
        }
    }

    /**
     * Immutable pair of hashes: the build that was analysed and the analysis results made from it.
     */
    public static class BuildResultsPair {
        public final SvaceHash build;
        public final SvaceHash results;

        public BuildResultsPair(SvaceHash build, SvaceHash results) {
            this.build = build;
            this.results = results;
        }
    }

    /**
     * Reads the hashes left by the last analysis from two single-line files in the session's
     * results directory and tags them with fixed types; either file lacking a value aborts with a
     * hint to rerun the analysis.
     */
    public static BuildResultsPair getLastAnalysisResults(ProjectDirectorySession prjSession) throws SvaceProjectException {
        File svaceResDir = prjSession.getResultsPath();

        File lastResultsFile = new File(svaceResDir, "results-object");
        String lastResultsHash = ru.lanbetor.svace.util.FileUtils.readSingleLineFromFile(lastResultsFile);
        if (lastResultsHash == null) {
            throw new SvaceProjectException("Couldn't get the last analysis results object hash",
                    "Make sure the last analysis command completed successfully");
        }
        SvaceHash results = SvaceHash.makeSvaceHash(lastResultsHash, SvaceObjectsType.ANALYSIS_RESULTS_V1);

        File usedBuildFile = new File(svaceResDir, "used-build-object");
        String usedBuildHash = ru.lanbetor.svace.util.FileUtils.readSingleLineFromFile(usedBuildFile);
        if (usedBuildHash == null) {
            throw new SvaceProjectException("Couldn't get the hash of build object used to produce the last analysis results",
                    "Make sure the last analysis command completed successfully");
        }
        SvaceHash build = SvaceHash.makeSvaceHash(usedBuildHash, SvaceObjectsType.BUILD);

        return new BuildResultsPair(build, results);
    }

    /**
     * Handler for "import": applies analysis results to a history branch. With neither
     * --task/--build nor --results, the last analysis is used; giving only one of the two fails in
     * checkDataAndResults.
     */
    public static void importToHistory(API api, SvaceUserSession session, String branch, Multimap<String, String> params,
                                PrintStream out)
        throws SvaceProjectException, SvaceAPIException {
        SvaceHash data = readTaskOrBuild(params);
        SvaceHash results = readResults(params);

        if (data == null && results == null) {
            ProjectDirectorySession prjSession = api.getUnmanagedSession(session, null);
            BuildResultsPair buildResultsPair = getLastAnalysisResults(prjSession);

            data = buildResultsPair.build;
            results = buildResultsPair.results;
        }

        checkDataAndResults(data, results);

        // The object is fetched so a task can be resolved to its build and a build's source can be
        // read; an unknown hash is an input error.
        SvaceObject dataObject = api.getObject(session, 0, data);
        if (dataObject == null) {
            throw new SvaceProjectException("Provided ID (for build or task) is not present in Svace storage",
                    "Please provide correct ID");
        }
        // The data hash comes either from readTaskOrBuild or from the last analysis, so it is a
        // TASK or a BUILD; a task is replaced by the build it names, which must also be in
        // storage.
        switch (data.getType()) {
            case BUILD:
                // Nothing to do
                break;
            case TASK:
                data = SvaceObjectUtils.extractSvaceAnalysisTask(dataObject).getBuild();
                dataObject = api.getObject(session, 0, data);
                if (dataObject == null) {
                    throw new SvaceProjectException("Provided object does not have complete closure in given project directory.",
                            "Please resubmit it.");
                }
                break;
            default:
                throw new InternalSvaceProjectException("Provided object does not have complete closure in given project directory. Please resubmit it.");
        }
        // What applySVRES receives is the build's source hash, not the build hash itself.
        SvaceHash buildHash = ((SvaceBuild) dataObject).getSource();
        String resultsName = readResultsName(params);

        // A progress listener is attached only in interactive mode; otherwise null is passed and
        // no progress is printed.
        DBImportProgressListener listener = CommonStaticScope.isInteractiveMode() ? new CmdLineImportProgress(out) : null;
        Run result = api.applySVRES(session, 0, branch, results, buildHash, resultsName, listener);
        out.println(result.toString());
    }

    /**
     * --task wins over --build when both are given; for either, the value the set iterator yields
     * first is used.
     */
    private static SvaceHash readTaskOrBuild(Multimap<String, String> params) {
        Set<String> taskVals = params.getValueSet("task");
        if (!taskVals.isEmpty()) {
            return SvaceHash.makeSvaceHash(taskVals.iterator().next(), SvaceObjectsType.TASK);
        }

        Set<String> buildVals = params.getValueSet("build");
        if (!buildVals.isEmpty()) {
            return SvaceHash.makeSvaceHash(buildVals.iterator().next(), SvaceObjectsType.BUILD);
        }

        return null;
    }

    /**
     * Null when --results is absent, so importToHistory can tell whether to fall back to the last
     * analysis.
     */
    private static SvaceHash readResults(Multimap<String, String> params) {
        Set<String> resultsVals = params.getValueSet("results");
        if (!resultsVals.isEmpty()) {
            return SvaceHash.makeSvaceHash(resultsVals.iterator().next(), SvaceObjectsType.ANALYSIS_RESULTS_V1);
        }

        return null;
    }

    private static String readResultsName(Multimap<String, String> params) {
        Set<String> nameVals = params.getValueSet("name");
        if (nameVals.isEmpty())
            return null;
        else
            return nameVals.iterator().next();
    }

    /**
     * Called after the fallback, so it fails only when the user gave exactly one of build/task and
     * results.
     */
    private static void checkDataAndResults(SvaceHash data, SvaceHash results) {
        if (data == null) {
            throw new ProgArgException("No build or task specified for import");
        }
        if (results == null) {
            throw new ProgArgException("No results id provided");
        }
    }

    /**
     * Prints the usage text for all commands to the given stream; reached both through --help and
     * through the "help" command.
     */
    public static void showHelp(PrintStream out) {
        out.println("svace history list   [--svace-dir <project-dir>] [--branch <branch>]");
        out.println("                     [--class <warning type>] [--status <warning status>]");
        out.println("svace history update [--svace-dir <project-dir>] [--branch <branch>]");
        out.println("                      --warning <warning ID> [--user <user name>]");
        out.println("                     [--status <warning status>] [--comment <comment>]");
        out.println("svace history import [--svace-dir <project-dir>] [--branch <branch>]");
        out.println("                     (--task <task ID> | --build <build ID>)");
        out.println("                      --results <results ID> [--name <snapshot name>]");
        out.println("                     [--user <user name>]");
        out.println("svace history branch (list |");
        out.println("                      clone --target <branch name> [--source <branch name>] |");
        out.println("                      delete --branch <branch name> [force] |");
        out.println("                      sync <branch name> <branch name>)");
        out.println("                     [--svace-dir <project-dir>] [--branch <branch>]");
        out.println("svace history merge-svres svres-id...");
        out.println("svace history split-build build-id");
        out.println();
        out.println("Interact with a warning database. Allows to import new analysis results,");
        out.println("list analysis results and modify warning states from the command line.");
        out.println();
        out.println("Common options:");
        out.println("  --svace-dir PATH\t: Svace project directory to work with.");
        out.println("                  \t  If not set, current working directory will be used.");
        out.println("  --branch NAME\t\t: History branch to work with.");
        out.println("               \t\t  If not set, default ('master') branch will be used.");
        out.println();
        out.println("Operations and their options:");
        out.println("  list\t\t\t: Show list of actual warnings in a history branch.");
        out.println("      \t\t\t  These warnings can be filtered.");
        out.println("    --class NAME\t: Display only warnings of selected class.");
        out.println("                \t  Can be used several times, showing multiple warning");
        out.println("                \t  classes. If not set, all warnings are shown.");
        out.println("    --status STATUS\t: Display only warnings having selected status.");
        out.println("                   \t  Can be used several times, showing warnings of");
        out.println("                   \t  multiple statuses. If not set, all warnings are shown.");
        out.println("    --format FORMAT\t: Format output for each warning according to");
        out.println("                   \t  a format string. Supported format specifiers:");
        // The format specifier lines come from the FormatOption enum, so the help lists exactly
        // the keys parseFormat accepts.
        WarningListPrinter.FormatOption.printDescriptionList("                   \t  ", out);
        out.println("    --current-snapshot VAL\t: If VAL is false, display only warnings that");
        out.println("                   \t  didn't appear on the current (last) snapshot");
        out.println("                   \t  (but were detected on one of the old snapshots).");
        out.println("                   \t  If it's true, display only warnings detected on the");
        out.println("                   \t  current snapshot (this is the default).");
        out.println("    --previous-snapshot VAL\t: If VAL is false, display only warnings that");
        out.println("                   \t  didn't appear on the previous snapshot");
        out.println("                   \t  (but were detected either on one of the old snapshots,");
        out.println("                   \t  or on the current snapshot).");
        out.println("                   \t  If it's true, display only warnings detected on the");
        out.println("                   \t  previous snapshot.");
        out.println();
        out.println("  update\t\t: Modify a warning in the history storage.");
        out.println("    --user NAME\t\t: Username related to this warning modification.");
        out.println("               \t\t  If not set, current user name will be used.");
        out.println("    --warning ID\t: The 40-symbol ID for warning which must be updated.");
        out.println("    --status STATUS\t: New status for the selected warning.");
        out.println("                   \t  May be one of 'bug', 'scope', 'goal', 'unclear' or");
        out.println("                   \t  'default' (case-insensitive).");
        out.println("                   \t  Other statuses are interpreted as 'default'.");
        out.println("    --comment STRING\t: New comment string for the selected warning.");
        out.println();
        out.println("  import\t\t: Import analysis results into history storage.");
        out.println("        \t\t  When neither build/task nor results object are specified,");
        out.println("        \t\t  import the last analysis results.");
        out.println("    --user NAME\t\t: Username related to this warning modification.");
        out.println("               \t\t  If not set, current user name will be used.");
        out.println("    --results ID\t: The 40-symbol ID for the imported analysis results.");
        out.println("    --build ID\t\t: The 40-symbol ID for the build which was analyzed");
        out.println("              \t\t  to produce imported analysis results.");
        out.println("    --task ID\t\t: The 40-symbol ID for the task which was analyzed");
        out.println("             \t\t  to produce imported analysis results.");
        out.println("    --name NAME\t\t: Snapshot name related to these analysis results.");
        out.println();
        out.println("  import-data\t\t: Internal tool mostly for debugging.");
        out.println("             \t\t  Allows to import analysis results and source code snapshots,");
        out.println("             \t\t  into svace storage system.");
        out.println("    --type\t\t: 'svres', 'build', 'source-build' or 'empty-build'.");
        out.println("          \t\t  'svres' allows you to import analysis results in svres format,");
        out.println("          \t\t  'empty-build' produces build-object with no data in it,");
        out.println("          \t\t  'build' imports build object previously exported using");
        out.println("          \t\t  Svace 'export-build' command, 'source-build' allows you to import");
        out.println("          \t\t  some directory as a source code snapshot. The resulting build-object");
        out.println("          \t\t  will obviously contain no bitcode, so it won't be analyzable;");
        out.println("          \t\t  however it can be useful for importing data into history system.");
        out.println("    --path\t\t: path to file (if importing 'svres') or directory (if importing");
        out.println("          \t\t  a source code snapshot or build object) you want to import.");
        out.println("    --orig-path\t\t: used for 'source-build' only, and is optional. Indicates");
        out.println("               \t\t  the path where the imported source tree should be available at.");
        out.println("               \t\t  E.g.: you have file /home/user/project/file.c, you use:");
        out.println("               \t\t  --path /home/user/project/, --orig-path /var/build");
        out.println("               \t\t  the file will be imported and used by history system");
        out.println("               \t\t  like it was located at /var/build/file.c");
        out.println("               \t\t  If you are under *nix OS and you want to emulate build-object");
        out.println("               \t\t  generated by windows system, change orig-path this way:");
        out.println("               \t\t  'C:\\Some\\Dir\\' => '/c_/Some/Dir/', and also check next flag.");
        out.println("    --with-dxr\t\t: used for 'source-build' only, and is optional. Allows to provide");
        out.println("              \t\t  a directory with source code markup in csv format. Svace requires");
        out.println("              \t\t  file names in the same format svace generates dxr files itself. Also");
        out.println("              \t\t  Svace requires empty .csv.stamp files along with .csv data files.");
        out.println("    --merge-metrics\t: used for 'build' only, and is optional. If set to 'true' merges");
        out.println("                 \t\t  imported build object metrics with the current ones.");
        out.println("    --move\t\t: used for 'build' only, and is optional. If set to 'true' moves");
        out.println("          \t\t  imported files instead of copying them. This allows to speed up");
        out.println("          \t\t  the import but the export folder will be cleared after this.");
        out.println();
        out.println("  branch\t\t: Manage branches. Must be followed by one of");
        out.println("        \t\t  the following sub-commands:");
        out.println("    list\t\t: List all branches in the project directory");
        out.println("        \t\t  (including remote branches).");
        out.println("    clone\t\t: Create a new branch and optionally makes its state");
        out.println("         \t\t  equal to another branch.");
        out.println("      --target NAME\t: Branch name to be created.");
        out.println("      --source NAME\t: Branch to be cloned.");
        out.println("                   \t  If not set, created branch will have no content.");
        out.println("    delete\t\t: Delete specified branch.");
        out.println("      --branch NAME\t: Name of the branch to be deleted.");
        out.println("      force\t\t: Allows to delete 'master' branch.");
        out.println("                   \t  (svace history branch delete force --branch master)");
        out.println("    sync NAME NAME\t: Sync warning states from two given branches.");
        out.println();
        out.println("  merge-svres\t\t: Takes multiple analysis results and merges them all");
        out.println("        \t\t  in one large analysis results.");
        out.println("  split-build\t\t: Takes build object and splits it into multiple build objects");
        out.println("        \t\t  where each resulting build object has only some target-related data.");
        out.println();
        out.println("Examples:");
        out.println("# List warnings of class MEMORY_LEAK with Goal and Default statuses:");
        out.println("    svace history list --class MEMORY_LEAK --status Default --status Goal");
        out.println();
        out.println("# List warnings of class MEMORY_LEAK that disappeared on the last snapshot:");
        out.println("    svace history list --class MEMORY_LEAK --current-snapshot false \\");
        out.println("                       --previous-snapshot true");
        out.println();
        out.println("# Change status of a selected warning:");
        out.println("    svace history update --user developer1 --warning 123..132 --status Bug \\");
        out.println("                         --comment 'Array index isn't checked before access'");
        out.println();
        out.println("# Import existing analysis results into history database:");
        out.println("    svace history import --user developer1 --build 123..231 --results 323..321'");
        out.println();
        out.println("# Clone existing branch into a new one:");
        out.println("    svace history branch clone --source master --target backports_2.0");
    }

    /**
     * Handles "branch list|clone|delete|sync"; options still holds the sub-command at the front
     * and it is removed here, so the rest are the sub-command's own arguments.
     */
    static void processBranchCommand(IHistoryAPI api, SvaceUserSession session, Multimap<String, String> params, List<String> options,
                              PrintStream out) throws SvaceAPIException, SvaceProjectException {
        if (options.isEmpty()) {
            throw new ProgArgException("No branch command set");
        }

        String command = options.remove(0);
        if (command.equalsIgnoreCase("list")) {
            // Each branch is printed as its map key and value separated by two tabs.
            for (Map.Entry<String, String> branch : api.listBranches(session, 0).entrySet()) {
                out.println(branch.getKey() + "\t\t" + branch.getValue());
            }
        } else if (command.equalsIgnoreCase("clone")) {
            Set<String> sourceSet = params.getValueSet("source");
            Set<String> targetSet = params.getValueSet("target");
            // --target exactly once and --source at most once; without --source, null is passed,
            // which the help describes as creating an empty branch.
            if (sourceSet.size() > 1 || targetSet.size() != 1) {
                throw new ProgArgException("--target must be set; --source may be set; they both must not repeat.");
            }

            String source = sourceSet.isEmpty() ? null : sourceSet.iterator().next();
            String target = targetSet.iterator().next();
            api.cloneBranch(session, 0, source, target);

        } else if (command.equalsIgnoreCase("delete")) {
            Set<String> targetSet = params.getValueSet("branch");
            if (targetSet.size() != 1) {
                throw new ProgArgException("--branch must be set; it must not repeat.");
            }

            boolean force = false;
            // "force" is a bare positional word, matched case-insensitively anywhere after
            // "delete".
            for (String opt : options) {
                if ("force".equalsIgnoreCase(opt)) {
                    force = true;
                    break;
                }
            }
            String branch = targetSet.iterator().next();

            // Only prints a notice; the deletion below still goes ahead with force set.
            if (force && "master".equals(branch)) {
                out.println("master is used as default branch in many causes. It's recommended to recreate it fast " +
                        "before someone will get problems.");
            }
            api.deleteBranch(session, 0, branch, force);

        } else if (command.equalsIgnoreCase("sync")) {
            // Exactly two branch names must follow "sync", e.g. "branch sync dev master".
            if (options.size() != 2) {
                throw new ProgArgException("You must provide names for branches to be synced. Currently svace supports 2 branch sync only.");
            }
            api.syncBranch(session, 0, options.get(0), options.get(1), true);
        } else {
            throw new ProgArgException("Unknown branch command: [" + command + "]");
        }
    }

    /**
     * Handler for "merge-svres": each positional option is a results hash. A single hash is echoed
     * back without loading or checking storage; several are loaded, combined into one
     * multi-project result, saved to a temporary file and stored, and the new hash is printed.
     */
    public static void mergeSvres(API api, SvaceUserSession session, String branch, Multimap<String, String> params,
                           List<String> options, PrintStream out) throws SvaceProjectException, SvaceAPIException {
        SvaceHash resultsID;

        if (options.isEmpty()) {
            throw new SvaceAPIException("You have not provided any results IDs for mergeing");
        }
        if (options.size() == 1) {
            resultsID = SvaceHash.makeSvaceHash(options.get(0), SvaceObjectsType.ANALYSIS_RESULTS_V1);
        } else {
            List<ProjectAnalysisResults> inputResults = new ArrayList<ProjectAnalysisResults>(options.size());
            for (String inSvresID : options) {
                // The cast assumes stored analysis results are file-backed objects, so their svres
                // file can be loaded directly.
                RealFileObject svresObject = (RealFileObject) api.getObject(session, 0,
                        SvaceHash.makeSvaceHash(inSvresID, SvaceObjectsType.ANALYSIS_RESULTS_V1));
                if (svresObject == null) {
                    throw new SvaceAPIException("Analysis results with given ID [" + inSvresID + "] are not present in Svace storage");
                }
                try {
                    inputResults.add(SvResFormatHelper.load1(svresObject.getFile()));
                } catch (IOException e) {
                    throw new SvaceAPIException("Failed to process input analysis results [" + inSvresID + "]: " + e.getMessage());
                } catch (ClassNotFoundException e) {
                    throw new SvaceAPIException("Internal svace error: failed to load required classes to process analysis results: " +
                            e.getMessage());
                }
                out.println("Processed: " + inSvresID);
            }
            MultiProjectsAnalysisResults result = new MultiProjectsAnalysisResults(inputResults);
            try {
                // The temporary file is deleted in the finally block, after addSVRES has stored
                // its content or failed.
                File collector = File.createTempFile("svace-merge-", ".svres");
                try {
                    SvResFormatHelper.save(collector, result);
                    resultsID = api.addSVRES(session, 0, collector);
                } finally {
                    collector.delete();
                }
            } catch (IOException e) {
                throw new InternalSvaceProjectException("Failed to generate merged analysis results: " + e.getMessage(), e);
            }
        }
        out.println("Svace results ID (only svres): " + resultsID.getAsciiHash());
    }

    /**
     * Handler for "optimize-db": rebuilds the history database in three phases. Each branch's
     * warnings are saved to svres files, the database is recreated empty in cleanup mode, and
     * every branch is then recreated from those files. The branch argument is ignored, since every
     * branch is processed.
     */
    public static void optimizeDB(API api, SvaceUserSession session, String branch_unused, Multimap<String, String> params,
                           List<String> options, PrintStream out) throws SvaceProjectException, SvaceAPIException {

        // First - save information for all the branches in the DB!
        Map<String, String> branches = api.listBranches(session, 0);

        // Saved state of one branch between the export and restore phases; both files and the
        // source build are null for a branch without snapshots.
        class BranchData {
            final String branch;
            final String headSourceBuild;
            final File allWarningsSVRES;
            final File visibleWarningsSVRES;

            public BranchData(String branch, File all, File visible, String headSourceBuild) {
                this.branch = branch;
                this.allWarningsSVRES = all;
                this.visibleWarningsSVRES = visible;
                this.headSourceBuild = headSourceBuild;
            }
        }

        LinkedList<BranchData> branchDatas = new LinkedList<BranchData>();

        for (String branch : branches.keySet()) {
            out.println("Began saving data for branch [" + branch + "]");
            LinkedList<SvaceSnapshot> snapshots = api.listSnapshots(session, 0, branch, null);
            String build;
            if (snapshots.isEmpty()) {
                build = null; // No data in branch
            } else {
                // The first snapshot in the returned list is taken as the head, and its source
                // data is what the restored branch will be based on.
                SvaceSnapshot head = snapshots.getFirst();
                build = head.sourceData;
            }

            File visibleWarnings;
            File allWarnings;
            if (build == null) {
                out.println("No data in branch");
                allWarnings = visibleWarnings = null;
            } else {
                out.println("Generating svres with actual warnings...");
                // Two exports differing only in their flags: per the messages, one holds the
                // warnings currently shown and the other every known warning, including inactive
                // ones.
                visibleWarnings = api.generateSVRESFile(session, 0, branch, false, false, false);
                out.println("Generating svres with all known warnings...");
                allWarnings = api.generateSVRESFile(session, 0, branch, false, true, true);

                // Remove useless inactive warnings
                try {
                    out.println("Preparing to remove useless inactive warnings...");
                    ProjectAnalysisResults allWarningsResults = SvResFormatHelper.load1(allWarnings);

                    Set<WarningRecord> markedUpRecords = new HashSet<WarningRecord>();

                    out.println("Removing useless inactive warnings...");
                    // A record is kept unless it has the Default status, an empty comment and no
                    // user attributes, e.g. a Default warning with a comment survives and a bare
                    // Default one is dropped.
                    for (WarningRecord oldRecord : allWarningsResults.getWarningSet()) {
                        if (! (oldRecord.getEvalWarningStatus() == EvalWarningStatus.Default
                                && oldRecord.getUserComment().isEmpty()
                                && ! oldRecord.hasUserAttributes())
                                ) {
                            markedUpRecords.add(oldRecord);
                        }
                    }
                    ProjectAnalysisResults goodOldRecords = new ProjectAnalysisResults(
                            allWarningsResults.getProjectName(),
                            allWarningsResults.getProjectSrcDir(),
                            markedUpRecords
                    );
                    out.println("Storing useful inactive warnings...");
                    // The all-warnings file is overwritten in place with the reduced set, so it
                    // now holds only records carrying user data.
                    SvResFormatHelper.save(allWarnings, new MultiProjectsAnalysisResults(goodOldRecords));
                } catch (Exception e) {
                    throw new SvaceAPIException("Failed to save state of branch [" + branch + "]" + "; " +
                            "failed to preprocess generated svres: " + e.getMessage());
                }
            }

            branchDatas.add(new BranchData(branch, allWarnings, visibleWarnings, build));
            out.println("Branch [" + branch + "]" + "preprocessed!\n");
        }
        // All data received, now we can work with DB


        out.println("All branches preprocessed. Deleting old DB.");

        // The shared session is closed before the database is recreated; afterwards only its
        // location and logger fields are read.
        ProjectDirectorySession pdSession = api.getUnmanagedSession(session, null);
        File root = pdSession.getLocation();
        pdSession.close();

        // The earlier cleanup flag is remembered so that the finally block clears it only if this
        // method set it.
        boolean mode = CommonStaticScope.isDBCleanupMode();
        CommonStaticScope.setDBCleanupMode();
        try {
            // Deletes current DB
            ProjectDirectorySession.createNotShared(root.getPath(), pdSession.logger).close();
            out.println("Svace database was successfully recreated (it is empty now).");
        } finally {
            if (!mode) {
                CommonStaticScope.unsetDBCleanupMode();
            }
        }

        // restore data to the DB
        pdSession = ProjectDirectorySession.createShared(root.getPath(), pdSession.logger);
        ProjectDirectoryPool pool = pdSession.getPool();
        HistoryContainer hc = pool.getHistoryContainer();
        // The recreated database starts with a master branch; it is removed so that master exists
        // afterwards only if it was among the saved branches.
        hc.deleteBranch("master"); // deleting default branch

        // actually restoring DB
        for (BranchData branch : branchDatas) {
            out.println("Restoring branch [" + branch.branch + "]");
            hc.createBranch(branch.branch);
            if (branch.headSourceBuild != null) {
                // Both saved files are added to the pool as analysis results and applied to the
                // new branch against the saved head source build.
                SvaceHash all = pool.addFile(branch.allWarningsSVRES, SvaceObjectsType.ANALYSIS_RESULTS_V1);
                SvaceHash visible = pool.addFile(branch.visibleWarningsSVRES, SvaceObjectsType.ANALYSIS_RESULTS_V1);
                SvaceHash source = SvaceHash.makeSvaceHash(branch.headSourceBuild, SvaceObjectsType.SOURCE_BUILD);

                out.println("Restoring warning statuses");
                // Per the messages, the first application restores statuses, comments and
                // attributes from the reduced set, and the second, applied last, restores which
                // warnings are visible.
                pool.applySVRES(branch.branch, all, source, new InfoData(session.getUser()), null,
                        "Initial snapshot created while cleaning up DB");
                out.println("Restoring warning visibility");
                pool.applySVRES(branch.branch, visible, source, new InfoData(session.getUser()), null,
                        "Initial snapshot created while cleaning up DB");
            } else {
                out.println("Nothing to restore");
            }

            out.println();
        }

        pdSession.close();
    }

    /**
     * Handler for "split-build": takes exactly one build hash and stores up to three new builds
     * sharing its source and a freshly saved distro build config. They are one for C/C++ bitcode,
     * one for Java compiler data and one for the C# databases; Kotlin data is not carried over.
     */
    public static void splitBuild(API api, SvaceUserSession session, String branch, Multimap<String, String> params,
                           List<String> options, PrintStream out) throws SvaceProjectException, SvaceAPIException {
        if (options.isEmpty()) {
            throw new SvaceAPIException("You have not provided any results IDs for mergeing");
        }
        if (options.size() == 1) {
        SvaceHash inputID = SvaceHash.makeSvaceHash(options.get(0), SvaceObjectsType.BUILD);
        // The cast assumes the stored object under a BUILD hash is an SvaceBuild; a null result
        // means the hash is not in storage.
        SvaceBuild inBuild = (SvaceBuild) api.getObject(session, 0, inputID);
        if (inBuild == null) {
            throw new SvaceAPIException("Build with given ID is not found in svace directory.");
        }
        SvaceHash source = inBuild.getSource();

        /* create new distro-build-config */
        ProjectDirectorySession PDS = api.getUnmanagedSession(session, "");
        try {
            // The build's distro build config must be replaceable by the current one before the
            // new builds may use the current config; the check's exception is rethrown as an API
            // error.
            inBuild.ensureDistroBuildConfigIsReplaceableWithCurrent(PDS.getPool());
        } catch (SvaceException e) {
            throw new SvaceAPIException(e.getMessage());
        }

        SvaceHash distroBuildConfigHash = PDS.getPool().saveCurrentDistroBuildConfig();
        /* if there are C/C++ build - create C/C++ build */
        if (!inBuild.getBCs().isEmpty()) {
            // The C/C++ build keeps bitcode, CSA data, runlink and source path info, event log and
            // source tars, and leaves the Java, Kotlin, Android and C# collections empty.
            SvaceBuild newBuild = new SvaceBuild.SvaceBuildBuilder(distroBuildConfigHash)
                    .setLLVMVersion(inBuild.getLLVMVersion())
                    .setUpBitcodeCollection(inBuild.getBCs())
                    .setUpBCMap(inBuild.getBCMap())
                    .setUpFullBCMap(inBuild.getFullBCMap())
                    .setUpPListCollection(inBuild.getCSAPlists())
                    .setUpCsaCmdCollection(inBuild.getCSACmds())
                    .setUpCsLiteDbs(Collections.emptySet())
                    .setUpRunlinkData(inBuild.getRunlinkInfo())
                    .setUpJavacCollection(Collections.emptySet())
                    .setUpKotlincCollection(Collections.emptySet())
                    .setUpAndroidManifestCollection(Collections.emptySet())
                    .setUpParent(inBuild.getParent())
                    .setUpSrcPathData(inBuild.getSrcPathInfo())
                    .setUpDeletedSrcs(inBuild.getDeletedSources())
                    .setUpEventLog(inBuild.getEventLog())
                    .setUpSourceData(source)
                    .setPreserveCollectionOrder(false)
                    .setFAMergeGeneration(inBuild.getFAMergeGeneration())
                    .setCsaCmdSourceMaps(inBuild.getCSACmdSourceMaps())
                    .setSourceTars(inBuild.getSourceTars())
                    .makeSvaceBuild();
            PDS.getPool().addObject(newBuild);
            // Output goes to System.out rather than the out parameter; under the three-argument
            // main that is the caller's stream.
            System.out.println("Extracted C/C++ build: " + newBuild.getHash().toString());
        }

        /* if there are Java build - create Java build */
        if (!inBuild.getJavacList().isEmpty()) {
            // The Java build keeps javac and Android manifest data and the bitcode maps, but no
            // bitcode, CSA, runlink, source path or event log data.
            SvaceBuild newBuild = new SvaceBuild.SvaceBuildBuilder(distroBuildConfigHash)
                    .setJavacExtVersion(inBuild.getJavacExtVersion())
                    .setUpBitcodeCollection(Collections.emptySet())
                    .setUpBCMap(inBuild.getBCMap())
                    .setUpFullBCMap(inBuild.getFullBCMap())
                    .setUpPListCollection(Collections.emptySet())
                    .setUpCsaCmdCollection(Collections.emptySet())
                    .setUpCsLiteDbs(Collections.emptySet())
                    .setUpRunlinkData(null)
                    .setUpJavacCollection(inBuild.getJavacList())
                    .setUpKotlincCollection(Collections.emptySet())
                    .setUpAndroidManifestCollection(inBuild.getAndroidManifestList())
                    .setUpParent(inBuild.getParent())
                    .setUpSrcPathData(null)
                    .setUpDeletedSrcs(inBuild.getDeletedSources())
                    .setUpEventLog(null)
                    .setUpSourceData(source)
                    .setPreserveCollectionOrder(false)
                    .setFAMergeGeneration(inBuild.getFAMergeGeneration())
                    .setCsaCmdSourceMaps(Collections.emptyList())
                    .setSourceTars(Collections.emptyList())
                    .makeSvaceBuild();
            PDS.getPool().addObject(newBuild);
            System.out.println("Extracted Java build: " + newBuild.getHash().toString());
        }

        if (!inBuild.getKotlincList().isEmpty()) {
            System.out.println("Command 'split-build' is not suported for builds containing Kotlin");
            System.out.println("Kotlin build extraction is ignored");
        }

        /* if there are .NET build - create .NET build */
        if (!inBuild.getCSLiteDb().isEmpty()) {
            // The C# build keeps only the C# databases, plus the fields shared by all three kinds
            // of build.
            SvaceBuild newBuild = new SvaceBuild.SvaceBuildBuilder(distroBuildConfigHash)
                    .setUpBitcodeCollection(Collections.emptySet())
                    .setUpBCMap(inBuild.getBCMap())
                    .setUpFullBCMap(inBuild.getFullBCMap())
                    .setUpPListCollection(Collections.emptySet())
                    .setUpCsaCmdCollection(Collections.emptySet())
                    .setUpCsLiteDbs(inBuild.getCSLiteDb())
                    .setUpRunlinkData(null)
                    .setUpJavacCollection(Collections.emptySet())
                    .setUpKotlincCollection(Collections.emptySet())
                    .setUpAndroidManifestCollection(Collections.emptySet())
                    .setUpParent(inBuild.getParent())
                    .setUpSrcPathData(null)
                    .setUpDeletedSrcs(inBuild.getDeletedSources())
                    .setUpEventLog(null)
                    .setUpSourceData(source)
                    .setPreserveCollectionOrder(false)
                    .setFAMergeGeneration(inBuild.getFAMergeGeneration())
                    .setCsaCmdSourceMaps(Collections.emptyList())
                    .setSourceTars(Collections.emptyList())
                    .makeSvaceBuild();
            PDS.getPool().addObject(newBuild);
            System.out.println("Extracted C# build: " + newBuild.getHash().toString());
        }
        } else {
            throw new SvaceAPIException("wrong usage of split-build (we need exactly one argument)");
        }
    }

    /**
     * Parses a format string once into an ordered list of segment printers, then prints each
     * warning by running every segment in turn. Example: "%h: %c" becomes HASH, text ": ", CLASS,
     * and a final newline.
     */
    private static class WarningListPrinter {
        interface SegmentPrinter {
            void printSegment(SvaceWarningEntry entry, PrintStream out);
        }

        /**
         * Format keys are case-sensitive single characters after '%'; 'A' is attributes, and every
         * other key is lowercase.
         */
        public enum FormatOption implements SegmentPrinter {
            HASH('h', "Warning ID (hash)") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnID);
                }
            },
            CLASS('c', "Warning class") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnClass);
                }
            },
            STATUS('s', "Warning status") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnStatus);
                }
            },
            MESSAGE('m', "Warning message") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnMessage);
                }
            },
            LOCATION('l', "Warning location") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnLocation.toString());
                }
            },
            COMMENT('u', "User comment") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    out.print(entry.warnComment);
                }
            },
            ATTRIBUTES('A', "User-defined attributes") {
                @Override
                public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                    // Each attribute is printed as a tab, the key, a space and the value; an entry
                    // without attributes prints nothing for this segment.
                    for (Map.Entry<String, String> attribute : entry.userAttributes.entrySet()) {
                        out.print("\t" + attribute.getKey() + " " + attribute.getValue());
                    }
                }
            };

            public final char key;
            public final String description;
            /**
             * Key-to-option lookup filled in the static block, which runs after all enum constants
             * exist, so values() is complete; a LinkedHashMap keeps declaration order.
             */
            static final Map<Character, FormatOption> index;


            static {
                index = CollectionUtils.createLinkedHashMap();
                for (FormatOption opt : values()) {
                    index.put(opt.key, opt);
                }
            }

            FormatOption(char key, String description) {
                this.key = key;
                this.description = description;
            }

            /**
             * Prints one line per option, e.g. prefix + "%h: Warning ID (hash)".
             */
            public static void printDescriptionList(String prefix, PrintStream out) {
                for (FormatOption opt : values()) {
                    out.println(prefix + "%" + opt.key + ": " + opt.description);
                }
            }

            /**
             * Returns null for an unknown key, which parseFormat reports as an error.
             */
            public static FormatOption findByKey(char key) {
                return index.get(key);
            }
        }

        /**
         * Lets a format typed on a shell use the two characters backslash-n or backslash-t for a
         * newline or tab, e.g. --format '%h\t%c'; real newline or tab characters in the string are
         * kept as plain text.
         */
        public enum EscapeOption implements SegmentPrinter {
            NEWLINE('n', '\n'),
            TAB('t', '\t');

            public final char key;
            public final char printChar;
            static final Map<Character, EscapeOption> index;


            static {
                index = CollectionUtils.createLinkedHashMap();
                for (EscapeOption opt : values()) {
                    index.put(opt.key, opt);
                }
            }

            EscapeOption(char key, char printChar) {
                this.key = key;
                this.printChar = printChar;
            }

            @Override
            public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                out.print(printChar);
            }

            public static EscapeOption findByKey(char key) {
                return index.get(key);
            }
        }

        /**
         * Prints fixed text between specifiers and holds no per-entry data.
         */
        private static class PlainTextSegment implements SegmentPrinter {
            private final String text;

            public PlainTextSegment(String text) {
                this.text = text;
            }

            @Override
            public void printSegment(SvaceWarningEntry entry, PrintStream out) {
                out.print(text);
            }
        }

        /**
         * Filled once by the constructor and reused for every entry printed.
         */
        private final List<SegmentPrinter> printerSequence = CollectionUtils.createLinkedList();

        /**
         * Plain characters build up in plainText and are flushed as one segment just before the
         * next specifier or escape, and once more at the end. There is no way to print a literal
         * '%' or backslash: "%%" or a doubled backslash ask for an unknown key and fail.
         */
        private void parseFormat(String format) {
            String plainText = "";
            for (int i = 0; i < format.length(); ++i) {
                char cur = format.charAt(i);
                if (cur != '\\' && cur != '%') {
                    plainText += cur;
                    continue;
                }
                // A '%' or backslash as the last character has no key after it; checkStrict is
                // given the condition that must hold.
                ShorthandUtils.checkStrict(i != format.length() - 1, "Dangling escape sequence at the end of format string");
                char key = format.charAt(i + 1);
                SegmentPrinter segment;
                if (cur == '\\') {
                    segment = EscapeOption.findByKey(key);
                    ShorthandUtils.checkStrict(segment != null, "Unknown escape sequence: \\" + key);
                } else { // cur == '%'
                    segment = FormatOption.findByKey(key);
                    ShorthandUtils.checkStrict(segment != null, "Unknown format specifier: %" + key);
                }

                if (plainText.length() > 0) {
                    printerSequence.add(new PlainTextSegment(plainText));
                    plainText = "";
                }

                printerSequence.add(segment);
                // The key character was read at i + 1, so it is skipped here and the loop's own
                // increment moves past it.
                ++i; // Move to the next character in advance, because the current was already processed.
            }
            if (plainText.length() > 0)
                printerSequence.add(new PlainTextSegment(plainText));
        }

        /**
         * The newline segment is added after parsing, so each entry's output ends with a newline
         * even when the format has none.
         */
        public WarningListPrinter(String format) {
            parseFormat(format);
            PlainTextSegment newline = new PlainTextSegment("\n");
            printerSequence.add(newline);
        }

        public void printFormatted(SvaceWarningEntry entry, PrintStream out) {
            for (SegmentPrinter segment : printerSequence) {
                segment.printSegment(entry, out);
            }
        }
    }

    /**
     * List of history workers. Contains set of workers, each worker includes name and object of corresponding worker.
     */
    enum Workers {

        /**
         * The only worker besides merge-svres, optimize-db and split-build that passes the
         * positional options on, since branch sub-commands are positional.
         */
        BRANCH("branch", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceAPIException, SvaceProjectException {
                HistoryTools.processBranchCommand(api, session, params, options, out);
            }
        }),

        EXPORT("export", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, SvaceAPIException {
                HistoryTools.exportHistory(api, session, branch, params, out);
            }
        }),

        /**
         * Unlike --help, which returns during argument parsing, the "help" command runs only after
         * the project directory is found and a session is opened.
         */
        HELP("help", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) {
                HistoryTools.showHelp(out);
            }
        }),

        IMPORT("import", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, SvaceAPIException {
                HistoryTools.importToHistory(api, session, branch, params, out);
            }
        }),

        /**
         * The only worker that declares IOException, because importing a build reads, moves and
         * deletes files directly.
         */
        IMPORTDATA("import-data", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, IOException, SvaceAPIException {
                HistoryTools.importToRepository(api, session, params, out);
            }
        }),

        LIST("list", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceAPIException {
                HistoryTools.listWarnings(api, session, branch, params, out);
            }
        }),

        MERGESVRES("merge-svres", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, SvaceAPIException {
                HistoryTools.mergeSvres(api, session, branch, params, options, out);
            }
        }),

        OPTIMIZE("optimize-db", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, SvaceAPIException {
                HistoryTools.optimizeDB(api, session, branch, params, options, out);
            }
        }),

        SPLITBUILD("split-build", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceProjectException, SvaceAPIException {
                HistoryTools.splitBuild(api, session, branch, params, options, out);
            }
        }),

        UPDATE("update", new Worker() {
            @Override
            public void work(API api, SvaceUserSession session, String branch, Multimap<String, String> params, List<String> options,
                             PrintStream out) throws SvaceAPIException {
                HistoryTools.updateWarning(api, session, branch, params);
            }
        })
        ;

        /**
         * Called by entryPoint after the command lookup.
         */
        public final Worker worker;

        private final String name;
        /**
         * Keyed by the lowercase names, and entryPoint lowercases the typed command before lookup,
         * so command matching ignores case.
         */
        final public static Map<String, Workers> workers;

        Workers(String name, Worker worker) {
            this.worker = worker;
            this.name = name;
        }

        static {
            // Filled after all constants are constructed; each constant has a distinct name, so no
            // entry overwrites another.
            workers = new TreeMap<String, Workers>();
            for (Workers worker : Workers.values()) {
                workers.put(worker.name, worker);
            }
        }
    }
}

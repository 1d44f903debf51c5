/*
 * Runs administrative commands on the object pool of a Svace project directory. The arguments are
 * parsed into the command, directory, hash and file fields, logging is pointed at the directory,
 * and one shared session is opened while the chosen command runs. Cleanup and sweep close that
 * shared session and open not-shared sessions on the same directory before they delete anything.
 * Sweep first removes objects that belong only to old builds, sparing every hash in the latest
 * build's closure, and then removes old svres results. Dump writes the hashes of one build object
 * to a file, and explore hands the pool to SvaceExplorer.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.ResultsFile;
import ru.lanbetor.svace.projectdir.util.BuildObjectHashesDumper;
import ru.lanbetor.svace.projectdir.util.SvaceExplorer;
import ru.lanbetor.svace.projectdir.util.cli.CmdlineArgsParser;
import ru.lanbetor.svace.projectdir.util.cli.CommandWithArgs;
import ru.lanbetor.svace.projectdir.util.cli.ParseException;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;

public class SvaceDirAdmin {
    private static final String TOOL_NAME = "admin";

    /**
     * Each flag is the option name without dashes, and declaration order decides which command
     * wins when several are given.
     */
    public enum COMMAND {
        CLEANUP("cleanup"),
        SWEEP("sweep"),
        CLEANDB("clean-database"),
        EXPLORE("explore"),
        DUMP("dump");

        public final String flag;

        COMMAND(String flag) {
            this.flag = flag;
        }
    }

    /**
     * Filled by parseCmdline; readCommand throws when no command flag is present, so command is
     * set once parsing succeeds.
     */
    private COMMAND command = null;
    private String svaceDir = null;
    private SvaceHash buildObjectHash = null;
    private String fileName = null;

    /**
     * The real work happens in entryPoint, which runs inside MainFunctionTemplate.mainTemplate
     * under the tool name "admin".
     */
    public static void main(String[] args) {
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args) throws Exception {
                SvaceDirAdmin tool = new SvaceDirAdmin();
                tool.entryPoint(args);
            }
        };
        template.mainTemplate(args, TOOL_NAME);
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the session and the commands leave this
     * method without declaring them.
     */
    @SneakyThrows
    public void entryPoint(String[] args) {

        Thread.currentThread().setName("Svace administration console");

        // Usage is printed only for exactly the two arguments "--help" and "--"; any other form
        // goes through normal parsing.
        if (args.length == 2 && args[0].equals("--help") && args[1].equals("--")) {
            usage(System.out);
            return;
        }

        parseCmdline(args);
        // Needs svaceDir, so it must come after parseCmdline.
        CommonSvLogUtils.setDefaultFilesProvider(svaceDir, TOOL_NAME);

        // The CLEANDB branch below only prints a message, so any work it reports depends on this
        // mode being set before the session is created.
        if (command == COMMAND.CLEANDB) {
            CommonStaticScope.setDBCleanupMode();
        }

        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(svaceDir, new SysErrLogger())) {
            switch (command) {
                case CLEANUP:
                    cleanupImpl(session, svaceDir);
                    break;
                case SWEEP:
                    sweepImpl(session, svaceDir);
                    break;
                case CLEANDB:
                    SvLog.console.println("If no errors are mentioned above then DB is successfully cleaned up.");
                    break;
                case EXPLORE:
                    SvaceExplorer.exceptionMain(session.getPool());
                    break;
                case DUMP:
                    dumpImpl(session.getPool(), buildObjectHash, fileName);
                    break;
                default:
                    throw new ProgArgException("Internal error: command identified but not supported: " + command);
            }
        }
    }

    /**
     * ParseException from the parser becomes ProgArgException; only the first command returned by
     * the parser is read.
     */
    private void parseCmdline(String[] args) {
        try {
            CommandWithArgs cmdline = CmdlineArgsParser.parse(args, Collections.<String>emptySet()).getFirst();
            svaceDir = readSvaceDir(cmdline);
            command = readCommand(cmdline);
            fileName = readFileName(cmdline);
            buildObjectHash = readBuildHash(cmdline);
        } catch (ParseException e) {
            throw new ProgArgException(e.getMessage());
        }
    }

    /**
     * Without --svace-dir the current working directory "." is used.
     */
    private static String readSvaceDir(CommandWithArgs cmdline) throws ParseException {
        String svaceDir = cmdline.getArgumentValue("svace-dir", false);
        if (svaceDir == null) {
            svaceDir = ".";
        }
        return svaceDir;
    }

    private static String readFileName(CommandWithArgs cmdline) throws ParseException {
        return cmdline.getArgumentValue("file", false);
    }

    /**
     * Returns null when --hash is absent, and dumpImpl then rejects the call.
     */
    private static SvaceHash readBuildHash(CommandWithArgs cmdline) throws ParseException {
        String str = cmdline.getArgumentValue("hash", false);
        if (str == null) {
            return null;
        } else return SvaceExplorer.parseSvaceHash(str);
    }

    /**
     * Calls getArgumentValues for each flag in enum order and takes a ParseException as that flag
     * being absent, so with both --cleanup and --sweep given, CLEANUP is chosen.
     */
    private static COMMAND readCommand(CommandWithArgs cmdline) {
        for (COMMAND cmd : COMMAND.values()) {
            try {
                cmdline.getArgumentValues(cmd.flag);
                return cmd;
            } catch (ParseException e) {
                continue; /* Ignore */
            }
        }
        throw new ProgArgException("No command provided");
    }

    /**
     * When no cleanup is needed the shared session is left open here and closed by entryPoint's
     * try block; otherwise it is closed before the not-shared session is opened.
     */
    @SneakyThrows
    private static void cleanupImpl(ProjectDirectorySession session, String svaceDir) {
        if (checkIsEmptyAndClose(session)) {
            return;
        }

        try (ProjectDirectorySession notSharedSession = ProjectDirectorySession.createNotShared(svaceDir, new SysErrLogger())) {
            notSharedSession.getPool().cleanup();
            SvLog.console.println("Cleanup complete!");
        }
    }

    /**
     * Old builds are removed before old svres files, and the shared session is closed before the
     * second step opens its not-shared session.
     */
    private static void sweepImpl(ProjectDirectorySession session, String svaceDir) {
        removeOldBuilds(session, svaceDir);
        session.close();

        removeOldSvResFilesImpl(svaceDir);
    }

    @SneakyThrows
    private static void removeOldSvResFilesImpl(String svaceDir) {
        try (ProjectDirectorySession notSharedSession =
                     ProjectDirectorySession.createNotShared(svaceDir, new SysErrLogger())) {
            SvLog.console.println("Removing old svres files...");
            removeOldSvResFilesImpl(notSharedSession.getPool());
            SvLog.console.println("");
        }
    }

    /**
     * Returns true, and leaves the session open, only when the pool reports that no cleanup is
     * required.
     */
    private static boolean checkIsEmptyAndClose(ProjectDirectorySession session) {
        if (session.getPool().noCleanupRequired()) {
            SvLog.console.println("No cleanup required!");
            return true;
        }
        session.close();
        return false;
    }

    /**
     * Each old results hash is removed from the pool before the old-results record is cleared, so
     * the record is cleared only after every removal.
     */
    private static void removeOldSvResFilesImpl(ProjectDirectoryPool pool) {
        ResultsFile results = pool.getAnalysisResults();

        for (SvaceHash hash : results.getOldResults()) {
            SvLog.console.println("Removing: " + hash);
            pool.removeObject(hash);
        }
        results.cleanOldResults();
    }

    /**
     * Returns without changes when there is no latest result or no old builds.
     */
    private static void removeOldBuilds(ProjectDirectorySession session, String svaceDir) {
        ResultsFile builds = session.getPool().getBuilds();

        Optional<SvaceHash> lastRes = builds.getLastRes();
        Set<SvaceHash> oldBuilds = builds.getOldResults();

        if (lastRes.isEmpty() || oldBuilds.isEmpty()) {
            return;
        }

        SvLog.console.println("Removing old builds...");

        // The latest build's closure is computed while the shared session is still open; it is the
        // set of hashes that no old build may delete.
        Set<SvaceHash> lastBuildClosure = getBuildClosure(session.getPool(), lastRes.get());

        session.close();

        for (SvaceHash oldBuild : oldBuilds) {
            SvLog.console.println("Removing build: " + oldBuild);
            // Each old build's closure is read through a fresh shared session, because the one
            // passed in was closed above.
            Set<SvaceHash> oldHashes = getBuildClosure(svaceDir, oldBuild);
            removeOldBuild(oldBuild, oldHashes, lastBuildClosure, svaceDir);
        }
        // Runs only after every old build has been processed.
        builds.cleanOldResults();
    }

    /**
     * Removes every hash of the old build that is not in the latest build's closure, then the
     * build object itself; with old {A, B, C} and latest {B}, A, C and oldBuild are removed and B
     * stays.
     */
    @SneakyThrows
    private static void removeOldBuild(SvaceHash oldBuild, Set<SvaceHash> oldHashes, Set<SvaceHash> lastHashes, String svaceDir) {
        try (ProjectDirectorySession notSharedSession = ProjectDirectorySession.createNotShared(svaceDir, new SysErrLogger())) {
            ProjectDirectoryPool pool = notSharedSession.getPool();
            for (SvaceHash hash : oldHashes) {
                if (lastHashes.contains(hash)) {
                    continue;
                }
                SvLog.console.println("Remove object: " + hash);
                pool.removeObject(hash);
            }
            pool.removeObject(oldBuild);
        }
    }

    /**
     * Opens its own shared session for one lookup and closes it before returning the set.
     */
    @SneakyThrows
    private static Set<SvaceHash> getBuildClosure(String svaceDir, SvaceHash build) {
        Set<SvaceHash> result;
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(svaceDir, new SysErrLogger())) {
            result = getBuildClosure(session.getPool(), build);
        }
        return result;
    }

    /**
     * Keeps only the hashes for which isStoredInFileSystem is true; a build object not found in
     * the pool yields an empty set, so removeOldBuild then deletes only the build hash itself.
     */
    private static Set<SvaceHash> getBuildClosure(ProjectDirectoryPool pool, SvaceHash build) {
        Set<SvaceHash> hashes = CollectionUtils.createHashSet();
        SvaceObject object = pool.getObject(build);
        if (object == null) {
            SvLog.console.println("Can't find object: " + build);
            return Collections.emptySet();
        }
        Iterable<SvaceHash> closure = object.getClosure();
        for (SvaceHash hash : closure) {
            if (ProjectDirectoryPool.isStoredInFileSystem(hash)) {
                hashes.add(hash);
            }
        }
        return hashes;
    }

    /**
     * Both --file and --hash are required; a hash with no object in the pool, or a failed write,
     * is logged to SvLog.error and the command still returns normally.
     */
    private static void dumpImpl(ProjectDirectoryPool pool, SvaceHash hash, String fileName) {
        if (fileName == null || hash == null) {
            throw new ProgArgException("The dump command requires both --file and --hash options");
        }
        File f = new File(fileName);
        SvaceObject obj = pool.getObject(hash);
        if (obj == null) {
            SvLog.error.println("Can't find object: " + hash);
            return;
        }
        BuildObjectHashesDumper d = new BuildObjectHashesDumper(obj);
        try {
            d.dump(f);
        } catch (IOException e) {
            SvLog.error.println("Error during dumping svace build object to file: " + fileName);
            e.printStackTrace(SvLog.error);
        }
    }

    private static void usage(PrintStream out) {
        out.println("This is an experimental tool for managing object pool in a Svace directory. See docs/Svace-server-user-guide.pdf for more information.");
        out.println();
        out.println("SYNOPSIS");
        out.println("\tsvace admin [ --svace-dir DIR ] --clean-database | --cleanup | --explore");
        out.println();
        out.println("(Please don't start more than one instance of 'admin' per svace project dir simultaneously.)");
        out.println();
        out.println("COMMON OPTIONS");
        out.println("\t--svace-dir");
        out.println("\t\tSets path to a svace project directory you are going to manage." +
                " If not set, current working directory will be used.");
        out.println();
        out.println("SVACEDIR MANAGEMENT OPTIONS");
        out.println("\t--clean-database");
        out.println("\t\tDeletes all information from svace history DB and updates it to the latest version.");
        out.println("\t\tTHIS WILL DELETE ALL DATA FROM SVACE WARNING HISTORY SYSTEM IN ACTIVE PROJECT DIRECTORY.");
        out.println("\t--cleanup");
        out.println("\t\tThis command tries to delete all unnecessary data, like old bitcode." +
                " This will probably reduce you project directory size without deleting any important data.");
        out.println("\t--sweep");
        out.println("\t\tThis command removed old result files (svres) and data from old builds.");
        out.println("\t--explore");
        out.println("\t\tInteractive tool for detecting relations between svace objects. It is used mostly in debug purposes.");
        out.println("\t--dump --file <File> --hash [TYPE]hash");
        out.println("\t\tDump svace objects to json file.");
    }
}

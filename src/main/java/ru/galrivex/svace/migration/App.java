/*
 * Exports project, branch and snapshot metadata from an old history server directory into one
 * numbered folder per project, for migration to a new server. main checks the arguments, deletes
 * server.lock before and after building Management, opens an API session and collects every
 * project whose project file exists. It then takes each project that passes the Filter and has no
 * project.json yet, lists its branches, and builds the SnapshotInfo list for each branch through
 * listSnapshots before writeResults writes project.json. The static api, session and outputDir are
 * set by main and must be in place before listSnapshots or setSourceRef run.
 */
package ru.galrivex.svace.migration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import mjson.Json;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.FilesProvider;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;

public class App {
    /**
     * The pattern prints a literal Z, so the output is only correct because the static block below
     * fixes the zone to UTC.
     */
    public static DateFormat ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used as the prefix of the temporary directory and of every log file name.
     */
    final static String TOOL_NAME = "migration-tool";



    /**
     * Holds one exported project; main fills branches before writeResults serialises it.
     */
    static class ProjectInfo {
        public final long id;
        public final String name;
        public final Path path;
        public final List<Branch> branches = new ArrayList<>();

        public ProjectInfo(long id, String name, Path path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }

        public Json asJSON() {
            // The id is written as a string, and numBranches counts only the branches collected,
            // so it is 0 when skipContent is set.
            Json obj = Json.object("type", "project", "id", Long.toString(id), "name", name, "path", path.toString(), "numBranches", branches.size());
            return obj;
        }
    }

    /**
     * main passes the branch map's key as name and its value as id; the id becomes the owner of
     * this branch's snapshots in project.json.
     */
    static class Branch {
        public final String id;
        public final String name;
        public final List<SnapshotInfo> snapshots;


        public Branch(String name, String id, List<SnapshotInfo> lst) {
            this.id = id;
            this.name = name;
            this.snapshots = lst;
        }

        public Json asJSON(String owner) {
            Json obj = Json.object("type", "branch", "owner", owner, "id", id, "name", name, "numSnapshots", snapshots.size());
            return obj;
        }
    }

    /**
     * DXR, SOURCE_TREE and svresFile are filled after construction by setSourceRef and the svres
     * writer. An empty string means nothing was found or written, and null means setSourceRef
     * failed.
     */
    static class SnapshotInfo {
        public final String id;

        public final String parent_id;
        public final String description;
        public final String user;
        public final String sourceData;
        public final String date;

        public String DXR = "";
        public String SOURCE_TREE = "";
        public String svresFile = "";

        public final List<FullWarnRecord> records = new ArrayList<>();


        public SnapshotInfo(Run r) {
            this.id = r.getHash().getAsciiHash();
            // parent_id and sourceData stay null when the run has no previous run or no source
            // data, and they are written to JSON as null.
            this.parent_id = r.previousRun == null ? null : r.previousRun.getAsciiHash();
            this.description = r.name;
            this.user = r.metaData.author;
            this.date = ISO8601Format.format(r.metaData.unixTime);
            this.sourceData = r.sourceData == null ? null : r.sourceData.getAsciiHash();
        }

        public Json asJSON(String owner) {
            // owner is the id of the branch the snapshot was listed under.
            Json obj = Json.object("type", "snapshot",
                    "owner", owner,
                    "id", id, "parent_id", parent_id,
                    "description", description, "user", user, "sourceData", sourceData, "date", date, "DXR", DXR, "SOURCE_TREE", SOURCE_TREE, "svres", svresFile);
            return obj;
        }
    }

    /**
     * With no project names loaded, every project matches.
     */
    static class Filter {
        final Set<String> projects = new HashSet<>();
        boolean skipContent = false;

        /**
         * For example, with an empty set match("a") is true; with {"a"} match("b") is false and
         * match("a") is true.
         */
        public boolean match(String project) {
            if (!projects.isEmpty() && !projects.contains(project)) {
                return false;
            }
            return true;
        }

        /**
         * A null file name leaves the filter matching all projects. Lines starting with "--" are
         * options, and only --skipContent has an effect. Every other non-blank line is a trimmed
         * project name. A read failure is rethrown unchecked, so main reports it and exits with
         * status 1.
         */
        public void load(String fileName) {
            try {
                if (fileName == null) return;
                Files.readAllLines(Paths.get(fileName)).forEach(line -> {
                    String entry = line.trim();
                    if (entry.startsWith("--")) {
                        if (entry.equals("--skipContent")) {
                            skipContent = true;
                        }
                        return;
                    }
                    // A blank line is skipped, so it does not make the set non-empty.
                    if (!entry.isEmpty()) projects.add(line.trim());
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        }
    }


    /**
     * Utility class for opening nested streams without risk of closing them
     */
    static class NoCloseStream extends InputStream {
        final InputStream proxy;

        public NoCloseStream(InputStream proxy) {
            this.proxy = proxy;
        }

        /**
         * The only way to close the wrapped stream, because close() below does nothing.
         */
        public final void forceClose() throws IOException {
            proxy.close();
        }

        @Override
        public int read() throws IOException {
            return proxy.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return proxy.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return proxy.read(b, off, len);
        }

        @Override
        public byte[] readAllBytes() throws IOException {
            return proxy.readAllBytes();
        }

        @Override
        public byte[] readNBytes(int len) throws IOException {
            return proxy.readNBytes(len);
        }

        @Override
        public int readNBytes(byte[] b, int off, int len) throws IOException {
            return proxy.readNBytes(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return proxy.skip(n);
        }

        @Override
        public int available() throws IOException {
            return proxy.available();
        }

        /**
         * A no-op, so a reader that closes this wrapper leaves the shared underlying stream open.
         */
        @Override
        public void close() throws IOException {
        }

        @Override
        public synchronized void mark(int readlimit) {
            proxy.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            proxy.reset();
        }

        @Override
        public boolean markSupported() {
            return proxy.markSupported();
        }

        @Override
        public long transferTo(OutputStream out) throws IOException {
            return proxy.transferTo(out);
        }
    }

    /**
     * Filled by main with the projects whose project file exists on disk.
     */
    final static List<SvaceProject> projects = new ArrayList<>();
    /**
     * Any value of the variable turns it on; it only silences the report of missing project files.
     */
    final static boolean DEV_MODE = System.getenv("SVACE_MIGRATION_DEV") != null;

    /**
     * Both are shared with listSnapshots and setSourceRef and stay null until main assigns them.
     */
    static API api;
    static SvaceUserSession session;


    public static void main(String[] args) {
        // User, password and three directories are required; an optional sixth argument names the
        // filter file.
        if (args.length < 5) {
            System.err.println("Copyright © 1994-2020 Example Labs");
            System.err.println("svace-migration.jar <user>  <password>  <svace dir>  <server dir>  <output dir> [<filter file>]");
            System.err.println("\tThe tool collects data from old svace history server for migration to new server.");
            System.err.println("\tYou must stop old history server before running this tool on server directory.");
            System.exit(1);
        }

        try {
            String user = args[0];
            String password = args[1];
            //analyze args
            args = Arrays.copyOfRange(args, 2, args.length);
            Path svaceDir, serverDirPath;
            svaceDir = Paths.get(args[0]);
            serverDirPath = Paths.get(args[1]);

            if (!Files.exists(serverDirPath)) {
                System.err.println("Cannot open directory " + serverDirPath);
                System.exit(1);
            }
            //reset server.lock
            try {
                // A lock left by the stopped server is removed so Management can open the
                // directory; any failure here is ignored.
                if (Files.exists(serverDirPath.resolve("server.lock")))
                    Files.delete(serverDirPath.resolve("server.lock"));
            } catch (Throwable th) {
                //discard
            }


            outputDir = Paths.get(args[2]);

            //create output
            Files.createDirectories(outputDir);

            //Set filter
            Filter filter = new Filter();
            // args.length is 4 only when a filter file was given.
            filter.load(args.length == 4 ? args[3] : null);

            //create logger
            CommonSvLogUtils.setFilesProvider(new FilesProvider() {
                {
                    // Instance initializer of the anonymous provider; it runs once, when the
                    // provider is created.
                    System.out.println("Temporary directory for logs is : " + tempDir);
                }

                @Override
                public File getOutputFile(String logSuffix) {
                    // Log files go to tempDir as TOOL_NAME followed by the suffix; the
                    // two-argument form places them in a subfolder of tempDir.
                    return tempDir.resolve(TOOL_NAME + logSuffix).toFile();
                }

                @Override
                public File getOutputFile(String subFolderName, String logSuffix) {
                    return tempDir.resolve(subFolderName).resolve(TOOL_NAME + logSuffix).toFile();
                }
            }, true);

            //Initialize server
            Management management = new Management(serverDirPath.toFile(), svaceDir.toFile(), new ILogger() {
                @Override
                public void log(String message, MessageType type) {
                    System.out.println(String.format("%s : %s", type.name(), message));
                }
            });

            //reset server.lock again after server initialization
            try {
                // A lock that is present after Management has been built is deleted as well, again
                // ignoring errors.
                if (Files.exists(serverDirPath.resolve("server.lock"))) {
                    Files.delete(serverDirPath.resolve("server.lock"));
                }
            } catch (Throwable th) {
                //discard
            }
            //Initialize API
            System.out.println("Creating API");
            api = new API(management);

            // Bad credentials throw here, and the outer catch reports the failure and exits with
            // status 1.
            session = api.prepareNewSession("migration", user, password);

            System.out.println("Looking for projects");
            api.getAdminAPI().listProjectGroups(session).forEach(grp -> {
                grp.projects.forEach(proj -> {
                    // Projects whose file is missing are left out; in DEV_MODE this happens
                    // silently.
                    if (Files.exists(proj.projectFile.toPath())) {
                        System.out.println("Found " + proj.name);
                        projects.add(proj);
                    } else if (!DEV_MODE) {
                        System.err.println("Skipping missing project " + proj.ID + " : " + proj.projectFile);
                    }
                });
            });

            List<ProjectInfo> expProjects = new ArrayList<>();

            System.out.println("Detecting source data and snapshots for projects");


            for (SvaceProject proj : projects) {

                if (!filter.match(proj.name)) {
                    System.out.println("Skipping project " + proj.name + " because of the filter");
                    continue;
                }

                ProjectInfo projectInfo = new ProjectInfo(proj.ID, proj.name, proj.projectFile.getAbsoluteFile().toPath());

                Path projectJson = outputDir.resolve(String.valueOf(projectInfo.id)).resolve("project.json");

                // An existing project.json marks a finished export, so a rerun resumes. An unset
                // variable counts as "0"; any other value, such as "1", exports the project again.
                if (Files.exists(projectJson) && System.getenv().getOrDefault("SVACER_MIGRATION_FORCE_NEW", "0").equals("0")) {
                    System.out.println("Found already exported project " + projectJson);
                    System.out.println("Define  SVACER_MIGRATION_FORCE_NEW=1 to override");
                    continue;
                }
                expProjects.add(projectInfo);
                System.out.println("Processing " + proj.name);


                // With skipContent the project is only logged: the continue also skips
                // writeResults, so no project.json is written.
                if (filter.skipContent) {
                    System.out.println("Skipping content because of the filter");
                    continue;
                }


                // A branch whose snapshot listing throws is logged and left out, and the remaining
                // branches are still processed.
                api.listBranches(session, proj.ID).forEach((k, v) -> {
                    try {
                        System.out.println("Processing branch " + k);
                        List<SnapshotInfo> snapshots = listSnapshots(proj.ID, k);
                        System.out.println("Detected " + snapshots.size() + " snapshots");
                        Branch branch = new Branch(k, v, snapshots);
                        projectInfo.branches.add(branch);
                    } catch (Exception ex) {
                        System.out.println("Failed to generate snapshots for " + k + " " + v);
                        ex.printStackTrace();
                    }
                });

                // Runs only after listSnapshots has waited for its background writes, so svresFile
                // values are final.
                writeResults(projectInfo);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Failed to export data");
            System.exit(1);
        }
        finally {
            // Reached only on success, because the System.exit calls stop the JVM before the
            // finally block can run.
            long end = System.currentTimeMillis() - startTime;
            System.out.println("Total time: " + Duration.ofMillis(end).toString());
        }
    }

    /**
     * Writes one flat JSON array in which each branch is followed by its own snapshots. For one
     * branch with snapshots s1 and s2 the order is project, branch, s1, s2, with commas placed
     * only between elements.
     */
    static void writeResults(ProjectInfo project) throws Exception
    {
        String format = "project.json";
        Path projDir = outputDir.resolve(String.valueOf(project.id));
        Files.createDirectories(projDir);
        // UTF-8 is given explicitly, so the output does not depend on the platform charset.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(projDir.resolve(format), Charset.forName("utf-8")))) {
            System.out.println("Writing " + project.name + " to " + format);
            writer.println("[");
            writer.println(project.asJSON());
            if (!project.branches.isEmpty()) {
                writer.println(",");
            }
            boolean firstBranch = true;
            for (Branch branch : project.branches) {
                if (!firstBranch) {
                    writer.println(",");
                } else {
                    firstBranch = false;
                }
                writer.println(branch.asJSON(Long.toString(project.id)));
                if (!branch.snapshots.isEmpty()) {
                    writer.println(",");
                }
                boolean firstSnapshot = true;
                for (SnapshotInfo snapshot : branch.snapshots) {
                    if (!firstSnapshot) {
                        writer.println(",");
                    } else {
                        firstSnapshot = false;
                    }
                    writer.println(snapshot.asJSON(branch.id));
                }
            }
            writer.println("]");
        }
    }

    static long warnCounter = 0;


    /**
     * Lists every run of the branch (the limit is Integer.MAX_VALUE), records its source
     * references and writes a gzip-compressed svres file per run. It returns only after every
     * background write has finished.
     */
    static List<SnapshotInfo> listSnapshots(long projectID, String branch) throws SvaceAPIException {
        List<SnapshotInfo> result = new ArrayList<>();
        try {
            Path projDir = outputDir.resolve(String.valueOf(projectID));
            Files.createDirectories(projDir);
            List<Run> data = session.getSession(projectID).getPool().getHistoryContainer().listSnapshots(branch, null, Integer.MAX_VALUE);
            int count = 0;
            int total = data.size();
            // Counted down exactly once per run: on a setup failure, for a file that already
            // exists, in the writer task's finally, or when starting the generation fails.
            CountDownLatch latch = new CountDownLatch(total);

            for (Run run : data) {
                SnapshotInfo info = null;
                try {
                    // The info is added before setSourceRef, so a snapshot whose source lookup
                    // fails is still exported, with null DXR and SOURCE_TREE and no svres file.
                    result.add(info = new SnapshotInfo(run));
                    setSourceRef(projectID, info);
                } catch (Throwable th) {
                    th.printStackTrace();
                    System.err.println(String.format("Failed to generate svres for %s %s", projectID, run.getHash().getAsciiHash()));
                    latch.countDown();
                    continue;
                }
                long ct = System.currentTimeMillis();
                System.out.println(String.format("Generating svres for %s [%d / %d]", info.id, ++count, total));
                // The file is named after the snapshot id, for example abc.svres.gzip, and an
                // existing file is reused on a rerun.
                String path = String.format("%s.svres.gzip", info.id);
                Path svres = projDir.resolve(path);
                if (Files.exists(svres)) {
                    info.svresFile = projDir.relativize(svres).toString();
                    System.out.println("Skip existing file:" + svres);
                    latch.countDown();
                    continue;
                }
                AtomicBoolean done = new AtomicBoolean(false);
                try {
                    // The stream is consumed by the background task, so this loop moves on at
                    // once, and the "Done in" time covers only the request and the submission.
                    InputStream in = api.generateSVRES(session, projectID, branch, info.id, false);

                    SnapshotInfo ref = info;
                    // svres is written in background; the latch tracks completion
                    ForkJoinPool.commonPool().submit(() -> {
                        try {
                            // Closing the gzip stream writes its trailer before svresFile is set,
                            // so svresFile stays "" unless the whole file was written.
                            try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(svres)), 4096)) {
                                in.transferTo(out);
                            }
                            in.close();
                            ref.svresFile = projDir.relativize(svres).toString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A partial file would be reused as complete by a rerun, so it goes.
                            svres.toFile().delete();
                        } finally {
                            try {
                                // Closing in finally releases the source stream on failure paths
                                // too.
                                in.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            // Marks that the task has counted the latch down, so the catch below
                            // does not count it down a second time.
                            done.compareAndSet(false, true);
                            latch.countDown();
                        }
                    });

                } catch (Exception ex) {
                    System.out.println("Failed to generate snapshot for " + info.id);
                    ex.printStackTrace();
                    // If generation or submission failed before the task ran, done is still false
                    // and the latch must be counted down here.
                    if (!done.get()) {
                        latch.countDown();
                    }
                    continue;
                }
                System.out.println(String.format("Done in %s ms", System.currentTimeMillis() - ct));
            }
            // Waiting on the latch ensures that every write, and every svresFile assignment, is
            // finished and visible before the list is returned.
            latch.await();

        } catch (Exception ex) {
            // Any failure, including an interrupted wait, is rethrown unchecked; main's branch
            // loop catches it and leaves the branch out.
            System.err.println("Failed to generate snapshots");
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        return result;
    }

    /**
     * Looks up the run's source data as a SOURCE_BUILD object. On any error it sets DXR and
     * SOURCE_TREE to null and rethrows, so listSnapshots skips the svres file for that snapshot.
     */
    static void setSourceRef(long projID, SnapshotInfo info) throws Exception {
        try {
            // If the object is not a SourceBuild, DXR and SOURCE_TREE keep their "" defaults; a
            // build without DXR data (a web or API import) keeps the DXR default.
            SvaceHash hash = SvaceHash.makeSvaceHash(info.sourceData, SvaceObjectsType.SOURCE_BUILD);
            SvaceObject obj = api.getObject(session, projID, hash);
            if (obj instanceof SourceBuild) {
                SourceBuild build = (SourceBuild) obj;
                if (build.getDXR() != null)
                    info.DXR = build.getDXR().getAsciiHash();
                info.SOURCE_TREE = build.getTree().getAsciiHash();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            info.DXR = null;
            info.SOURCE_TREE = null;
            throw ex;
        }
    }

    /**
     * Set when the class loads; main's finally block uses it to report the total run time.
     */
    final static long startTime = System.currentTimeMillis();

    /**
     * Set once by main; every per-project folder and svres path is resolved against it.
     */
    static Path outputDir;
    static Path tempDir;

    static {
        try {
            // Created when the class loads, before main runs; if creation fails the tool exits
            // with status 1.
            tempDir = Files.createTempDirectory(TOOL_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

}

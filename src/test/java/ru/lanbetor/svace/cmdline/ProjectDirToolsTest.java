/*
 * Exercises the build hash service and the tools that read, change, export, merge or sweep builds.
 * run() starts a tool in a child JVM with the test classpath, feeds it stdin and the given
 * environment, and returns its combined stdout and stderr; the exit code is left in a static
 * field. capture() and assemble() wrap the hash service and check that the hash it prints matches
 * the build-object file it writes. Tests then open a shared ProjectDirectorySession to look up
 * stored objects in the pool.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SpotBugsResults;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.SvaceExplorer;
import ru.lanbetor.svace.projectdir.util.SvaceHashService;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResVersion;

/**
 * The project directory and build tools, run on project directories made in a temporary folder.
 * Tools that read SVACE_BUILD_DIR or SVACE_DIR run in a child JVM that is given that variable.
 * Tests that only read or add objects share one project directory holding two builds; tests that
 * replace or remove builds make their own.
 */
public class ProjectDirToolsTest {
    /**
     * As a ClassRule, one temporary folder lives for the whole class, so proj, src and the two
     * builds made in makeProjectDir survive from test to test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File proj;
    private static File src;
    /**
     * exitCode is set by each run call and read right after it, so each check must come before the
     * next child process is started.
     */
    private static int exitCode;
    private static String firstBuild;
    private static String secondBuild;

    @BeforeClass
    public static void makeProjectDir() throws Exception {
        src = tmp.newFolder("src");
        for (String name : new String[] {"a.c", "b.c", "c.c"}) {
            // Each source is one line declaring a variable named after its file's first letter, so
            // a.c, b.c and c.c differ in content.
            Files.write(new File(src, name).toPath(), ("int " + name.charAt(0) + ";\n").getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(src, "r.goa").toPath(), "goa\n".getBytes(StandardCharsets.UTF_8));
        proj = newProjectDir();
        // The builds share b.c but differ in a.c and c.c, so their hashes differ.
        firstBuild = capture(proj, srcRecord("a.c"), srcRecord("b.c"));
        secondBuild = capture(proj, srcRecord("c.c"), srcRecord("b.c"));
    }

    private static File newProjectDir() throws Exception {
        File p = tmp.newFolder();
        File svaceDir = new File(p, ".svace-dir");
        svaceDir.mkdirs();
        // A .svace-dir holding svace-dir.version set to 2 marks a folder as a project directory.
        Files.write(new File(svaceDir, "svace-dir.version").toPath(), "2\n".getBytes(StandardCharsets.UTF_8));
        return p;
    }

    private static String run(Map<String, String> env, String stdin, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The given variables are added on top of the inherited environment rather than replacing
        // it.
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input after the records, so a tool reading records
        // knows where they stop.
        p.getOutputStream().close();
        // Reading all output before waitFor drains the merged pipe, so a child printing a lot
        // cannot block on a full buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = p.waitFor();
        return out;
    }

    /** Captures a build of the given records into the project's bitcode folder; returns its hash. */
    private static String capture(File p, String... records) throws Exception {
        File bitcode = new File(p, ".svace-dir/bitcode");
        bitcode.mkdirs();
        // The records are joined into newline-separated stdin with a trailing newline, and the
        // build directory is the project's .svace-dir/bitcode.
        return assemble(p, bitcode, String.join("\n", records) + "\n");
    }

    /** Runs the hash service with the given options on a build folder; returns the build's hash. */
    private static String assemble(File p, File buildDir, String records, String... options) throws Exception {
        // The options go before the project path, which is the last argument.
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add(p.getPath());
        String out = run(Map.of("SVACE_BUILD_DIR", buildDir.getPath()), records, SvaceHashService.class.getName(), args.toArray(new String[0]));
        assertEquals(out, 0, exitCode);
        // The hash service writes the new build's hash into build-object in the build directory
        // and prints it after resultsPrefix and [BUILD]; both must agree.
        String hash = new String(Files.readAllBytes(new File(buildDir, "build-object").toPath()), StandardCharsets.UTF_8).trim();
        assertTrue(out, out.contains(SvaceHashService.resultsPrefix + "[BUILD]" + hash));
        return hash;
    }

    private static String srcRecord(String name) {
        // Yields a source record: src followed by four semicolons and the path of the named file
        // under src.
        return "src;;;;" + new File(src, name).getPath();
    }

    private static SvaceHash buildHash(String hash) {
        // Turns a printed ASCII hash into a BUILD-typed key for pool lookups.
        return SvaceHash.makeSvaceHash(hash, SvaceObjectsType.BUILD);
    }

    @Test
    public void hashServiceStoresASecondBuild() throws Exception {
        // The session is closed by try-with-resources, so the next tool can open the directory
        // again.
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(proj.getPath(), null)) {
            assertNotNull(session.getPool().getObject(buildHash(firstBuild)));
            assertNotNull(session.getPool().getObject(buildHash(secondBuild)));
        }
        assertFalse(firstBuild.equals(secondBuild));
    }

    @Test
    public void hashServiceAssemblesAppendedRecords() throws Exception {
        File p = newProjectDir();
        File bitcode = tmp.newFolder("append");
        Map<String, String> env = Map.of("SVACE_BUILD_DIR", bitcode.getPath());
        // Each round writes a .bc file and a .P file giving version 13, then hands one source
        // record and one bc record to --append.
        for (String name : new String[] {"a", "b"}) {
            Files.write(new File(bitcode, name + ".bc").toPath(), name.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(bitcode, name + ".P").toPath(), "version;13\n".getBytes(StandardCharsets.UTF_8));
            String out = run(env, srcRecord(name + ".c") + "\nbc;;" + name + ".bc\n", SvaceHashService.class.getName(), "--append", p.getPath());
            assertEquals(out, 0, exitCode);
        }
        // --assemble with empty stdin builds from the records gathered by the two --append runs.
        String appended = assemble(p, bitcode, "", "--assemble");
        String records = srcRecord("a.c") + "\n" + srcRecord("b.c") + "\nbc;;a.bc\nbc;;b.bc\n";
        // Assembling the same four records in one go must give the same hash, so appending in
        // parts is equivalent to a single run.
        assertEquals(assemble(p, bitcode, records), appended);
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(p.getPath(), null)) {
            SvaceBuild build = (SvaceBuild) session.getPool().getObject(buildHash(appended));
            assertEquals(2, build.getBCs().size());
            // The build keeps both bitcode files, version 13 from the .P files, and runlink info.
            assertEquals("13", build.getLLVMVersion().get());
            assertNotNull(build.getRunlinkInfo());
        }
    }

    @Test
    public void hashServiceArchivesCsaSources() throws Exception {
        File p = newProjectDir();
        File bitcode = new File(p, ".svace-dir/bitcode");
        bitcode.mkdirs();
        // A .csa_cmd file holds the command line, and a .source file next to it holds the source
        // text that is archived.
        Files.write(new File(bitcode, "a.c.plist.csa_cmd").toPath(), "clang a.c\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bitcode, "a.c.source").toPath(), "int a;\n".getBytes(StandardCharsets.UTF_8));
        // The --enable-tar option makes the service pack the sources into a tar archive stored
        // with the build.
        String hash = assemble(p, bitcode, srcRecord("a.c") + "\ncsacmd;;a.c.plist.csa_cmd\n", "--enable-tar");
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(p.getPath(), null)) {
            ProjectDirectoryPool pool = session.getPool();
            SvaceBuild build = (SvaceBuild) pool.getObject(buildHash(hash));
            assertEquals(1, build.getSourceTars().size());
            File archive = ((RealFileObject) pool.getObject(build.getSourceTars().get(0))).getFileForReading();
            // The archive is unpacked with the external zstd tool, which must be on the PATH;
            // --long=26 sets the decoder's window size.
            Process unzstd = new ProcessBuilder("zstd", "-dcq", "--long=26", archive.getPath()).start();
            // ISO_8859_1 maps each byte to one character, so the binary tar can be searched for
            // plain text.
            String tar = new String(unzstd.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(tar, tar.contains("a.c.source") && tar.contains("int a;"));
            RealFileObject map = (RealFileObject) pool.getObject(build.getCSACmdSourceMaps().get(0));
            String cmd = build.getCSACmds().iterator().next().getAsciiHash();
            // The source map has one line per archived source, giving its name, a semicolon, and
            // the ASCII hash of its command object.
            assertEquals(Arrays.asList("a.c.source;" + cmd), Files.readAllLines(map.getFileForReading().toPath()));
        }
    }

    @Test
    public void hashServiceRejectsBaseWithoutMode() throws Exception {
        String out = run(Map.of("SVACE_BUILD_DIR", tmp.newFolder("bd").getPath(),
                "SVACE_INCREMENTAL_BUILD_BASE", "05c78cd0131ca367c4957c3c306f8f002add46c4"),
                srcRecord("a.c") + "\n", SvaceHashService.class.getName(), proj.getPath());
        // An incremental build base given without SVACE_INCREMENTAL_BUILD_MODE makes the service
        // exit with code 2 and a message naming the unknown mode.
        assertEquals(out, 2, exitCode);
        assertTrue(out, out.contains("Unknown SVACE_INCREMENTAL_BUILD_MODE"));
    }

    @Test
    public void explorerListsAndDescribesBuilds() throws Exception {
        String hash = secondBuild;
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The explorer reads commands from System.in and prints to System.out, so both are swapped
        // for buffers and restored in finally even if an assertion fails.
        try {
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            // The first session lists objects, describes the second build by its [BUILD]
            // reference, and exits.
            System.setIn(new ByteArrayInputStream(("ls\n[BUILD]" + hash + "\nexit\n").getBytes(StandardCharsets.UTF_8)));
            assertEquals(0, SvaceExplorer.mainWithRet(new String[] {proj.getPath()}));
            // A malformed or unknown reference is reported, and the session goes on.
            System.setIn(new ByteArrayInputStream(("[BUILD]123\n[FOO]" + hash + "\nexit\n").getBytes(StandardCharsets.UTF_8)));
            assertEquals(0, SvaceExplorer.mainWithRet(new String[] {proj.getPath()}));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        // The listing shows each object indented by two spaces, and describing a build prints a
        // line headed "Svace Build" with its reference.
        assertTrue(text, text.contains("  [BUILD]" + hash));
        assertTrue(text, text.contains("Svace Build [BUILD]" + hash));
    }

    @Test
    public void deleteAndAddSourcesKeepGoaResults() throws Exception {
        File p = newProjectDir();
        // The goa-result record attaches r.goa to the build, so the test can check that deleting
        // and adding sources keep that result.
        String old = capture(p, srcRecord("a.c"), srcRecord("b.c"), "goa-result;;" + new File(src, "r.goa").getPath());
        File hashFile = new File(p, ".svace-dir/bitcode/build-object");
        String b = new File(src, "b.c").getPath();
        // DeleteSources and AddSources each write a new build and replace the hash in
        // build-object, so the file is read after each call.
        new DeleteSources("del").exceptionMain(new String[] {p.getPath(), b});
        String deleted = new String(Files.readAllBytes(hashFile.toPath()), StandardCharsets.UTF_8).trim();
        new AddSources("add").exceptionMain(new String[] {p.getPath(), b});
        String added = new String(Files.readAllBytes(hashFile.toPath()), StandardCharsets.UTF_8).trim();

        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(p.getPath(), null)) {
            ProjectDirectoryPool pool = session.getPool();
            SvaceBuild oldBuild = (SvaceBuild) pool.getObject(buildHash(old));
            SvaceBuild delBuild = (SvaceBuild) pool.getObject(buildHash(deleted));
            // The build after deletion names the old build as its parent and keeps the same single
            // goa result.
            assertEquals(oldBuild.getHash(), delBuild.getParent());
            assertEquals(1, delBuild.getGoaResult().size());
            assertEquals(oldBuild.getGoaResult(), delBuild.getGoaResult());
            RealFileObject list = (RealFileObject) pool.getObject(delBuild.getDeletedSources());
            // Its deleted-sources object lists exactly the removed path, one per line.
            assertEquals(Arrays.asList(b), Files.readAllLines(list.getFileForReading().toPath()));

            SvaceBuild addBuild = (SvaceBuild) pool.getObject(buildHash(added));
            list = (RealFileObject) pool.getObject(addBuild.getDeletedSources());
            // Adding b.c back gives a build whose deleted-sources list is empty, with the goa
            // result still the old one.
            assertEquals(0, Files.readAllLines(list.getFileForReading().toPath()).size());
            assertEquals(oldBuild.getGoaResult(), addBuild.getGoaResult());
        }
    }

    @Test
    public void splitBuildStoresTheJavaPart() throws Exception {
        File p = newProjectDir();
        File classes = new File(p, ".svace-dir/bitcode/c1-classes");
        classes.mkdirs();
        Files.write(new File(classes, "A.class").toPath(), new byte[] {(byte) 0xca, (byte) 0xfe});
        // The source map sits next to the classes folder and holds a version line and a file map
        // line, in the form the javac record points to.
        File map = new File(classes.getParentFile(), "c1-sourcemap.txt");
        Files.write(map.toPath(), ("~fullversion:11.0.2-cge9\n~filemap:A;" + new File(src, "a.c") + "\n").getBytes(StandardCharsets.UTF_8));
        // The Java record goes through --append and --assemble, which reads the cached record back.
        run(Map.of("SVACE_BUILD_DIR", classes.getParent()), "reg;c1;;" + new File(p, "pipe") + "\njavac;c1;;" + map + "\nrel;c1;;\n",
                SvaceHashService.class.getName(), "--append", p.getPath());
        // The three records name the c1 unit, its javac source map and its release. The --append
        // run must exit with 0 before --assemble reads the cached records.
        assertEquals(0, exitCode);
        String build = assemble(p, classes.getParentFile(), "", "--assemble");
        // HistoryTools is run in a child JVM without extra variables, with the project given
        // through --svace-dir.
        String out = run(Map.of(), "", HistoryTools.class.getName(), "split-build", "--svace-dir", p.getPath(), build);
        // The marker "Extracted Java build: [BUILD]" is 29 characters long, so the 40-character
        // hash of the Java part begins right after it.
        int at = out.indexOf("Extracted Java build: [BUILD]") + 29;
        String part = out.substring(at, at + 40);
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(p.getPath(), null)) {
            SvaceBuild javaBuild = (SvaceBuild) session.getPool().getObject(buildHash(part));
            assertEquals(out, 1, javaBuild.getJavacList().size());
            // The Java part keeps the single javac entry and has no LLVM version, since no bitcode
            // was given.
            assertTrue(javaBuild.getLLVMVersion().isEmpty());
        }
    }

    @Test
    public void exportBuildWritesBuildAndSources() throws Exception {
        String hash = firstBuild;
        File dest = new File(tmp.getRoot(), "export");
        // ExportBuild finds the project through SVACE_DIR, which only a child process can be
        // given.
        String out = run(Map.of("SVACE_DIR", proj.getPath()), "", ExportBuild.class.getName(),
                "--build", hash, "--path", dest.getPath());
        assertEquals(out, 0, exitCode);
        // The export lays out objects in folders named by type code: the build is stored under its
        // hash, and the source folder holds the first build's two sources, a.c and b.c.
        assertTrue(new File(dest, SvaceObjectsType.BUILD.getCode() + "/" + hash).isFile());
        assertEquals(2, new File(dest, Byte.toString(SvaceObjectsType.SOURCE_FILE.getCode())).list().length);
    }

    @Test
    public void mergeBuildMergesBuildsWithoutDxr() throws Exception {
        String out = run(Map.of("SVACE_DIR", proj.getPath()), "", MergeBuild.class.getName(), firstBuild, secondBuild);
        assertEquals(out, 0, exitCode);
        // The two shared builds were made without DXR data, and merging them still succeeds and
        // prints the resulting build.
        assertTrue(out, out.contains("Resulting build object: [BUILD]"));
    }

    @Test
    public void spotBugsMergeAndTraceDoWithoutOptionalElements() throws Exception {
        // An old bug with no Class element is dropped, not the whole merge.
        File old = tmp.newFile("old-sba.xml");
        Files.writeString(old.toPath(), "<BugCollection><BugInstance type=\"OLD\"/></BugCollection>");
        File now = tmp.newFile("new-sba.xml");
        Files.writeString(now.toPath(), "<BugCollection><BugInstance type=\"NEW\"/></BugCollection>");
        File merged = SpotBugsResults.mergeSBA(old, now, Set.of(), null);
        assertNotNull(merged);
        String text = Files.readString(merged.toPath());
        // The merged file keeps the new bug and drops the old one, which has no Class element,
        // instead of failing the whole merge.
        assertTrue(text, text.contains("NEW") && !text.contains("OLD"));

        // With no bug-level SourceLine, the trace comes from the method's lines.
        SpotBugsResults.SBSourceLine line = new SpotBugsResults.SBSourceLine();
        line.start = "7";
        line.sourcepath = "p/C.java";
        SpotBugsResults.SBMethodInstance method = new SpotBugsResults.SBMethodInstance();
        method.sourceLineList = List.of(line);
        SpotBugsResults.SBBugInstance bug = new SpotBugsResults.SBBugInstance();
        bug.methodList = List.of(method);
        assertEquals(1, bug.generateTrace(null).size());
    }

    @Test
    public void historyExportWritesMasterWarnings() throws Exception {
        String build = firstBuild;
        String file = new File(src, "a.c").getPath();
        SvResBuilder builder = new SvResAPI().createSvResBuilder();
        SvResBuilder.ProjectBuilder pr = builder.addProject("proj", src);
        for (int line = 1; line <= 2; line++) {
            SvResBuilder.WarningBuilder warn = pr.addWarning("DEREF_OF_NULL", line, file, "deref " + line);
            warn.addTrace("main").addLoc(file, line, 1, false, "here").build();
            warn.build();
        }
        pr.build();
        File svres = new File(tmp.getRoot(), "in.svres");
        new SvResAPI().saveFile(svres, builder.build(SvResVersion.curVersion()));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        assertEquals(0, HistoryTools.main(new String[] {"import-data", "--svace-dir", proj.getPath(),
                "--type", "svres", "--path", svres.getPath()}, out, out));
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        // import-data prints the results object after a [RESULTS]-style tag, so everything after
        // the first ']' is the id passed to import.
        String results = text.substring(text.indexOf(']') + 1).trim();
        assertEquals(text, 0, HistoryTools.main(new String[] {"import", "--svace-dir", proj.getPath(),
                "--build", build, "--results", results}, out, out));

        File exported = new File(tmp.getRoot(), "out.svres");
        HistoryExportToSvres.main(new String[] {proj.getPath(), exported.getPath()});
        SvResReader reader = new SvResAPI().getReaderForFile(exported);
        reader.load();
        ProjectResult project = reader.projectIterator().next();
        List<Object> warnings = new ArrayList<>();
        project.warningIterator().forEachRemaining(warnings::add);
        // Both warnings of the master snapshot are written out and read back.
        assertEquals(2, warnings.size());

        // A file that cannot be written is a failure, not a silent success.
        String failed = run(Map.of(), "", HistoryExportToSvres.class.getName(), proj.getPath(),
                new File(tmp.getRoot(), "missing/out.svres").getPath());
        assertEquals(failed, 1, exitCode);
    }

    @Test
    public void dirAdminSweepKeepsLastBuildAndDumps() throws Exception {
        File p = tmp.newFolder();
        // The sweep runs on a copy, so the shared directory and its builds stay intact for other
        // tests.
        FileUtils.copyDirectory(proj, p);
        new SvaceDirAdmin().entryPoint(new String[] {"--svace-dir", p.getPath(), "--sweep"});
        String last;
        try (ProjectDirectorySession session = ProjectDirectorySession.createShared(p.getPath(), null)) {
            last = session.getPool().getBuilds().getLastRes().get().getAsciiHash();
            // Sweeping removes the older build and keeps the last one recorded in the pool's build
            // list.
            assertNull(session.getPool().getObject(buildHash(firstBuild)));
            assertNotNull(session.getPool().getObject(buildHash(last)));
        }
        File dump = new File(tmp.getRoot(), "dump.json");
        new SvaceDirAdmin().entryPoint(new String[] {"--svace-dir", p.getPath(), "--dump",
                "--file", dump.getPath(), "--hash", "[BUILD]" + last});
        String json = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"hash\": \"" + last + "\""));
    }
}

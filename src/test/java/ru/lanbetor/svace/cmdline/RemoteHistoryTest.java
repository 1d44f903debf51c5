/*
 * Runs the remote command-line client end to end against a history server in a child JVM. setUp
 * writes a server config with free ports, uses Management to create project "p" and user bob with
 * a MODIFY role on it, then starts the server and waits for its startup line. It also stores one
 * build in a local project directory, and the tests pass that build's hash as --build. Each test
 * calls remote(), which swaps System.in and System.out around RemoteHistory.entryPoint so that the
 * login comes from a buffer and the output can be matched. tearDown closes the child's standard
 * input and expects exit code 0.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.SvaceServerStart;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagement;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.SvaceHashDataCollector;
import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceErrorReader;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * Remote analyze and remote history import through RemoteHistory against a history server
 * started on this machine (project "p", user bob with MODIFY on it) with the distribution
 * stand-in, and a local project directory holding a build stored as history import-data stores it.
 */
public class RemoteHistoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SVACE_DIST must be set, since new File(null) throws NullPointerException and no test of the
     * class can then run.
     */
    private final File dist = new File(System.getenv("SVACE_DIST"));
    private int port;
    private Process server;
    private File local;
    private String build;

    @Before
    public void setUp() throws Exception {
        // Kept in a field because remote() passes it to the client as --port; WEB_SERVER_PORT gets
        // its own freePort call.
        port = freePort();
        File config = tmp.newFile("server.conf");
        Files.writeString(config.toPath(), "SERVER_PORT = " + port + "\nWEB_SERVER_PORT = " + freePort() + "\n");
        File root = tmp.newFolder("server");
        // Management.setUp initialises the server directory with this config, then a Management
        // instance fills it and is closed before the child server process opens the same
        // directory.
        Management.setUp(root, config);
        Management mgr = new Management(root, dist, true, new PrintStreamLogger(System.out));
        try {
            // The cast reaches the role methods used below.
            UserManagement users = (UserManagement) mgr.getUsers();
            IServerProjectManager projects = mgr.getProjects();
            // The project's ID is the scope of the MODIFY permission, so bob can act on project
            // "p" and on no other project.
            long p = projects.addProject("p", "", projects.addGroup("g", "").ID, projectDir("p")).ID;
            long role = users.addRole("dev", "");
            users.addRolePermission(role, PermScope.PROJECT, p, Permission.MODIFY);
            users.addRoleToUser(users.addUser("bob", "pw"), role);
        } finally {
            mgr.close();
        }

        String cp = System.getProperty("java.class.path");
        // Same java binary and class path as the test, running SvaceServerStart on the prepared
        // server root and distribution directory.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", cp, SvaceServerStart.class.getName(), root.getPath(), dist.getPath());
        // The stand-in's analyze runs the project's classes from the test class path.
        pb.environment().put("SVACE_TOOLS_CP", cp);
        // Standard error is merged into the stream read below, so the startup line is found
        // whichever stream prints it.
        server = pb.redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the server reports it is listening; a null line means the child's output
        // ended, which fails setUp with that message.
        do {
            line = out.readLine();
            assertNotNull("server ended before it started listening", line);
        } while (!line.startsWith("Remote analysis server started"));

        local = projectDir("local");
        File src = tmp.newFolder("src");
        Files.writeString(new File(src, "a.c").toPath(), "int main() { int *p = 0; return *p; }\n");
        // A build the way history import-data --type source-build stores it.
        ProjectDirectorySession session = openLocal();
        try {
            ProjectDirectoryPool pool = session.getPool();
            // The build combines a snapshot of src with the saved distribution build config; its
            // ASCII hash is what --build names.
            SvaceBuild b = SvaceBuild.make(new SvaceHashDataCollector(), pool.addSnapshot(src, null, null), pool.saveCurrentDistroBuildConfig());
            pool.addObject(b);
            build = b.getHash().getAsciiHash();
        } finally {
            session.close();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The server runs while its standard input stays open.
        server.getOutputStream().close();
        // Fails the test if the server exits with a nonzero code after its input is closed.
        assertEquals(0, server.waitFor());
    }

    /**
     * Port 0 makes the operating system choose a free port; the socket is closed before the number
     * is returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Creates name/.svace-dir with a version file "2" and returns the parent, e.g.
     * tmp/local/.svace-dir gives tmp/local.
     */
    private File projectDir(String name) throws Exception {
        File dir = tmp.newFolder(name, ".svace-dir");
        Files.writeString(new File(dir, "svace-dir.version").toPath(), "2");
        return dir.getParentFile();
    }

    private ProjectDirectorySession openLocal() throws Exception {
        return ProjectDirectorySession.createShared(SvaceProjectDir.fromApproxPathAndCheck(local), new SysErrLogger());
    }

    /** Runs remote with login and password on standard input; returns standard output. */
    private String remote(String password, String... command) {
        String[] args = new String[command.length + 6];
        args[0] = "--host";
        args[1] = "127.0.0.1";
        args[2] = "--port";
        args[3] = String.valueOf(port);
        args[4] = "--path";
        args[5] = "p";
        System.arraycopy(command, 0, args, 6, command.length);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        // The client reads the login and then the password, one per line.
        System.setIn(new ByteArrayInputStream(("bob\n" + password + "\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // The finally block restores both streams even when entryPoint throws, as it does for a
        // wrong password.
        try {
            RemoteHistory.entryPoint(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        // Only standard output is captured; exceptions from the client propagate to the caller.
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test(timeout = 120000)
    public void analyzeBringsResultsIntoAnalyzeRes() throws Exception {
        String out = remote("pw", "analyze", "--svace-dir", local.getPath(), "--build", build);
        // Captures the results ID that the client prints after the analysis.
        Matcher m = Pattern.compile("Svace results ID: (\\w+)").matcher(out);
        assertTrue(out, m.find());
        File res = new File(local, ".svace-dir/analyze-res");
        // The ID printed must match the one recorded in analyze-res/results-object.
        assertEquals(m.group(1), Files.readString(new File(res, "results-object").toPath()).trim());
        assertTrue(new File(res, "local.svres").isFile());
        // The task's settings were read from the configured directories, not the working one.
        assertEquals(new File(System.getenv("SVACE_GLOBAL_CONFIG")), CommonStaticScope.getRunEnv().getSvaceGlobalConfigDir());

        // The analyzer's error stream: the log file and the report files after "Log file: " are
        // listed, and the errors around them are collected.
        StringBuilder errors = new StringBuilder();
        LinkedList<String> reportFiles = new LinkedList<>();
        // The no-op LineOutputReader is passed so that only the errors and reportFiles collections
        // are checked.
        SvaceErrorReader reader = new SvaceErrorReader(errors, reportFiles, new LineOutputReader() {
            @Override
            public void readLine(String line) {
            }
        });
        // Trace from the assertions: "oops" and "Log file: " go to errors; "/r/log.txt" and
        // "/r/a.json" become report files while "Reports:" is dropped; the empty line ends the
        // list; "late" is an error again; "[module m] x" is not collected.
        for (String line : new String[] {"oops", "Log file: ", "/r/log.txt", "Reports:", "/r/a.json", "", "late", "[module m] x"})
            reader.readLine(line);
        assertEquals(Arrays.asList("/r/log.txt", "/r/a.json"), reportFiles);
        assertEquals("oops\nLog file: \nlate\n", errors.toString());
    }

    @Test(timeout = 120000)
    public void historyImportPushesResultsAfterWrongPasswordIsRefused() throws Exception {
        File json = tmp.newFile("r.json");
        Files.writeString(json.toPath(), "{\"PROJ_NAME\":\"local\",\"PROJ_DIR\":\"" + tmp.getRoot() + "/src\",\"WARNS\":[{\"WARN_ID\":1,"
                + "\"WARN_CLASS\":\"DEREF_OF_NULL\",\"TAGS\":\"\",\"MTID\":\"\",\"FILE\":\"" + tmp.getRoot() + "/src/a.c\",\"LINE\":1,"
                + "\"FUNC\":\"main\",\"DETAILS\":\"\",\"MSG\":\"p is null\",\"STATUS\":\"\",\"COMMENT\":\"\",\"LANG\":\"CXX\",\"TOOL\":\"\","
                + "\"TRACES\":[{\"ROLE\":\"Trace\",\"LOCS\":[{\"FILE\":\"" + tmp.getRoot() + "/src/a.c\",\"LINE\":1,\"COL\":34,"
                + "\"IS_SPEC\":false,\"INFO\":\"deref\"}]}]}]}");
        File svres = new File(tmp.getRoot(), "r.svres");
        // Converts the JSON into an .svres file at the given -o path.
        SvRes2Json.main(new String[] {"-b", "-o", svres.getPath(), json.getPath()});
        ProjectDirectorySession session = openLocal();
        String results;
        try {
            // Stored as ANALYSIS_RESULTS_V1 in the local pool; its hash is what --results names.
            results = session.getPool().addFile(svres, SvaceObjectsType.ANALYSIS_RESULTS_V1).getAsciiHash();
        } finally {
            session.close();
        }
        String[] command = {"history", "import", "--svace-dir", local.getPath(), "--build", build, "--results", results};

        try {
            // fail() throws an AssertionError, which the RuntimeException catch does not swallow,
            // so a wrong password that is accepted fails the test.
            remote("wrong", command);
            fail("a wrong password is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Wrong username or password"));
        }
        // The same command is retried with bob's real password.
        String out = remote("pw", command);
        // The single warning must be reported as new in the remote database.
        assertTrue(out, out.contains("Analysis results were imported into remote database.\n1 total warnings: 1 new, 0 old"));
    }
}

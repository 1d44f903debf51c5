/*
 * Tests the server launcher by running SvaceServerStart in a child JVM, since it ends its JVM, and
 * the web server and admin commands in-process. setUp writes a config file with two free ports and
 * analysis turned off. start launches the child and blocks until its output reports that it is
 * listening; webStatus then probes the web port over HTTP. tearDown stops any server that start
 * launched by closing its standard input, and requires exit code 0. The init test runs the child
 * to completion itself, so server stays null and tearDown skips it.
 */
package ru.lanbetor.svace.projectdir.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.cmdline.SvaceServerDirAdmin;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;

/**
 * Runs SvaceServerStart as its own process (it ends the JVM) with free ports on this machine.
 */
public class SvaceServerStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed to the server as its last positional argument and to the admin tool as --svace-dist.
     */
    private final String dist = System.getenv("SVACE_DIST");
    /**
     * Chosen in setUp. It is written into the config, then used by webStatus and checked in the
     * initialised svace.conf.
     */
    private int webPort;
    private File config;
    /**
     * Set only by start, so tearDown stops only servers that are still running.
     */
    private Process server;

    @Before
    public void setUp() throws Exception {
        webPort = freePort();
        config = tmp.newFile("server.conf");
        // Without analysis the run manager is the fake one, which has no monitoring extension.
        Files.writeString(config.toPath(), "SERVER_PORT = " + freePort() + "\nWEB_SERVER_PORT = " + webPort + "\nALLOW_ANALYSIS = false\n");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // The server runs while its standard input stays open.
            server.getOutputStream().close();
            // waitFor blocks until the child exits after its input closes; a nonzero exit code
            // fails the test.
            assertEquals(0, server.waitFor());
        }
    }

    /**
     * Binding port 0 makes the OS pick an unused port, and try-with-resources releases it so the
     * child can bind it; it is free only at the moment of the check.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Process java(String... args) throws Exception {
        // There are six fixed slots before the server arguments (java binary, two --add-opens
        // tokens, -cp, its value, main class), so for example two arguments give an array of 8
        // with the arguments copied from index 6.
        String[] command = new String[args.length + 6];
        // Uses the JDK and classpath of the test run, so the child sees the same compiled classes.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "--add-opens";
        command[2] = "java.base/java.util=ALL-UNNAMED";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = SvaceServerStart.class.getName();
        System.arraycopy(args, 0, command, 6, args.length);
        // Merging stderr into stdout lets start read the child's errors and its startup line from
        // one stream.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Starts the server and waits until it listens. */
    private void start(String... args) throws Exception {
        server = java(args);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        do {
            line = out.readLine();
            // readLine returns null once the child closes its output, so a server that dies before
            // listening fails here instead of looping forever.
            assertNotNull("server ended before it started listening", line);
        } while (!line.startsWith("Remote analysis server started"));
    }

    private int webStatus() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    public void defaultConfigIsPrinted() {
        // ServerConfig.main prints to System.out. The stream is swapped for a buffer and restored
        // in finally, so later tests print normally even if main throws.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            ServerConfig.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Expects the printed default for SERVER_PORT as its own line, with one leading space.
        assertTrue(buf.toString().contains("\n SERVER_PORT = 55135\n"));
    }

    @Test(timeout = 60000)
    public void initMakesServerDirectory() throws Exception {
        File root = tmp.newFolder("server");
        // --init must finish by itself with exit code 0; no server is left running.
        assertEquals(0, java("--config", config.getPath(), root.getPath(), "--init").waitFor());
        // The version file must hold exactly "3", with no trailing newline.
        assertEquals("3", Files.readString(new File(root, "version").toPath()));
        // Shows that the web port from the --config file was copied into the directory's own
        // config.
        assertTrue(Files.readString(new File(root, "conf/svace.conf").toPath()).contains(" WEB_SERVER_PORT = " + webPort + "\n"));
    }

    @Test(timeout = 60000)
    public void startedServerServesWebAndAdminCommands() throws Exception {
        File root = tmp.newFolder("server");
        // Prepares the directory in this JVM, so the child is started without --config.
        Management.setUp(root, config);
        start(root.getPath(), dist);
        assertEquals(200, webStatus());

        // The directory is locked by the server, so the commands go to it over TCP. Upgrade is
        // refused there and leaves the server's lock in place for the next command.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CLIOutput out = CLIOutput.from(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String[] dirs = {"--server-dir", root.getPath(), "--svace-dist", dist};
        assertEquals(1, SvaceServerDirAdmin.entryPoint(new String[] {dirs[0], dirs[1], dirs[2], dirs[3], "upgrade"}, () -> "", out, out));
        assertEquals(0, SvaceServerDirAdmin.entryPoint(new String[] {dirs[0], dirs[1], dirs[2], dirs[3], "create", "--role", "dev"}, () -> "", out, out));
        assertTrue(buf.toString(StandardCharsets.UTF_8).endsWith("[Server instance]:[INFO]Role created.\n"));
    }

    @Test(timeout = 60000)
    public void singleProjectServerStarts() throws Exception {
        // newFolder creates project/.svace-dir, so project.getParent() below is the folder that
        // contains .svace-dir.
        File project = tmp.newFolder("project", ".svace-dir");
        // Marks the project directory with version 2.
        Files.writeString(new File(project, "svace-dir.version").toPath(), "2");
        start("--single", "--config", config.getPath(), project.getParent(), dist);
        assertEquals(200, webStatus());
    }
}

/*
 * Starts one history server for the whole class in startServer. The setup makes a temporary server
 * directory and fills it through SvaceServerDirAdmin, starts a listener on free ports with a
 * scripts folder holding one shell script, opens three sessions and uploads two svres files. Each
 * test then talks to the web port over HTTP through send, whose helpers get, post and upload build
 * the /history/api?act= URLs, attach the sid cookie and encode form or multipart bodies. Answers
 * are checked by ok and error for status 200 or 400 and picked apart with regular expressions, not
 * a JSON parser. All tests use the same server, so state changed by one test stays for the others;
 * shutdownStopsTheServer starts its own server, and stopServer stops the shared one.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.cmdline.SvaceServerDirAdmin;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.network.NDListener;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * The web side of a history server started as SvaceServerStart starts it (NDListener on a server
 * directory made by --init and filled by the admin commands), reached over HTTP on 127.0.0.1.
 * The shared server has users admin (server admin), alice (modify on test1) and bob (read on
 * test1), and two uploads of test1: first (DEREF_OF_NULL at 7, 16, 106) and second (DEREF_OF_NULL
 * at 7, 16, MEMORY_LEAK at 30).
 */
public class WebAPITest {

    /**
     * A class rule, so one folder serves the whole class and holds both server directories, the
     * scripts folder and the svres files; it is created before startServer and removed after
     * stopServer.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One client for all requests; it is built without a cookie handler, so a session travels only
     * in the Cookie header that send sets.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * If SVACE_DIST is unset, getenv returns null and the File constructor throws while the class
     * loads, so no test runs.
     */
    private static final File dist = new File(System.getenv("SVACE_DIST"));
    private static Server server;
    /**
     * Session ids of the three users, taken by auth from the sid cookie.
     */
    private static String admin, alice, bob;
    /**
     * Snapshot ids of the two uploads; startServer expects the later upload at index 0 of
     * get_snapshots.
     */
    private static String first, second;
    /**
     * Raw answers of the two uploads, kept so uploadSvres can check them after startServer has
     * made them.
     */
    private static HttpResponse<String> firstUpload, secondUpload;

    /** One running server: its directory, manager and listener. */
    private static class Server {
        final File root;
        final Management manager;
        final NDListener listener;
        /**
         * The HTTP port every request goes to; SERVER_PORT gets a second free port that no test
         * talks to directly.
         */
        final int webPort;

        /**
         * Sets the distribution and the log files for this root before Management opens the
         * directory, picks free ports for both listeners, points the web API at the scripts folder
         * when one is given, and starts the listener.
         */
        Server(File root, File scripts) throws Exception {
            this.root = root;
            // Both are set again by each new Server, so the second server in
            // shutdownStopsTheServer sets them for its own root.
            CommonStaticScope.getRunEnv().setSvaceDist(dist);
            CommonSvLogUtils.setDefaultFilesProvider(root, "server", true);
            manager = new Management(root, dist, new PrintStreamLogger(System.out));
            ServerConfig config = manager.getConfig();
            config.SERVER_PORT.setVal(freePort());
            webPort = freePort();
            config.WEB_SERVER_PORT.setVal(webPort);
            if (scripts != null) {
                config.WEB_API_SCRIPTS_DIR.setVal(scripts.getPath());
            }
            // start is asserted true, so a listener that did not come up fails the setup at once
            // instead of in later requests.
            listener = NDListener.createAndStart(manager, null);
            assertTrue(listener.start());
        }

        /**
         * Asks the API to stop, polls until the web port refuses connections, and only then closes
         * the manager, so the manager is closed after the web side no longer answers.
         */
        void stop() throws Exception {
            listener.API.stop(false);
            waitForStop(this);
            manager.close();
        }
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once, leaving the
     * port free for the server to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Makes a server directory with an admin as 'SvaceServerStart DIR --init' and create-admin do. */
    private static File initServerDir(String name) throws Exception {
        // Each name becomes a new subfolder; newFolder throws if it already exists, so each call
        // needs its own name.
        File root = tmp.newFolder(name);
        Management.setUp(root);
        admin(root, "create-admin");
        return root;
    }

    /** Adds users, a project and roles with the admin commands, as the class comment tells. */
    private static File fillServerDir(File root) throws Exception {
        admin(root, "create", "--user", "alice");
        admin(root, "create", "--user", "bob");
        admin(root, "create", "--project-group", "grp");
        admin(root, "create", "--project", "test1", "--group", "grp");
        admin(root, "create", "--role", "writers");
        admin(root, "create", "--role", "readers");
        // Permissions go to roles and users get them only through add-role, which is how alice
        // ends up with modify and bob with read on test1.
        admin(root, "grant-permission", "modify", "--role", "writers", "--project", "test1");
        admin(root, "grant-permission", "read", "--role", "readers", "--project", "test1");
        admin(root, "user", "alice", "--add-role", "writers");
        admin(root, "user", "bob", "--add-role", "readers");
        return root;
    }

    /** Runs one admin command; every password asked for is the user's name plus "pw". */
    private static void admin(File root, String... command) throws Exception {
        // The four global options come first and the command follows unchanged, e.g. create --user
        // alice becomes --server-dir ROOT --svace-dist DIST create --user alice.
        String[] args = new String[command.length + 4];
        args[0] = "--server-dir";
        args[1] = root.getPath();
        args[2] = "--svace-dist";
        args[3] = dist.getPath();
        System.arraycopy(command, 0, args, 4, command.length);
        // The password's owner is the last word of the command, except create-admin, which uses
        // admin; for create --user alice the supplier answers alicepw.
        String user = command[0].equals("create-admin") ? "admin" : command[command.length - 1];
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The lambda supplies the password whenever one is asked for; error output goes into err
        // so a failing command shows it in the assertion message.
        int rc = SvaceServerDirAdmin.entryPoint(args, () -> user + "pw", CLIOutput.from(System.out),
                CLIOutput.from(new PrintStream(err, true)));
        assertEquals(String.join(" ", command) + ": " + err, 0, rc);
    }

    /** Writes a svres of project test1, one warning per CLASS:LINE, each with a one-place trace. */
    private static File svres(String name, String... warnings) throws IOException {
        SvResBuilder builder = new SvResAPI().createSvResBuilder();
        SvResBuilder.ProjectBuilder project = builder.addProject("test1", new File("/home/user1/test1"));
        String src = "/home/user1/test1/file1.c";
        for (String warning : warnings) {
            String[] parts = warning.split(":");
            int line = Integer.parseInt(parts[1]);
            SvResBuilder.WarningBuilder warn = project.addWarning(parts[0], line, src, parts[0] + " at " + line);
            // One trace named main with one location on the warning's own line; for MEMORY_LEAK:30
            // get_warning_trace later shows it as "[main] here at file1.c:30".
            warn.addTrace("main").addLoc(src, line, 3, false, "here").build();
            warn.build();
        }
        // Each trace is built before its warning and each warning before the project, and the
        // project before the whole result is built.
        project.build();
        File file = tmp.newFile(name);
        new SvResAPI().saveFile(file, builder.build(SvResVersion.curVersion()));
        return file;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Asked with --api, the hello script prints a JSON description of one method with a GET
        // parameter name and a POST parameter note; otherwise it reads one line from stdin and
        // echoes it inside got, which scriptMethodFromScriptsDir inspects.
        File scripts = tmp.newFolder("scripts");
        File script = new File(scripts, "hello");
        Files.writeString(script.toPath(), "#!/bin/sh\n"
                + "if [ \"$1\" = --api ]; then\n"
                + "  echo '{\"hello\":{\"desc\":\"Greets\",\"params\":{\"name\":{\"desc\":\"who\",\"is_req\":false,\"type\":\"get\"},\"note\":{\"desc\":\"what\",\"is_req\":false,\"type\":\"post\"}}}}'\n"
                + "  exit 0\n"
                + "fi\n"
                + "read -r input\n"
                + "echo \"{\\\"status\\\":\\\"OK\\\",\\\"got\\\":$input}\"\n");
        // setExecutable returns false when the mode cannot be changed, and the server needs the
        // script executable to run it.
        assertTrue(script.setExecutable(true));
        // The directory is set up, then filled by the admin commands, and only then served by the
        // listener.
        server = new Server(fillServerDir(initServerDir("server")), scripts);
        // Passwords follow the name-plus-pw rule that admin used when the users were made.
        admin = auth(server, "admin", "adminpw");
        alice = auth(server, "alice", "alicepw");
        bob = auth(server, "bob", "bobpw");
        firstUpload = upload(admin, 0, "first", svres("a.svres", "DEREF_OF_NULL:7", "DEREF_OF_NULL:16", "DEREF_OF_NULL:106"));
        secondUpload = upload(admin, 0, "second", svres("b.svres", "DEREF_OF_NULL:7", "DEREF_OF_NULL:16", "MEMORY_LEAK:30"));
        // The list is read with alice's session; index 1 is taken as the first upload and index 0
        // as the second.
        String snapshots = ok(get(alice, "get_snapshots", "project_id=0"));
        first = field(snapshots, "snapshot_id", 1);
        second = field(snapshots, "snapshot_id", 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // server stays null if startServer failed before the assignment; the check keeps teardown
        // from hiding that failure behind a NullPointerException.
        if (server != null) {
            server.stop();
        }
    }

    private static HttpResponse<String> send(Server on, String sid, String path, HttpRequest.BodyPublisher body, String contentType) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + on.webPort + path));
        if (sid != null) {
            request.header("Cookie", "sidset=1; sid=" + sid);
        }
        if (body != null) {
            request.header("Content-Type", contentType).POST(body);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String sid, String act, String query) throws Exception {
        // An empty query adds nothing, so get(sid, "whoami", "") asks for /history/api?act=whoami.
        return send(server, sid, "/history/api?act=" + act + (query.isEmpty() ? "" : "&" + query), null, null);
    }

    /** POST of form fields given as name, value, name, value ... */
    private static HttpResponse<String> post(Server on, String sid, String act, String query, String... fields) throws Exception {
        // Names are appended as they are and only values are URL-encoded, e.g. fields user, alice,
        // key, "a b" give user=alice&key=a+b; an odd count of fields throws on the missing value.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(on, sid, "/history/api?act=" + act + (query.isEmpty() ? "" : "&" + query),
                HttpRequest.BodyPublishers.ofString(form.toString()), "application/x-www-form-urlencoded");
    }

    private static HttpResponse<String> post(String sid, String act, String query, String... fields) throws Exception {
        return post(server, sid, act, query, fields);
    }

    /**
     * Builds the multipart body by hand with boundary XyZ and one part named file; the svres is
     * read as UTF-8 text, and the project and snapshot name go in the query.
     */
    private static HttpResponse<String> upload(String sid, long project, String name, File svres) throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.svres\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + Files.readString(svres.toPath()) + "\r\n--XyZ--\r\n";
        return send(server, sid, "/history/api?act=upload_svres&project_id=" + project + "&name=" + name,
                HttpRequest.BodyPublishers.ofString(body), "multipart/form-data; boundary=XyZ");
    }

    /**
     * Logs in with a form POST of user and key and no session, then takes the sid value from the
     * Set-cookie header; if that header is missing, get() throws.
     */
    private static String auth(Server on, String user, String key) throws Exception {
        HttpResponse<String> response = post(on, null, "auth", "", "user", user, "key", key);
        ok(response);
        Matcher m = Pattern.compile("sid=([^;]+)").matcher(response.headers().firstValue("Set-cookie").get());
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * The body serves as the assertion message, so a wrong status shows what the server said.
     */
    private static String ok(HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }

    /** The body of a 400 answer, which must carry the given error text. */
    private static String error(HttpResponse<String> response, String message) {
        assertEquals(response.body(), 400, response.statusCode());
        assertTrue(response.body(), response.body().contains(message));
        return response.body();
    }

    /** The index-th value of a string or number field in a JSON text. */
    private static String field(String json, String name, int index) {
        // Matches the name, a colon, an optional space and an optional quote, then takes the value
        // up to the next quote, comma or brace; the same key anywhere in the text counts toward
        // index. For "name":"dev" and index 0 it returns dev, for "snapshot_id": 5 it returns 5.
        Matcher m = Pattern.compile("\"" + name + "\": ?\"?([^\",}]*)").matcher(json);
        for (int i = 0; i <= index; i++) {
            assertTrue(name + " #" + index + " in " + json, m.find());
        }
        return m.group(1);
    }

    /**
     * Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one is
     * the number of matches; e.g. "a,b," split on "," gives three pieces, two matches.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Polls the root page every 100 ms for at most 100 tries, about ten seconds; a
     * ConnectException means nothing listens any more, and other errors propagate.
     */
    private static void waitForStop(Server on) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                send(on, null, "/", null, null);
            } catch (ConnectException e) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("web server still answers");
    }

    /** The warning id of the warning at LINE in a get_warnings answer. */
    private static String warningAt(String warnings, int line) {
        Matcher m = Pattern.compile("\"warning_id\": \"(\\w+)\"[^}]*\"line\":" + line + ",").matcher(warnings);
        assertTrue(warnings, m.find());
        return m.group(1);
    }

    @Test
    public void welcomePageGuidesAndStatusPage() throws Exception {
        // The welcome page needs no session.
        String welcome = ok(send(server, null, "/", null, null));
        assertTrue(welcome, welcome.contains("\"/guide\"") && welcome.contains("\"/server guide\"") && welcome.contains("\"/status\""));
        // Each guide must match the file in the distribution's docs folder exactly; the space in
        // "server guide" is sent as %20.
        assertEquals(Files.readString(new File(dist, "docs/Svace-user-guide.html").toPath()), ok(send(server, null, "/guide", null, null)));
        assertEquals(Files.readString(new File(dist, "docs/Svace-server-setup-guide.html").toPath()), ok(send(server, null, "/server%20guide", null, null)));
        assertTrue(ok(send(server, null, "/status", null, null)).contains("Total: 0 tasks"));
    }

    @Test
    public void referenceNamesTheParametersTheMethodsRead() {
        // WebAPI.main prints the reference to System.out, so the stream is swapped for a buffer
        // and put back in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            WebAPI.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String reference = text.toString();
        assertTrue(reference.contains("\nget_tokens\n"));
        assertTrue(reference.contains("\tfile\trequired GET parameter.\n\t\tPath of file you want markup data from."));
        assertTrue(reference.contains("\twarnings_id\trequired POST parameter."));
        assertTrue(reference.contains("TOKEN := {"));
    }

    @Test
    public void sessionAuthWhoamiActionsClose() throws Exception {
        String sid = auth(server, "alice", "alicepw");
        assertEquals("alice", field(ok(get(sid, "whoami", "")), "user", 0));
        // Asked without a session; the list holds both built-in methods and the method described
        // by the hello script.
        String actions = ok(get(null, "get_actions", ""));
        assertTrue(actions.contains("\"get_warnings_compare\":") && actions.contains("\"hello\":"));
        // After close the same sid is no longer accepted.
        ok(get(sid, "close", ""));
        error(get(sid, "whoami", ""), "Session expired");
    }

    @Test
    public void sessionRules() throws Exception {
        // With no cookie the answer is 400, and the server also sets sid=no with an expiry already
        // past, which clears a stored session cookie.
        HttpResponse<String> none = get(null, "whoami", "");
        assertEquals("{\"status\":\"ERROR\", \"error\":\"Session expired\", \"authError\":\"1\"}", error(none, "Session expired"));
        assertTrue(none.headers().allValues("Set-cookie").contains("sid=no; expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly"));
        error(get("nosuchsession", "branches", "project_id=0"), "\"authError\":\"1\"");
        error(send(server, null, "/history/api?act=whoami", null, null), "Session expired");
        error(post(server, null, "auth", "", "user", "alice", "key", "wrong"), "Wrong username or password provided!");
        // A missing key is reported as an auth error, like a wrong one.
        error(post(server, null, "auth", "", "user", "alice"), "\"authError\":\"1\"");
        // close and get_actions need no session; an unknown act is no auth error
        ok(get("nosuchsession", "close", ""));
        // An unknown action with a valid session comes back with authError 0.
        error(get(alice, "nosuchact", ""), "{\"status\":\"ERROR\", \"error\":\"Unsupported action: nosuchact\", \"authError\":\"0\"}");
    }

    @Test
    public void browseSnapshotsWarningsTraceReviewsFilesAndFilters() throws Exception {
        // bob holds only read on test1, and every browse call in this test still succeeds.
        assertEquals("master", field(ok(get(bob, "branches", "project_id=0")), "name", 0));
        String snapshots = ok(get(bob, "get_snapshots", "project_id=0"));
        assertEquals(first, field(snapshots, "previous_snapshot_id", 0));
        assertEquals("second", field(snapshots, "description", 0));

        // HEAD names the latest snapshot: three warnings with the leak among them, while the first
        // snapshot still holds the warning at 106.
        String head = ok(get(bob, "get_warnings", "project_id=0&snapshot_id=HEAD"));
        assertEquals(3, count(head, "\"warning_id\""));
        assertTrue(head.contains("MEMORY_LEAK at 30"));
        String old = ok(get(bob, "get_warnings", "project_id=0&snapshot_id=" + first));
        assertTrue(old.contains("DEREF_OF_NULL at 106") && !old.contains("MEMORY_LEAK"));
        String asSvres = ok(get(bob, "get_warnings", "project_id=0&snapshot_id=HEAD&format=svres"));
        assertTrue(asSvres.contains("MEMORY_LEAK at 30"));

        // The leak is picked by its line, so the test does not depend on the order the warnings
        // are listed in.
        String id = warningAt(head, 30);
        String warning = ok(get(bob, "get_warning", "project_id=0&snapshot_id=HEAD&warning_id=" + id));
        assertEquals("MEMORY_LEAK at 30", field(warning, "message", 0));
        // The trace message combines trace name, location info, file name and line, as written by
        // svres().
        assertEquals("[main] here at file1.c:30", field(ok(get(bob, "get_warning_trace", "project_id=0&snapshot_id=HEAD&warning_id=" + id)), "message", 0));
        assertEquals("The issue appeared in analysis results", field(ok(get(bob, "get_all_reviews", "project_id=0&warning_id=" + id)), "event", 0));
        String tree = ok(get(bob, "get_file_tree", "project_id=0&snapshot_id=HEAD"));
        assertEquals("file1.c", field(tree, "file_name", 0));
        // The file's warning count, 3, matches the three warnings that HEAD lists.
        assertEquals("3", field(tree, "warnings", 0));
        String checkers = ok(get(bob, "get_value_filter", "field=warn_types&project_id=0&snapshot_id=HEAD"));
        // Two checker names for the two warning classes present in HEAD.
        assertEquals(2, count(checkers, "\"checker_name\""));
        assertTrue(ok(get(bob, "get_value_filter", "field=status")).contains("\"False Positive\""));
        error(get(bob, "get_value_filter", ""), "Bad request: no 'field' argument.");
        ok(get(bob, "refresh_warnings", "project_id=0"));
        error(get(bob, "get_warning", "project_id=0&snapshot_id=HEAD"), "Warning ID was not provided");
        // Without project_id the request fails before any snapshot is looked up.
        error(get(bob, "get_warnings", "snapshot_id=HEAD"), "Bad request: no valid project_id provided");
    }

    @Test
    public void warningFilters() throws Exception {
        // Filters go in the POST body while project and snapshot stay in the query.
        String query = "project_id=0&snapshot_id=HEAD";
        String leaks = ok(post(bob, "get_warnings", query, "checker", "92"));
        assertEquals(1, count(leaks, "\"warning_id\""));
        assertTrue(leaks.contains("MEMORY_LEAK at 30"));
        // the disappeared warning is inactive: listed only when a status filter asks for it
        String fixed = ok(post(bob, "get_warnings", query, "status", "1"));
        assertEquals(1, count(fixed, "\"warning_id\""));
        assertTrue(fixed.contains("DEREF_OF_NULL at 106"));
        // Asking from 1 with count 1 gives one warning, and remaining_warnings reports 1 more
        // after it.
        String page = ok(post(bob, "get_warnings", query, "from", "1", "count", "1"));
        assertEquals(1, count(page, "\"warning_id\""));
        assertEquals("1", field(page, "remaining_warnings", 0));
        assertEquals(3, count(ok(post(bob, "get_warnings", query, "files", "dir:L2hvbWUvdXNlcjE=")), "\"warning_id\""));
        // A checker value that is not a number is rejected as a malformed filter.
        error(post(bob, "get_warnings", query, "checker", "x"), "Malformed filter [x]");
    }

    @Test
    public void triageReviewAttributeStatusChangeAndStartReview() throws Exception {
        // alice holds modify on test1, so she may change reviews and attributes.
        String head = ok(get(alice, "get_warnings", "project_id=0&snapshot_id=HEAD"));
        String at7 = warningAt(head, 7);
        String at16 = warningAt(head, 16);
        ok(post(alice, "put_review", "project_id=0&warning_id=" + at7, "comment", "real bug", "classification_id", "1", "severity_id", "1", "action_id", "1"));
        ok(post(alice, "put_attribute", "project_id=0&warning_id=" + at7, "user_owner", "carol"));
        // warnings_id carries several ids separated by a space; both warnings get the same
        // classification, which is why refresh_warnings then shows classification_id 3 twice.
        ok(post(alice, "multiple_status_change", "project_id=0", "warnings_id", at16 + " " + at7, "classification_id", "3"));
        ok(post(alice, "start_review", "project_id=0", "warning_id", at7));
        // refresh_warnings reports the comment, owner and new reviewer set by the four calls
        // above.
        String updates = ok(get(alice, "refresh_warnings", "project_id=0"));
        assertTrue(updates, updates.contains("\"comment\":\"real bug\"") && updates.contains("\"user_owner\":\"carol\"")
                && updates.contains("\"new_reviewers\":[\"alice\"]"));
        assertEquals(2, count(updates, "\"classification_id\":3"));
        String reviews = ok(get(alice, "get_all_reviews", "project_id=0&warning_id=" + at16));
        assertEquals("Status was set to 'False Positive'.", field(reviews, "event", 0));
        // A put_review with no fields at all is refused as having no action.
        error(post(alice, "put_review", "project_id=0&warning_id=" + at7), "Bad request: no action provided");
        error(post(alice, "put_attribute", "project_id=0&warning_id=" + at7, "owner", "carol"), "Attribute [owner] you have provided is bad.");
        error(post(alice, "multiple_status_change", "project_id=0", "classification_id", "3"), "Bad request: no warnings selected");
        // 99 lies outside the accepted classification ids.
        error(post(alice, "multiple_status_change", "project_id=0", "warnings_id", at16, "classification_id", "99"), "Input value out of bounds");
    }

    /** The two uploads are made by startServer. */
    @Test
    public void uploadSvres() throws Exception {
        // The first upload makes all three warnings new; the second keeps 7 and 16 as old, brings
        // the leak as new and drops 106 as disappeared.
        assertTrue(ok(firstUpload).startsWith("3 total warnings: 3 new, 0 old"));
        assertTrue(ok(secondUpload).startsWith("3 total warnings: 1 new, 2 old"));
        assertTrue(secondUpload.body().contains("1 warnings disappeared"));
        // A form POST without a file part fails to give an svres.
        error(post(admin, "upload_svres", "project_id=0", "x", "1"), "Failed to get uploaded svres file");
        // alice's modify on test1 does not let her upload.
        error(upload(alice, 0, "x", svres("c.svres", "DEREF_OF_NULL:5")), "You have no permission for this action!");
    }

    @Test
    public void codeNavigationNeedsMarkupData() throws Exception {
        // The svres files from svres() hold warnings only, so both token methods report that
        // markup data is missing.
        error(get(bob, "get_tokens", "project_id=0&snapshot_id=" + second + "&file=/home/user1/test1/file1.c"),
                "Last analysis results for you current branch do not have any source markup data.");
        error(get(bob, "get_ref_tokens", "project_id=0&snapshot_id=" + second + "&what=def&token_group=1"),
                "Last analysis results for you current branch do not have any source markup data.");
        // Leaving out file gives a different error, about the missing file id.
        error(get(bob, "get_tokens", "project_id=0&snapshot_id=" + second), "File ID for code markup data was not set");
    }

    @Test
    public void compareTwoSnapshots() throws Exception {
        // Comparison takes two project and snapshot pairs, told apart by the suffixes _1 and _2.
        String query = "project_id_1=0&snapshot_id_1=" + first + "&project_id_2=0&snapshot_id_2=" + second;
        String compare = ok(post(bob, "get_warnings_compare", query));
        assertTrue(compare, compare.contains("\"missing\":[{") && compare.contains("DEREF_OF_NULL at 106"));
        String svace2svace = ok(post(bob, "get_warnings_compare_svace2svace", query));
        assertTrue(svace2svace, svace2svace.contains("\"common\":[") && svace2svace.contains("\"kind\":\"SAME\""));
        // With only the first pair given, the missing second project id is what gets reported.
        error(post(bob, "get_warnings_compare", "project_id_1=0&snapshot_id_1=" + first), "Bad request: no valid project_id provided");
    }

    @Test
    public void projectAdministration() throws Exception {
        // The ids returned by the create calls feed the later calls, and the project and group are
        // deleted again at the end, project before group.
        String group = field(ok(post(admin, "create_project_group", "", "project_group_name", "grp2", "project_group_desc", "two")), "project_group_id", 0);
        ok(post(admin, "modify_project_group", "", "project_group_id", group, "project_group_description", "changed"));
        String project = field(ok(post(admin, "create_project", "", "project_name", "p2", "project_group", group)), "project_id", 0);
        ok(post(admin, "modify_project", "", "project_id", project, "project_name", "p2b"));
        assertEquals("p2b", field(ok(get(admin, "get_project_info", "project_id=" + project)), "project_name", 0));
        String info = ok(get(admin, "get_project_group_info", "project_group_id=" + group));
        assertEquals("changed", field(info, "desc", 0));
        // add copies from source_branch into a new target_branch, here dev; remove needs only the
        // source.
        ok(post(admin, "modify_branches", "", "project_id", "0", "source_branch", "master", "target_branch", "dev", "operation", "add"));
        assertTrue(ok(get(admin, "branches", "project_id=0")).contains("{\"name\":\"dev\"}"));
        ok(post(admin, "modify_branches", "", "project_id", "0", "source_branch", "dev", "operation", "remove"));
        assertFalse(ok(get(admin, "branches", "project_id=0")).contains("dev"));
        error(post(admin, "modify_branches", "", "project_id", "0", "source_branch", "master", "operation", "rename"), "only 'add' or 'remove'");
        ok(post(admin, "delete_project", "", "project_id", project));
        ok(post(admin, "delete_project_group", "", "project_group_id", group));
        assertFalse(ok(get(admin, "get_projects", "")).contains("grp2"));
        // A project cannot be made without a group.
        error(post(admin, "create_project", "", "project_name", "p3"), "project group is not set");
    }

    @Test
    public void userAdministration() throws Exception {
        // The new user and role ids come back in the create answers and are used by every later
        // call.
        String user = field(ok(post(admin, "create_user", "", "login", "dave", "pass", "davepw")), "user_id", 0);
        String role = field(ok(post(admin, "create_role", "", "name", "viewers", "desc", "ro")), "role_id", 0);
        ok(post(admin, "grant_role_permission", "", "role_id", role, "permission_scope", "2", "permission_data", "0", "permission", "100"));
        assertTrue(ok(get(admin, "get_role_permission_list", "role=" + role)).contains("{\"permission_scope\":2,\"permission_data\":0,\"permission\":100}"));
        ok(post(admin, "add_user_role", "", "user_id", user, "role_id", role));
        assertEquals("viewers", field(ok(get(admin, "get_role_list", "user=" + user)), "role_name", 0));
        assertEquals("dave", field(ok(get(admin, "get_user_list", "roles=" + role)), "user_name", 0));
        // dave logs in with the password given to create_user and then reads project 0's branches.
        String dave = auth(server, "dave", "davepw");
        ok(get(dave, "branches", "project_id=0"));
        assertTrue(ok(get(admin, "get_active_user_list", "")).contains("\"user_name\":\"dave\""));
        // With roles= the active list is narrowed to users of that role, so dave is the only one.
        String active = ok(get(admin, "get_active_user_list", "roles=" + role));
        assertTrue(active, active.contains("\"user_name\":\"dave\"") && count(active, "user_name") == 1);
        // user_id self changes the caller's own password; the next auth with the new one proves
        // it.
        ok(post(dave, "modify_user", "", "user_id", "self", "pass", "davepw2"));
        auth(server, "dave", "davepw2");
        // 7 is refused as a permission type.
        error(post(admin, "grant_role_permission", "", "role_id", role, "permission_scope", "2", "permission_data", "0", "permission", "7"), "bad permission type");
        ok(post(admin, "revoke_role_permission", "", "role_id", role, "permission_scope", "2", "permission_data", "0"));
        ok(post(admin, "remove_user_role", "", "user_id", user, "role_id", role));
        ok(post(admin, "delete_role", "", "role_id", role));
        ok(post(admin, "delete_user", "", "user_id", user));
        assertFalse(ok(get(admin, "get_user_list", "")).contains("dave"));
        // A user cannot be created without a password.
        error(post(admin, "create_user", "", "login", "erin"), "User password not set!");
    }

    @Test
    public void permissionRules() throws Exception {
        String at16 = warningAt(ok(get(bob, "get_warnings", "project_id=0&snapshot_id=HEAD")), 16);
        String denied = "You have no permission for this action!";
        // read on the project: no reviews
        error(post(bob, "put_review", "project_id=0&warning_id=" + at16, "comment", "x"), denied);
        // modify on the project: reviews, but nothing server-wide
        ok(post(alice, "put_review", "project_id=0&warning_id=" + at16, "comment", "x"));
        // Server-wide actions stay closed to alice even though she can review in test1.
        error(post(alice, "create_project_group", "", "project_group_name", "grp3"), denied);
        error(get(alice, "get_user_list", ""), denied);
        error(get(alice, "get_modified_projects", ""), denied);
        error(post(alice, "modify_user", "", "user_id", "1", "pass", "x"), denied);
        // alice is shown no project groups in get_projects.
        assertTrue(ok(get(alice, "get_projects", "")).contains("\"project_groups\":[]"));
        // server admin
        assertTrue(ok(get(admin, "get_modified_projects", "")).contains("\"updated_projects\":["));
    }

    @Test
    public void scriptMethodFromScriptsDir() throws Exception {
        // The query name=x and the form field note=y both reach the script, which echoes the
        // parameters together with the caller's sid and the web port it was given.
        String answer = ok(post(alice, "hello", "name=x", "note", "y"));
        assertTrue(answer, answer.startsWith("{\"status\":\"OK\",\"got\":{\"params\":{") && answer.contains("\"name\":\"x\"") && answer.contains("\"note\":\"y\"")
                && answer.contains("\"sid\":\"" + alice + "\",\"port\":" + server.webPort));
        // A script method still needs a session.
        error(get(null, "hello", ""), "Session expired");
    }

    @Test
    public void staticFilesUnderHistory() throws Exception {
        // A file written into the html folder of the server directory is served below /history,
        // and the .css file comes back as text/css.
        Files.writeString(new File(server.root, "html/a.css").toPath(), "body{}");
        HttpResponse<String> css = send(server, null, "/history/a.css", null, null);
        assertEquals("body{}", ok(css));
        assertEquals("text/css", css.headers().firstValue("Content-type").get());
        assertTrue(ok(send(server, null, "/history/index.html", null, null)).contains("/history/api?act="));
        // A missing file gets 301 with a Refresh header to index.html instead of a 404, and an
        // encoded .. path toward conf gets the same 301.
        HttpResponse<String> missing = send(server, null, "/history/nothing.js", null, null);
        assertEquals(301, missing.statusCode());
        assertEquals("0; url=/history/index.html", missing.headers().firstValue("Refresh").get());
        assertEquals(301, send(server, null, "/history/%2e%2e/conf/svace.conf", null, null).statusCode());
    }

    @Test
    public void serverControlRules() throws Exception {
        // dropcache needs arg=var and admin rights; shutdown is only tried with a wrong argument
        // or by a non-admin, so the shared server keeps running.
        error(post(admin, "dropcache", "", "x", "1"), "'arg' parameter with 'var' value is required");
        error(post(alice, "dropcache", "", "arg", "var"), "You have no permission for this action!");
        ok(post(admin, "dropcache", "", "arg", "var"));
        error(post(admin, "shutdown", "", "x", "1"), "'restart' parameter with 'false' value is required");
        error(post(admin, "shutdown", "", "restart", "yes"), "'restart' parameter with 'false' value is required");
        error(post(alice, "shutdown", "", "restart", "false"), "You have no permission for this action!");
    }

    @Test
    public void shutdownStopsTheServer() throws Exception {
        // A separate server without scripts or the filled users, so stopping it leaves the shared
        // one up.
        Server own = new Server(initServerDir("own"), null);
        try {
            String sid = auth(own, "admin", "adminpw");
            assertEquals("{\"status\": \"OK\"}", ok(post(own, sid, "shutdown", "", "restart", "false")));
            waitForStop(own);
        } finally {
            // The manager is closed in finally, even when the shutdown checks fail.
            own.manager.close();
        }
    }
}

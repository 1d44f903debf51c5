/*
 * Drives SvaceServerDirAdmin.entryPoint directly on a server directory that Management.setUp
 * creates, with no server running. admin() adds --server-dir and --svace-dist, answers every
 * password prompt with "pw", asserts the exit code and returns everything printed. The other tests
 * open Management on the same directory to check what the commands stored, or edit its files and
 * database first to build a version-1 layout for the upgrade command.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceAuthException;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.network.ProjectDirectoryContext;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.cli.CLIOutput;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagement;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;

/**
 * Server admin commands on a stopped server directory, as SvaceServerDirAdmin runs them.
 */
public class SvaceServerDirAdminTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    /**
     * Like the remote test, this needs SVACE_DIST in the environment or construction throws
     * NullPointerException.
     */
    private final File dist = new File(System.getenv("SVACE_DIST"));

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("server");
        // Called without a config file, unlike the remote test.
        Management.setUp(root);
    }

    /** Runs one command with "pw" as every password typed; returns standard and error output. */
    private String admin(int expectedCode, String... command) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The same CLIOutput serves as standard and error output, so both land in one buffer in
        // the order written.
        CLIOutput out = CLIOutput.from(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String[] args = new String[command.length + 4];
        args[0] = "--server-dir";
        args[1] = root.getPath();
        args[2] = "--svace-dist";
        args[3] = dist.getPath();
        System.arraycopy(command, 0, args, 4, command.length);
        // The supplier answers each password prompt with "pw".
        assertEquals(expectedCode, SvaceServerDirAdmin.entryPoint(args, () -> "pw", out, out));
        return buf.toString(StandardCharsets.UTF_8);
    }

    private File projectDir(String name) throws Exception {
        File dir = tmp.newFolder(name, ".svace-dir");
        Files.writeString(new File(dir, "svace-dir.version").toPath(), "2");
        return dir.getParentFile();
    }

    private Management open() throws Exception {
        return new Management(root, dist, true, new PrintStreamLogger(System.out));
    }

    @Test
    public void adminCommandsOnStoppedServer() throws Exception {
        // Creates the admin user with password "pw".
        admin(0, "create-admin");
        admin(0, "create", "--role", "dev");
        admin(0, "create", "--project-group", "g");
        File p = projectDir("p");
        admin(0, "create", "--project", "p", "--group", "g", "--path", p.getPath());
        admin(0, "grant-permission", "modify", "--role", "dev", "--project-group", "g");
        admin(0, "user", "admin", "--add-role", "dev");
        // After the role is removed, admin's permission list shows only its server-wide admin
        // entry and nothing from the group grant.
        admin(0, "remove", "--role", "dev");
        assertEquals("#SERVER-WIDE\nadmin\n", admin(0, "user", "admin", "--list-permissions"));
        assertTrue(admin(0, "list", "--projects").contains("p @ " + p));
        // Verify prompts twice; the greedy (?s) pattern drops everything up to the last "Once
        // again:", leaving only the verdict.
        assertEquals("Correct password!\n", admin(0, "verify", "--user", "admin").replaceAll("(?s).*Once again:", ""));
    }

    @Test
    public void missingServerDirPrintsUsage() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CLIOutput out = CLIOutput.from(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // Without --server-dir the tool returns code 1 and prints usage.
        assertEquals(1, SvaceServerDirAdmin.entryPoint(new String[] {"--svace-dist", dist.getPath(), "list", "--users"}, () -> "", out, out));
        assertTrue(buf.toString(StandardCharsets.UTF_8).startsWith("Usage:"));
    }

    @Test
    public void anonymousLoginFollowsAllowAndDeny() throws Exception {
        admin(0, "allow-anonymous");
        Management mgr = open();
        try {
            // No exception means the anonymous login is accepted with an empty password.
            mgr.getUsers().getUserPermissions(ProjectDirectoryContext.ANONYMOUS_LOGIN, "");
            try {
                // An empty password for an ordinary user must raise SvaceAPIException.
                mgr.getUsers().addUser("bob", "");
                fail("only the anonymous login may have an empty password");
            } catch (SvaceAPIException expected) {
            }
        } finally {
            mgr.close();
        }
        admin(0, "deny-anonymous");
        mgr = open();
        try {
            // fail() throws AssertionError, which the SvaceAuthException catch does not catch.
            mgr.getUsers().getUserPermissions(ProjectDirectoryContext.ANONYMOUS_LOGIN, "");
            fail("anonymous login is denied");
        } catch (SvaceAuthException expected) {
        } finally {
            mgr.close();
        }
    }

    @Test
    public void upgradeFromVersionOne() throws Exception {
        // Version 1 kept users in db/login.dat (hash of password + server-wide salt) and allowed
        // project groups with the same name.
        String hash = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pwsalt".getBytes(StandardCharsets.UTF_8))));
        // The version-1 login file holds the server-wide salt line, then the user name and hash.
        Files.writeString(new File(root, "db/login.dat").toPath(), "@salt=salt\nold=" + hash + "\n");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(root, "db/svace.db"));
             Statement s = c.createStatement()) {
            // Recreates project_groups without a unique name, so two groups can both be called
            // "g".
            s.execute("DROP TABLE project_groups");
            s.execute("CREATE TABLE project_groups (ID INTEGER NOT NULL UNIQUE,name TEXT NOT NULL,description TEXT NOT NULL)");
            s.execute("INSERT INTO project_groups VALUES (0,'g',''),(1,'g','')");
        }
        Files.writeString(new File(root, "version").toPath(), "1");

        admin(0, "upgrade");
        // The upgrade must bring the directory to version 3.
        assertEquals("3", Files.readString(new File(root, "version").toPath()));
        assertTrue(admin(0, "verify", "--user", "old").endsWith("Correct password!\n"));
        // After the upgrade the duplicate names are distinct: group 0 is listed as g_1 and group 1
        // as g_0.
        assertEquals("0\tg_1\n\n1\tg_0\n\n", admin(0, "list", "--project-groups"));
    }

    @Test
    public void permissionChecksByScope() throws Exception {
        Management mgr = open();
        try {
            UserManagement users = (UserManagement) mgr.getUsers();
            IServerProjectManager projects = mgr.getProjects();
            long g1 = projects.addGroup("g1", "").ID;
            long p1 = projects.addProject("p1", "", g1, projectDir("p1")).ID;
            long p2 = projects.addProject("p2", "", projects.addGroup("g2", "").ID, projectDir("p2")).ID;
            long role = users.addRole("dev", "");
            // MODIFY is granted on group g1 only; READ on the server scope uses -1 as its ID.
            users.addRolePermission(role, PermScope.GROUP, g1, Permission.MODIFY);
            users.addRolePermission(role, PermScope.SERVER, -1, Permission.READ);
            users.addRoleToUser(users.addUser("bob", "pw"), role);
            UserPermissions perms = users.getUserPermissions("bob", "pw");

            // A project inherits its group's permission; elsewhere only the server-wide one holds.
            assertTrue(users.checkPermissions(perms, Permission.MODIFY, null, p1));
            // ADMIN is granted in no scope, so it is refused even on p1.
            assertFalse(users.checkPermissions(perms, Permission.ADMIN, null, p1));
            assertFalse(users.checkPermissions(perms, Permission.MODIFY, null, p2));
            assertTrue(users.checkPermissions(perms, Permission.READ, null, p2));
        } finally {
            mgr.close();
        }
    }
}

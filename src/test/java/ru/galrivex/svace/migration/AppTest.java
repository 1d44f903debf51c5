/*
 * Runs the export from start to end on one server directory. Management sets up a group, a project
 * and two roles, each with one user: an admin role with server-wide ADMIN and a reader role with
 * READ on the group. One small svres is uploaded twice through API as the admin, which gives two
 * snapshots. App.main then exports as the reader, and the test checks project.json and unpacks
 * each snapshot's gzipped svres.
 */
package ru.galrivex.svace.migration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

import mjson.Json;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.log.PrintStreamLogger;
import ru.lanbetor.svace.projectdir.network.newserver.IServerUserManager;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResVersion;

/**
 * Fills a server directory with two snapshots uploaded the way the web API does it (no DXR data),
 * then exports it as a user with READ on the project group.
 */
public class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsProjectJsonAndOneSvresPerSnapshot() throws Exception {
        File server = tmp.newFolder("server");
        // SVACE_DIST must be set to a distribution directory; if it is unset, new File(null)
        // throws NullPointerException before anything runs.
        File dist = new File(System.getenv("SVACE_DIST"));
        Management.setUp(server);
        Management mgr = new Management(server, dist, new PrintStreamLogger(System.out));
        long groupID = mgr.getProjects().addGroup("g1", "").ID;
        SvaceProject project = mgr.getProjects().addProject("p1", "", groupID, null);
        IServerUserManager users = mgr.getUsers();
        long admins = users.addRole("admin", "");
        users.addRoleToUser(users.addUser("admin", "adminpw"), admins);
        // The uploads below run in the admin's session, while the export logs in as the reader.
        // That way the export has only the READ permission on the group.
        users.addRolePermission(admins, PermScope.SERVER, -1, Permission.ADMIN);
        long readers = users.addRole("readers", "");
        users.addRoleToUser(users.addUser("alice", "secret"), readers);
        users.addRolePermission(readers, PermScope.GROUP, groupID, Permission.READ);

        File svres = tmp.newFile("in.svres");
        SvResBuilder builder = new SvResAPI().createSvResBuilder();
        SvResBuilder.ProjectBuilder prBuilder = builder.addProject("p1", new File("/src"));
        SvResBuilder.WarningBuilder warn = prBuilder.addWarning("DEREF_OF_NULL", 7, "/src/a.c", "null");
        warn.addTrace("role").addLoc("/src/a.c", 7, 1, false, "deref").build();
        warn.build();
        prBuilder.build();
        new SvResAPI().saveFile(svres, builder.build(SvResVersion.curVersion()));

        API api = new API(mgr);
        SvaceUserSession session = api.prepareNewSession("test", "admin", "adminpw");
        // Uploading the same file twice to branch master makes two snapshots, named first and
        // second, with identical warnings.
        api.applySVRESWithSimilarSource(session, project.ID, "master", svres, null, "first");
        api.applySVRESWithSimilarSource(session, project.ID, "master", svres, null, "second");
        // The API and the manager are shut down before App.main opens the same server directory on
        // its own.
        api.stop(false);
        mgr.close();

        Path out = tmp.getRoot().toPath().resolve("out");
        // a filter file with only a blank line names no project, so all are exported
        File filter = tmp.newFile("filter.txt");
        Files.writeString(filter.toPath(), "\n");
        // The arguments are, in order: user name, password, distribution directory, server
        // directory, output directory and filter file.
        App.main(new String[] {"alice", "secret", dist.getPath(), server.getPath(), out.toString(), filter.getPath()});

        Path projDir = out.resolve(String.valueOf(project.ID));
        List<Json> items = Json.read(Files.readString(projDir.resolve("project.json"))).asJsonList();
        // project.json is a list of four items: the first carries the project name, and the last
        // two describe the two snapshots checked in the loop.
        assertEquals(4, items.size());
        assertEquals("p1", items.get(0).at("name").asString());
        for (Json snapshot : items.subList(2, 4)) {
            // The DXR field is empty because the uploads went through without DXR data.
            assertEquals("", snapshot.at("DXR").asString());
            File unpacked = tmp.newFile();
            // Each snapshot's svres field names a gzip file relative to the project folder. It is
            // unpacked to a temporary file because the reader takes a File.
            try (InputStream in = new GZIPInputStream(Files.newInputStream(projDir.resolve(snapshot.at("svres").asString())))) {
                Files.copy(in, unpacked.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            SvResReader reader = new SvResAPI().getReaderForFile(unpacked);
            reader.load();
            ProjectResult pr = reader.projectIterator().next();
            assertEquals("DEREF_OF_NULL", pr.warningIterator().next().getWarnClass());
        }
    }
}

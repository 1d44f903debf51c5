/*
 * Moves a version 2 server directory to version 3 by making project group names unique in the
 * database. doWork picks the JDBC string and driver from conf/svace.conf as the earlier step does,
 * but with db/svace.db as the SQLite default. In one transaction it renames each set of same-named
 * groups with numeric suffixes. It then rebuilds project_groups with a UNIQUE name column and
 * copies the rows back. Config, driver and SQL failures end the upgrade through upgradeError.
 */
package ru.lanbetor.svace.projectdir.network.newserver.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;

public class Upgrade2to3 extends ServerDirUpgrader {


    @Override
    public SVACE_DIR_VERSION to() {
        return SVACE_DIR_VERSION.THREE;
    }

    @Override
    public void doWork(File serverRootDir, ILogger logger) throws SvaceAPIException {
        File conf = new File(new File(serverRootDir,"conf"),"svace.conf");
        Properties p = new Properties();
        try {
            try (FileInputStream fi = new FileInputStream(conf)) {
                p.load(fi);
            }
        } catch (IOException e) {
            upgradeError("error occurred while reading config file: "+e.getMessage());
        }

        File db = new File(new File(serverRootDir,"db"),"svace.db");

        //prepare default connection string and maybe DB driver
        String JDBCString = p.getProperty("SERVER_DB_CONNECTION");
        String driverToUse;
        if (JDBCString == null || JDBCString.isEmpty()) {
            JDBCString = "jdbc:sqlite:"+db.getAbsolutePath();
            driverToUse = "org.sqlite.JDBC";
        }  else {
            driverToUse = p.getProperty("SERVER_DB_DRIVER");
            if (driverToUse == null) {
                driverToUse = "";
            }
        }
        try {
            Class.forName(driverToUse);
        } catch (ClassNotFoundException e) {
            upgradeError("failed to load DB driver from old config: "+e.getMessage());
        }


        Connection c = null;

        p.clear();
        try {
            c = DriverManager.getConnection(JDBCString);
            // With autocommit off, the renames and the table rebuild are committed together, or
            // are discarded together in the finally block.
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                LinkedList<String> duplicatedGroups = new LinkedList<>();

                // Collects each name held by more than one row, once per name.
                ResultSet data = s.executeQuery("SELECT name from project_groups group by name having count(*)>1");
                while (data.next()) {
                    duplicatedGroups.add(data.getString(1));
                }
                data.close();

                if (!duplicatedGroups.isEmpty()) {
                    logger.logInfo(
                            "We have detected project groups with similar names on your server. " +
                            "This is now prohibited, so such groups will be renamed and will obtain numerical suffixes."
                    );
                }
                PreparedStatement idGen = c.prepareStatement("SELECT ID FROM project_groups WHERE name=?");
                PreparedStatement nameMod = c.prepareStatement("UPDATE project_groups SET name=? where ID=?");

                for (String badGroup: duplicatedGroups) {
                    idGen.setString(1,badGroup);
                    data = idGen.executeQuery();
                    LinkedList<Long> gIDs = new LinkedList<>();

                    while (data.next()) {
                        // push adds at the head, so IDs are renamed in the reverse of the order
                        // the query returned them: for IDs 5 then 9 under name A, 9 becomes A_0
                        // and 5 becomes A_1.
                        gIDs.push(data.getLong(1));
                    }
                    data.close();

                    // Suffixes restart at 0 for each duplicated name.
                    int idx = 0;
                    for (Long gid:gIDs) {
                        //new name is passed as a bound parameter
                        nameMod.setString(1,badGroup + "_" + idx++);
                        nameMod.setLong(2,gid);
                        nameMod.execute();
                    }
                }

                //recreate the table with a unique constraint on group names
                s.execute("ALTER TABLE project_groups RENAME TO project_groups_tmp");
                s.execute("CREATE TABLE project_groups (ID INTEGER NOT NULL UNIQUE,name TEXT NOT NULL UNIQUE,description TEXT NOT NULL);");
                // The new UNIQUE constraints make this insert fail if two rows still share a name
                // or ID, which ends the upgrade through the catch below.
                s.execute("INSERT INTO project_groups SELECT * FROM project_groups_tmp");
                s.execute("DROP TABLE project_groups_tmp");

                //ok, its time to commit!
                c.commit();

                idGen.close();
                nameMod.close();
            }
        } catch (SQLException e) {
            upgradeError("DB error: "+e.getMessage());
        } finally {
            // On failure the rollback discards the uncommitted changes; errors from rollback and
            // close are ignored, so the exception from upgradeError is what reaches the caller.
            if (c != null) {
                try { c.rollback(); } catch (SQLException e) {}
                try { c.close(); } catch (SQLException e) {}
            }
        }
    }
}

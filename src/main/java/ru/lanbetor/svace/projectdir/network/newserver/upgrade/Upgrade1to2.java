/*
 * Moves a version 1 server directory to version 2 by copying the old file-based user list into the
 * users database. doWork reads conf/svace.conf to pick the JDBC connection string and driver, and
 * passes the string to UserManagementDB.init. It then loads db/login.dat and inserts each login
 * with the shared salt in one transaction. A missing login.dat is only logged and leaves no users;
 * config, driver, salt and SQL failures end the upgrade through upgradeError.
 */
package ru.lanbetor.svace.projectdir.network.newserver.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagementDB;

public class Upgrade1to2 extends ServerDirUpgrader {


    @Override
    public SVACE_DIR_VERSION to() {
        return SVACE_DIR_VERSION.TWO;
    }

    @Override
    public void doWork(File serverRootDir, ILogger logger) throws SvaceAPIException {
        File conf = new File(new File(serverRootDir,"conf"),"svace.conf");
        Properties p = new Properties();
        try (FileInputStream fi = new FileInputStream(conf)) {
            p.load(fi);
        } catch (IOException e) {
            upgradeError("error occurred while reading config file: "+e.getMessage());
        }

        File db = new File(new File(serverRootDir,"db"),"users.db");

        //prepare default connection string and maybe DB driver
        String JDBCString = p.getProperty("SERVER_DB_CONNECTION");
        String driverToUse;
        // An absent or empty SERVER_DB_CONNECTION falls back to an SQLite file at db/users.db
        // under the root with a fixed driver class; otherwise the driver name comes from
        // SERVER_DB_DRIVER.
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

        UserManagementDB.init(JDBCString);

        Connection c = null;

        // The same Properties object is reused for login.dat; without clearing it, config keys
        // such as SERVER_DB_CONNECTION would be inserted as logins.
        p.clear();
        boolean oldUserListLoadSuccess = false;
        try (FileInputStream fi = new FileInputStream(new File(new File(serverRootDir, "db"), "login.dat"))) {
            p.load(fi);
            oldUserListLoadSuccess = true;
        } catch (IOException e) {
            logger.logError("Failed to load old user list. No users will be available in directory after upgrade.");
        }

        if (oldUserListLoadSuccess) {
            String salt = p.getProperty("@salt");

            // A list without @salt stops the upgrade before the database is touched.
            if (salt == null) {
                upgradeError("Failed to load old user list: old user list did not contained server-wide salt.");
            }

            if ("true".equals(p.getProperty("@allowanonymous"))) {
                logger.logInfo("Your old version of server directory allowed anonymous login. This version of server directory does not suport anonymous logins.");
            }

            try {
                c = DriverManager.getConnection(JDBCString);
                // With autocommit off, all inserts land together at commit, or none land if any
                // insert fails.
                c.setAutoCommit(false);
                try (PreparedStatement s = c.prepareStatement("INSERT INTO users VALUES (?,?,?,?)")) {
                    String login, compoundHash;
                    for (Map.Entry<Object,Object> e:p.entrySet()) {
                        login = (String)e.getKey();
                        compoundHash = (String)e.getValue();
                        // Keys starting with @ are list settings such as @salt and
                        // @allowanonymous, not logins.
                        if (login.startsWith("@")) {
                            continue;
                        }
                        s.clearParameters();
                        // The first column gets null and the others get login, salt and the stored
                        // compound hash, so every user shares the one server salt.
                        s.setString(1,null);
                        s.setString(2,login);
                        s.setString(3,salt);
                        s.setString(4,compoundHash);
                        s.execute();
                    }
                }

                //ok, its time to commit!
                c.commit();
            } catch (SQLException e) {
                upgradeError("DB error: "+e.getMessage());
            } finally {
                // After upgradeError throws from the catch, this rollback drops the partial
                // inserts before the connection closes.
                if (c != null) {
                    try {
                        c.rollback();
                        c.close();
                    } catch (SQLException e) {} //swallow it
                }
            }
        }


    }
}

/*
 * Builds a SQLite token index, either in memory or directly in a file, from parsed DXR tokens and
 * from other such databases. The constructor creates the schema and two batched insert statements.
 * commitData drops repeated token locations per group, using the cache's per-group hash sets, and
 * queues rows into those batches. merge attaches another database file and appends its rows with
 * remapped file IDs and shifted token groups. getDBFile finalizes the data and closes the
 * connection, so commitData and merge must run before it; it does its work only on the first call.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.DiskCacheService;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.OffloadCache;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;

public class DBImporter {

    /**
     * Single connection shared by every method; auto-commit stays off, and work is committed
     * explicitly except around ATTACH and DETACH in merge.
     */
    private final Connection conn;

    /**
     * Nine-column token_data insert, filled in commitData in table column order and sent in
     * batches.
     */
    private final PreparedStatement insert;

    /**
     * name_data insert of (group, name hash), used only for tokens whose name hash is non-zero.
     */
    private final PreparedStatement insert2;

    /**
     * Created empty by the constructor and returned by getDBFile; in memory mode it is written
     * only by the final backup.
     */
    private final File db;

    private final boolean inMemory;

    /**
     * Set true once construction succeeds; getDBFile flips it to false, so flushing, indexing and
     * closing happen at most once.
     */
    private final AtomicBoolean isAvailable = new AtomicBoolean(false);

    /**
     * Per token group set of location hashes that commitData consults to skip repeated locations.
     */
    private OffloadCache<TIntHashSet> cache;

    /**
     * Creates a uniquely named "svace-dxr*.db" file in the given directory and wraps any failure
     * in InternalSvaceProjectException.
     */
    public static File createTempFile(File directory) throws InternalSvaceProjectException {
        try {
            return File.createTempFile("svace-dxr", ".db", directory);
        } catch (Exception e) {
            throw new InternalSvaceProjectException(e.getMessage(), e);
        }
    }

    /**
     * Running token group offset for merges: it starts at 0, and each merge adds one plus the
     * merged database's maximum group.
     */
    private int calculatedMaxTokenGroup = 0;
    private boolean useOldImpl = false;

    /**
     * Returns the offset whose value plus one is added to every token group copied in the current
     * merge. Example in the new mode: the first merge of a database with max group 5 returns 0, so
     * its groups 0..5 become 1..6 and the running value becomes 6. A following merge with max 3
     * returns 6, so its groups become 7..10.
     */
    private int calculateMaxTokenGroup(Statement dbStmt) throws SQLException {
        int tokenGroupOffset;

        // The new implementation keeps a running offset across merges instead of
        // querying the maximum token group of the main database each time

        if (useOldImpl) {
            // Old implementation
            ResultSet rs = dbStmt.executeQuery("SELECT MAX(token_group) FROM token_data");
            // MAX over an empty table is NULL, which getInt reads as 0.
            tokenGroupOffset = rs.getInt(1);
        }
        else {
            // New implementation
            ResultSet rs = dbStmt.executeQuery("SELECT MAX(token_group) FROM another.token_data");
            int anotherMaxTokenGroup = rs.getInt(1);
            tokenGroupOffset = calculatedMaxTokenGroup;
            calculatedMaxTokenGroup += 1 + anotherMaxTokenGroup;
        }
        return tokenGroupOffset;
    }

    /**
     * Copies another DXR database into this one. File rows whose path already exists in main reuse
     * the main ID, and other rows get their old ID plus max+1. Example: if the main max file_id is
     * 10, a new path with ID 3 becomes 14. Token rows get shifted groups and remapped files.
     */
    @SneakyThrows
    public void merge(File anotherDbFile) {
        SvLog.debug.println("Merging DXR database with " + anotherDbFile.getAbsolutePath());
        long t = System.currentTimeMillis();

        try (Statement dbStmt = conn.createStatement()) {
            // SQLite refuses ATTACH inside an open transaction, so auto-commit is switched on just
            // for this statement. Double quotes in the path are doubled to keep it inside the
            // quoted name.
            conn.setAutoCommit(true);
            dbStmt.execute("ATTACH DATABASE \"" + anotherDbFile.getAbsolutePath().replace("\"", "\"\"") + "\" AS another");
            conn.setAutoCommit(false);

            // Calculate offset for "file_id" IDs
            ResultSet rs = dbStmt.executeQuery("SELECT MAX(file_id) FROM file_data");
            // An empty file_data yields 0, so merged IDs start at their old value plus one.
            int fileIdOffset = rs.getInt(1);
            SvLog.debug.println("  Max file_id is " + fileIdOffset);

            // Create new map: old file IDs => new file IDs
            dbStmt.execute(
                "CREATE TEMPORARY TABLE file_id_map AS " +
                "SELECT another.file_data.file_id AS orig_file_id, IFNULL(main.file_data.file_id, " +
                    "another.file_data.file_id + " + (fileIdOffset + 1) + ") as new_file_id " +
                "FROM another.file_data LEFT JOIN main.file_data ON " +
                    "another.file_data.file_path = main.file_data.file_path;");

            // Copy data from "file_data"
            dbStmt.execute(
                "INSERT INTO file_data " +
                "SELECT new_file_id,file_path,file_hash FROM another.file_data " +
                "INNER JOIN file_id_map ON file_id = orig_file_id WHERE new_file_id > " + fileIdOffset);

            // Calculate offset for "token_group" IDs
            int tokenGroupOffset = calculateMaxTokenGroup(dbStmt);
            SvLog.debug.println("  Max token_group is " + tokenGroupOffset);

            // Copy data to "token_data"
            dbStmt.execute(
                "INSERT INTO token_data " +
                "SELECT token_group + " + (tokenGroupOffset + 1) + ",token_type,is_declaration,is_definition," +
                    "new_file_id,loc_line,loc_offset,loc_length,is_under_macro " +
                "FROM another.token_data INNER JOIN file_id_map ON loc_file = orig_file_id");

            // Dropped so the next merge can create the temporary map again under the same name.
            dbStmt.execute("DROP TABLE file_id_map");

            // DETACH, like ATTACH, cannot run inside a transaction.
            conn.setAutoCommit(true);
            dbStmt.execute("DETACH DATABASE another");
            conn.setAutoCommit(false);
        } catch (Exception e) {
            throw new InternalSvaceProjectException(e.getMessage(), e);
        }
        SvLog.debug.println("  Time taken: " + (System.currentTimeMillis() - t) + "ms");
    }

    /**
     * Creates the file, opens SQLite, and creates the four tables with schema version 3 in
     * meta_data. A local connection variable lets the failure path close it before wrapping the
     * error, since the final field is assigned only at the end.
     */
    @SneakyThrows
    public DBImporter(File tmpDir, File targetDBFile, DiskCacheService cacheService, boolean storeInMemory) throws InternalSvaceProjectException {
        Connection conn = null;

        try {
            cache = cacheService.qgCache;
            inMemory = storeInMemory;

            Class.forName("org.sqlite.JDBC");
            db = targetDBFile;
            // The file is created even in memory mode, so the path returned by getDBFile exists
            // and is the backup target.
            db.createNewFile();
            String jdbcString;

            if (inMemory) {
                jdbcString = "jdbc:sqlite::memory:";
            } else {
                jdbcString = "jdbc:sqlite:" + db.getAbsolutePath();
            }
            conn = DriverManager.getConnection(jdbcString);
            // All schema and data writes are grouped into explicit commits.
            conn.setAutoCommit(false);

            try (Statement s = conn.createStatement()) {
                s.execute(
                        "CREATE TABLE token_data (token_group BIGINT NOT NULL," +
                                "token_type BYTE NOT NULL," +
                                "is_declaration BYTE NOT NULL," +
                                "is_definition BYTE NOT NULL," +
                                "loc_file BIGINT NOT NULL," +
                                "loc_line INTEGER NOT NULL," +
                                "loc_offset INTEGER NOT NULL," +
                                "loc_length INTEGER NOT NULL," +
                                "is_under_macro BYTE NOT NULL);");
                s.execute("CREATE TABLE file_data (file_id BIGINT PRIMARY KEY," +
                        "file_path TEXT NOT NULL UNIQUE, file_hash TEXT);");
                s.execute("CREATE TABLE meta_data (name VARCHAR(20), value TEXT);");
                s.execute("CREATE TABLE name_data (token_group BIGINT NOT NULL,name BIGINT);");
                s.execute("INSERT INTO meta_data VALUES('version', '3');");
                conn.commit();
            } catch (SQLException e) {
                // Undo the partial schema and rethrow, so the outer handler closes the connection.
                conn.rollback();
                throw e;
            }

            insert = conn.prepareStatement("INSERT INTO token_data VALUES (?,?,?,?,?,?,?,?,?)");
            insert2 = conn.prepareStatement("INSERT INTO name_data VALUES (?,?)");
            isAvailable.set(true);
        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    // no-op
                }
            }
            throw new InternalSvaceProjectException(e.getMessage(), e);
        }
        this.conn = conn;
    }

    /**
     * Sends each token through the single-token overload. On a database failure it stops with
     * IOException, and tokens queued before the failure stay in the batches.
     */
    public void commitData(Collection<DXRToken> data) throws IOException {
        Iterator iter = data.iterator();
        while (iter.hasNext()) {
            DXRToken tmp = (DXRToken) iter.next();
            commitData(tmp);
        }
    }

    /**
     * Location key template with fields of 8, 8, 8 and 6 digits, rewritten in place for each
     * token.
     */
    private final char[] charbuffer = "00000000:00000000:00000000:000000".toCharArray();
    private final char[] digits = {'0','1','2','3','4','5','6','7','8','9'};
    private int batchSize = 0;
    private int batchSize2 = 0;

    /**
     * Writes the decimal digits of value into the field least significant first, then pads with
     * '0'. Example: 123 at offset 0 with length 8 gives "32100000". A zero or negative value
     * leaves the field all '0'.
     */
    private void fillBuffer(int value, int offset, int length) {
        int i = 0;
        for (; value > 0; value /= 10) {
            charbuffer[offset + i++] = digits[value % 10];
        }
        while (i < length) {
            charbuffer[offset + i++] = '0';
        }
    }

    /**
     * Builds the location key from file, line, offset and length and takes its String hash. If
     * that hash is already in the group's cached set, the token is skipped; otherwise it is queued
     * for insertion.
     */
    private void commitData(DXRToken data) throws IOException {
        fillBuffer(data.file, 0, 8);
        fillBuffer(data.line, 9, 8);
        fillBuffer(data.offset, 18, 8);
        fillBuffer(data.length, 27, 6);
        int tokenLocationHash = (new String(charbuffer)).hashCode();

        TIntHashSet duplicates = cache.getDataForKey(data.groupID);

        if (!duplicates.add(tokenLocationHash)) {
            return;
        }
        try {
            insert.setInt(1, data.groupID);
            insert.setInt(2, data.type.ordinal());
            insert.setInt(3, (data.isDeclaration ? 1 : 0));
            insert.setInt(4, (data.isDefinition ? 1 : 0));
            insert.setInt(5, data.file);
            insert.setInt(6, data.line);
            // The stored offset is one less than the token's offset, while the duplicate key above
            // uses the unshifted value.
            insert.setInt(7, data.offset - 1);
            insert.setInt(8, data.length);
            insert.setInt(9, (data.isUnderMacro ? 1 : 0));
            insert.addBatch();
            // Each statement has its own counter, so each is flushed after about 50000 of its
            // rows. The rest is sent in getDBFile.
            if (batchSize++ > 50000) {
                batchSize = 0;
                insert.executeBatch();
            }
            if (data.nameHash != 0) {
                insert2.setInt(1, data.groupID);
                insert2.setInt(2, data.nameHash);
                insert2.addBatch();
                if (batchSize2++ > 50000) {
                    batchSize2 = 0;
                    insert2.executeBatch();
                }
            }
        } catch (SQLException e) {
            // Only the message of the SQL error is kept in the IOException.
            throw new IOException("DB failure: " + e.getMessage());
        }
    }

    /**
     * Flushes batches, writes file rows, builds indexes, optionally relinks groups, stores line
     * counts and backs up memory mode data to the file. Returns null after a rollback when SQL
     * fails, and closes the connection in every case. Later calls return the file without any
     * database work.
     */
    @SneakyThrows
    public File getDBFile(DXRFileIDGenerator fileIdGen) {
        if (isAvailable.getAndSet(false)) {
            // Group relinking runs only when the variable is exactly "yes".
            boolean checkLinks = "yes".equals(System.getenv("SVACE_BUILD_LINK_FIXUP"));
            // Check environment variable
            boolean svaceDebug = System.getenv("SVACE_DEBUG") != null;

            try {
                long t;
                // Rows left below the batch threshold by commitData are sent here before the
                // commit.
                insert.executeBatch();
                insert2.executeBatch();
                storeQualificators();
                if (fileIdGen != null) {
                    storeFiles(fileIdGen);
                }
                conn.commit();

                try (Statement s = conn.createStatement()) {
                    // Indexes are built after the bulk inserts and back both the later grouping
                    // queries and readers of the file.
                    s.execute("CREATE INDEX token_group_idx ON token_data(token_group)");
                    s.execute("CREATE INDEX file_id_idx ON token_data(loc_file)");
                    conn.commit();
                }

                if (checkLinks) {
                    t = System.currentTimeMillis();
                    try (Statement s = conn.createStatement()) {
                        // Create temporary "link" table: per token group declaration/definition flags with names
                        s.execute(
                            "CREATE TEMPORARY TABLE link AS "+
                            "SELECT token_group,mdec,mdef,name FROM "+
                                "(SELECT token_group, max(is_declaration) AS mdec, max(is_definition) AS mdef FROM token_data GROUP BY token_group) "+
                                "NATURAL JOIN name_data;"
                        );

                        if (svaceDebug) {
                            SvLog.console.println("  Time taken: " + (System.currentTimeMillis() - t) + "ms");
                        }

                        // Create map between "broken" token groups and their correct values
                        s.execute(
                            "CREATE TEMPORARY TABLE link_replace AS "+
                            "SELECT l1.token_group AS old, l2.token_group AS new "+
                            "FROM (SELECT * FROM link WHERE mdec = 1 AND mdef = 0 AND name != 0) l1 "+
                            "JOIN link l2 ON l1.name = l2.name AND l2.mdef = 1 AND l1.token_group != l2.token_group GROUP BY old;"
                        );
                        // These indexes serve the correlated subquery in the UPDATE below.
                        s.execute("CREATE INDEX link_replace_old_idx ON link_replace(old)");
                        s.execute("CREATE INDEX link_replace_new_idx ON link_replace(new)");

                        if (svaceDebug) {
                            s.execute("SELECT COUNT(*) FROM link_replace;");
                            ResultSet r = s.getResultSet();
                            SvLog.console.println("Pending updates: " + r.getInt(1));

                            SvLog.console.println("  Time taken: " + (System.currentTimeMillis() - t) + "ms");
                            s.execute(
                                "CREATE TABLE debug_link_fixup AS "+
                                "SELECT old,new,file_path,loc_line,loc_offset FROM "+
                                    "(SELECT old,new,loc_file,loc_line,loc_offset FROM link_replace JOIN token_data ON old = token_group) "+
                                    "JOIN file_data ON loc_file = file_id;"
                            );
                        }

                        // And finally update token groups in "token_data"
                        s.execute(
                            "UPDATE OR IGNORE token_data SET token_group = ( "+
                                "SELECT new FROM link_replace WHERE token_group = old "+
                            ");"
                        );

                        s.execute("DROP TABLE link;");
                        s.execute("DROP TABLE link_replace;");
                        conn.commit();
                    }
                    if (svaceDebug) {
                        SvLog.console.println("  Time taken: " + (System.currentTimeMillis() - t) + "ms");
                    }
                }

                try (Statement s = conn.createStatement()) {
                    String query_old = "SELECT COUNT(*) FROM (SELECT DISTINCT loc_file, loc_line FROM token_data)";
                    String query_new = "SELECT SUM(lines) FROM (SELECT MAX(loc_line) AS lines FROM token_data GROUP BY loc_file)";
                    s.execute("INSERT INTO meta_data VALUES('sloc', (" + query_old + "));");
                    s.execute("INSERT INTO meta_data VALUES('sloc_l', (" + query_new + "));");
                    conn.commit();
                }

                if (inMemory) {
                    t = System.currentTimeMillis();
                    SvLog.debug.println("Writing DXR database to file " + db.getAbsolutePath());
                    try (Statement s = conn.createStatement()) {
                        // sqlite-jdbc's "backup to" command copies the whole in-memory database
                        // into the target file.
                        s.executeUpdate("backup to '" + db.getAbsolutePath() + "'");
                        conn.commit();
                    }
                    SvLog.debug.println("  Time taken: " + (System.currentTimeMillis() - t) + "ms");
                }
            } catch (SQLException e1) {
                try {
                    // A failing rollback is ignored; the caller only sees null.
                    conn.rollback();
                } catch (SQLException e2) {
                    // no-op
                }
                if (svaceDebug) {
                    SvLog.console.println("Exception creating DXR database: ");
                    SvLog.console.println(e1);
                }
                return null;
            } finally {
                try {
                    // The connection is closed on success and failure, so this importer cannot be
                    // used afterwards.
                    conn.close();
                } catch (SQLException e) {
                    if (svaceDebug) {
                        SvLog.console.println("Exception creating DXR database: ");
                        SvLog.console.println(e);
                    }
                }
            }
            return db;
        }
        return db;
    }

    /**
     * Inserts one file_data row (ID, path, hash) for each path the generator holds, sent as a
     * single batch.
     */
    private void storeFiles(DXRFileIDGenerator gen) throws SQLException {
        PreparedStatement s = conn.prepareStatement("INSERT INTO file_data VALUES(?,?,?);");
        TObjectIntIterator<String> iter = gen.iterator();
        while (iter.hasNext()) {
            iter.advance();
            s.setInt(1, iter.value());
            s.setString(2, iter.key());
            s.setString(3, gen.getFileHash(iter.key()));
            s.addBatch();
        }
        s.executeBatch();
    }

    private void storeQualificators() throws SQLException {
    }
}

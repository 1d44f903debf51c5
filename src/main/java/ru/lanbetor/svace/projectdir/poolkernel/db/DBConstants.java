/*
 * Defines the table-name suffixes and builds the whole database schema on an open Statement.
 * initTables first checks that the database round-trips a Unicode string. It then drops every
 * known table, recreates each table and three indexes, and seeds a "master" branch row and a
 * VERSION meta row. updateVersion later rewrites that VERSION row. makeAutoInc chooses the
 * primary-key syntax from the JDBC string. All table names are the caller's prefix followed by one
 * of these suffixes.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

/**
 * Класс кодификатор записей базы данных
 *
 */
public class DBConstants {
    /**
     * Used only by unicodeCheck for a scratch table that is created and dropped within the check.
     */
    public static final String TEST_TABLE_SUFFIX = "svace_test";
    public static final String META_TABLE_SUFFIX = "svace_meta_data";
    public static final String SERVER_TABLE_SUFFIX = "svace_servers";
    public static final String SNAPSHOT_LIST_TABLE_SUFFIX = "svace_runs";
    public static final String SNAPSHOT_DATA_TABLE_SUFFIX = "svace_run_results";
    public static final String BRANCH_TABLE_SUFFIX = "svace_branches";
    public static final String BRANCH_STATE_TABLE_SUFFIX = "svace_warning_states";
    public static final String SLICE_TABLE_SUFFIX = "svace_slices";
    public static final String COMMITS_TABLE_SUFFIX = "svace_warn_commits";
    public static final String TRACE_TABLE_SUFFIX = "svace_trace_data";
    public static final String WARN_TABLE_SUFFIX = "svace_warn_data";

    /**
     * Метод инициации создания общей структуры таблиц
     *
     * @param s нативное соединение
     * @param prefix Префикс имён таблиц
     * @param jdbcString jdbc строка подключения к БД
     *
     * @throws SQLException
     * @throws SvaceProjectException
     */
    public static void initTables(Statement s, String prefix, String jdbcString) throws SQLException, SvaceProjectException {
        // Runs before any drop, so a database that cannot store UTF-8 fails here with its existing
        // tables untouched.
        unicodeCheck(prefix + TEST_TABLE_SUFFIX, s);
        // Every table is dropped unconditionally, so calling initTables on a populated database
        // erases its data. drop swallows errors, so missing tables on a fresh database are fine.
        drop(s, prefix + SNAPSHOT_LIST_TABLE_SUFFIX);
        drop(s, prefix + SNAPSHOT_DATA_TABLE_SUFFIX);
        drop(s, prefix + SLICE_TABLE_SUFFIX);
        drop(s, prefix + BRANCH_TABLE_SUFFIX);
        drop(s, prefix + BRANCH_STATE_TABLE_SUFFIX);
        drop(s, prefix + COMMITS_TABLE_SUFFIX);
        drop(s, prefix + TRACE_TABLE_SUFFIX);
        drop(s, prefix + META_TABLE_SUFFIX);
        drop(s, prefix + SERVER_TABLE_SUFFIX);
        drop(s, prefix + WARN_TABLE_SUFFIX);

        // The UNIQUE name column allows a single VERSION row, which is the row updateVersion
        // rewrites.
        s.execute("CREATE TABLE " + prefix + META_TABLE_SUFFIX + " (" +
                "name VARCHAR(40) UNIQUE, " +
                "value TEXT" +
                ");");
        s.execute("CREATE TABLE " + prefix + SERVER_TABLE_SUFFIX + " (" +
                "name VARCHAR(40) UNIQUE, " +
                "host TEXT, " +
                "port INTEGER, " +
                "path TEXT, " +
                "branch TEXT" +
                ");");
        // теперь таблицы билдов (по сути снапшотов)
        s.execute("CREATE TABLE " + prefix + SNAPSHOT_LIST_TABLE_SUFFIX + " (" +
                "internal_build_id " + makeAutoInc(jdbcString) + "," +
                "unix_time TIMESTAMP," +
                "user TEXT," +
                "enabled_warnings TEXT," +
                "disabled_warnings TEXT," +
                "svace_version TEXT," +
                "build_name VARCHAR(40)," +
                "build_id VARCHAR(40)," +
                "parent_build VARCHAR(40)," +
                "source_data VARCHAR(40)" +
                ");");
        s.execute("CREATE TABLE " + prefix + SNAPSHOT_DATA_TABLE_SUFFIX + " (" +
                "internal_build_id BIGINT, " +
                "internal_warn_id BIGINT, " +
                "warning_triaged_status SMALLINT," +
                "traceset VARCHAR(40)" +
                ");");
        s.execute("CREATE TABLE " + prefix + BRANCH_TABLE_SUFFIX + " (" +
                "branch VARCHAR(201) UNIQUE," +
                "head VARCHAR(40)," +
                "head_build VARCHAR(40)" +
                ");");
        // Has no uniqueness constraint, so several rows per branch and warning are possible.
        // Lookups rely on the branches_idx index created below.
        s.execute("CREATE TABLE " + prefix + BRANCH_STATE_TABLE_SUFFIX + " (" +
                "branch VARCHAR(201)," +
                "warning_id VARCHAR(40)," +
                "actual_commit VARCHAR(40)," +
                "comment TEXT," +
                "status INTEGER," +
                "attributes LONGBLOB" +
                ")");
        s.execute("CREATE TABLE " + prefix + SLICE_TABLE_SUFFIX + " (" +
                "hash VARCHAR(40) UNIQUE," +
                "parent_hash TEXT," +
                "user TEXT," +
                "unix_time TIMESTAMP," +
                "new_commits_blob LONGBLOB, " +
                "slice_type INTEGER," +
                "is_complete TINYINT, " +
                "height BIGINT," +
                "synced_hash TEXT," +
                "treehash VARCHAR(40)," +
                "buildhash VARCHAR(40)" +
                ");");
        s.execute("CREATE TABLE " + prefix + COMMITS_TABLE_SUFFIX + " (" +
                "hash VARCHAR(40) UNIQUE," +
                "parent_hash TEXT," +
                "warning_hash TEXT," +
                "unix_time TIMESTAMP," +
                "type INTEGER," +
                "author TEXT," +
                "commit_data LONGBLOB," +
                "is_complete TINYINT" +
                ");");
        s.execute("CREATE TABLE " + prefix + TRACE_TABLE_SUFFIX + " (" +
                "id VARCHAR(40) UNIQUE," +
                "data LONGBLOB" +
                ");");
        s.execute("CREATE TABLE " + prefix + WARN_TABLE_SUFFIX + " (" +
                "internal_warn_id INTEGER," +
                "warning_id VARCHAR(40), " +
                "warn_file_hash VARCHAR(40)," +
                "warn_path TEXT," +
                "warn_file TEXT," +
                "warn_line INTEGER," +
                "warn_dxr_ovvr VARCHAR(40)," +
                "type TEXT," +
                "message TEXT," +
                "details TEXT," +
                "func_name TEXT" +
                ");");
        // Index names carry no table prefix, unlike the tables they index.
        s.execute("CREATE INDEX branches_idx ON " + prefix + BRANCH_STATE_TABLE_SUFFIX + "(branch, warning_id)");
        s.execute("CREATE INDEX build_idx ON " + prefix + SNAPSHOT_DATA_TABLE_SUFFIX + "(internal_build_id)");
        s.execute("CREATE INDEX warn_idx ON " + prefix + WARN_TABLE_SUFFIX + "(internal_warn_id, warning_id)");
        // Seeds the default branch with no head commit and no head build yet.
        s.execute("INSERT INTO " + prefix + BRANCH_TABLE_SUFFIX + " VALUES ( '" + "master" + "', NULL, NULL );");
        // Must match the default in the one-argument updateVersion, so a fresh schema and an
        // updated one record the same version.
        s.execute("INSERT INTO " + prefix + META_TABLE_SUFFIX +" VALUES ( 'VERSION', '" + "0.5.1" + "' );");
    }

    /**
     * Метод для обновления версии БД
     *
     * @param s нативное соединение
     * @param prefix Префикс имён таблиц
     *
     * @throws SQLException
     */
    public static void updateVersion(Statement s, String prefix) throws SQLException {
        // Delegates with the same version string that initTables writes.
        updateVersion(s, prefix, "0.5.1");
    }

    /**
     * Метод для обновления версии БД (с указанием версии)
     *
     * @param s нативное соединение
     * @param prefix Префикс имён таблиц
     * @param version Версия базы
     *
     * @throws SQLException
     */
    public static void updateVersion(Statement s, String prefix, String version) throws SQLException {
        // The version is bound as a parameter, while the prefix is concatenated into the SQL text.
        // If no VERSION row exists, the update matches nothing and raises no error.
        String command = "UPDATE " + prefix+ META_TABLE_SUFFIX + " SET value=? WHERE name='VERSION';";
        // The prepared statement comes from the Statement's connection and is closed by
        // try-with-resources. The caller's Statement stays open.
        try (PreparedStatement ps = s.getConnection().prepareStatement(command)) {
            ps.setString(1, version);
            ps.execute();
        }
    }

    /**
     * Формирование атрибута первичного ключа в БД
     *
     * @param jdbcString jdbc строка подключения к БД
     *
     * @return Атрибут первичного ключа для используемой БД
     */
    public static String makeAutoInc(String jdbcString) {
        // This is a plain substring test, so any URL containing "sqlite" gets SQLite's
        // AUTOINCREMENT form. Every other database gets the MySQL-style AUTO_INCREMENT with
        // BIGINT.
        if (jdbcString.contains("sqlite")) {
            return "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
        } else {
            return "BIGINT PRIMARY KEY AUTO_INCREMENT NOT NULL";
        }
    }

    /**
     * Метод для удаления таблицы
     *
     * @param s нативное соединение
     * @param table Имя таблицы
     */
    public static void drop(Statement s, String table) {
        // All SQLException failures are ignored, including real errors other than a missing table.
        // Callers cannot tell whether the drop happened.
        try {
            s.execute("DROP TABLE " + table + ";");
        } catch (SQLException ignored) {
        }
    }

    /**
     * Метод для проверки возможности записи/чтения utf-8 символов в БД
     *
     * @param table Имя проверочной таблицы
     * @param s нативное соединение
     *
     * @throws SQLException
     */
    public static void unicodeCheck(String table, Statement s) throws SQLException {
        String test = "\u221e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u044e\u043d\u0438\u043a\u043e\u0434\u0430 (\u261e\uff9f\u30ee\uff9f)\u261e";
        // Clears a scratch table left behind by an earlier failed check, which would otherwise
        // make CREATE TABLE fail.
        drop(s, table);
        s.execute("CREATE TABLE " + table + " (data TEXT" + ");");
        try (PreparedStatement ps = s.getConnection().prepareStatement("INSERT INTO " + table + " VALUES (?)")) {
            ps.setString(1, test);
            ps.execute();
        }
        ResultSet rs = null;
        try {
            boolean failed = false;
            rs = s.executeQuery("SELECT * FROM " + table);
            // An empty result set and a changed value both count as failure. Only the first row is
            // compared.
            if (rs.next()) {
                String result = rs.getString(1);
                if (!result.equals(test)) {
                    failed = true;
                }
            } else
                failed = true;
            if (failed)
                throw new SQLException("Your database is not configured to store UTF-8 data. Please reconfigure your database: it must create tables with UTF-8 support by default.");
        } finally {
            // The result set is closed even when the check throws.
            if (rs != null) {
                rs.close();
            }
        }
        // Reached only on success. After a failure the scratch table remains until the next call's
        // initial drop.
        drop(s, table);
    }
}

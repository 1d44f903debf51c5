/*
 * Stores warning slices, warning commits, trace blobs and analysis runs in prefixed SQL tables
 * over one JDBC connection, and answers branch, warning, snapshot and server-descriptor queries
 * from those tables. The constructor parses the encoded init string and opens the connection. In
 * cleanup mode it rebuilds the schema; otherwise it checks and upgrades the stored database
 * version. It then prepares the statements up front, and the methods reuse them by clearing and
 * refilling their parameters. Writes run between begin and commit or rollback, and branch and
 * descriptor changes also need lock. Branch-state updates are batched and mirrored in an in-memory
 * map until flush, commit or rollback. Per-snapshot reads first turn the snapshot hash into the
 * run's internal numeric build id.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.api.files.SvaceFileEntry;
import ru.lanbetor.svace.projectdir.exceptions.BranchException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.NoDataException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.ServerDescriptor;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBConnectionSettings;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBConstants;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.CommittedWarningUserStateUnpacker;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.TraceObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectSystemState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectUserStateUnpacker;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.WarningStateCache;
import ru.lanbetor.svace.projectdir.util.FileLockManager;
import ru.lanbetor.svace.projectdir.util.SvaceLock;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.version.SvaceVersion;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Raw database engine class. It stores project objects in SQL tables through JDBC
 * and has hard-coded logic for specific data types.
 */
public class RawDBEngine extends StoreEngine {
    /**
     * Single connection behind every prepared statement. Auto-commit is off during initialization
     * and inside begin/commit, and on otherwise, so statements run outside a transaction commit at
     * once.
     */
    private Connection conn = null;

    /**
     * Version that checkDBVersion accepts unchanged; the recognised older versions 0.5.0 and 0.4.2
     * are upgraded step by step until they reach this string.
     */
    public static final String DBVersion = "0.5.1";

    /**
     * Table-name prefix taken from the connection settings and fed to DbTables. It is also
     * concatenated directly onto the legacy table names that the 0.4.2 version checks query.
     */
    private String dbPrefix = "";
    private DbTables dbTables;

    /**
     * Must run before initPoolConnection and before any statement is prepared, because dbTables
     * supplies every table name used in the SQL strings. A null argument fails the instanceof test
     * and so gets the empty prefix.
     */
    private void applyExtraParams(AbstractSettings extraParams) {
        if (extraParams instanceof DBConnectionSettings) {
            dbPrefix = ((DBConnectionSettings) extraParams).TABLE_PREFIX.getVal();
        } else {
            dbPrefix = "";
        }
        dbTables = new DbTables(dbPrefix);
    }

    //insert statements that are recreated after a failure
    private PreparedStatement newSlice = null;
    /**
     * These insert statements are not final because closeAndCreateNew closes and replaces them
     * when clearing their parameters fails after a store; the fill methods always read the current
     * field value.
     */
    private PreparedStatement newCommit = null;
    private PreparedStatement createTraceElement = null;


    //prepared statements (NO ORM, WHAT A WONDER)
    private final PreparedStatement loadTraceStatement;
    /**
     * newRun asks for generated keys so that saveRun can read the internal build id the database
     * assigns. newWarnEntry and newBuildEntry are only filled as batches inside saveRun.
     */
    private final PreparedStatement newRun, newBuildEntry, newWarnEntry;
    private final PreparedStatement getLastWarningsCommit;

    private final PreparedStatement loadSliceStatement;
    //runs
    private final PreparedStatement loadRunFullStatement;
    /**
     * The meta and full run loaders are prepared from the same tables and differ only in the flag
     * passed to Run.prepareLoadStatement; get uses the full one and getSnapshotMetadata the meta
     * one.
     */
    private final PreparedStatement loadRunMetaStatement;
    /**
     * Resolves a run hash to its numeric internal build id, which every per-snapshot warning query
     * takes as its first parameter.
     */
    private final PreparedStatement loadRunIdStatement;


    private final PreparedStatement loadCommitStatement;

    //warning load statements
    private final PreparedStatement loadWarningsByBranchWithTrace,
            loadSingleWarningByBranchWithTrace, loadWarningsByBranchNoTrace,
            loadWarningByBranchWid,
            loadAllWarningsByBranchNoTrace, loadAllWarningsByBranchWithTrace;

    //snapshot statements
    private final PreparedStatement loadSnapshotFileStats, loadSnapshotCheckers;

    //branch statements
    private final PreparedStatement loadBranchHead, listBranches, saveSliceHead;

    private final PreparedStatement markSliceComplete, markCommitComplete;

    /**
     * Both are used through addBatch in updateBranchReference. Their batches run together in
     * flushReferences, creations before updates.
     */
    private final PreparedStatement updateBranchCacheEntry, createBranchCacheEntry;

    private final PreparedStatement initBranch;

    private final PreparedStatement cloneBranch;

    private final PreparedStatement deleteBranch, deleteBranchCache;

    private final PreparedStatement loadLastCommitCache;

    /**
     * Not final because storeDescriptor prepares a new one when clearing its parameters throws.
     */
    private PreparedStatement createServerDescriptor;
    private final PreparedStatement loadServerDescriptors;
    private final PreparedStatement deleteServerDescriptor;

    /**
     * Returns the largest internal warning id, not a row count. saveRun numbers new warning rows
     * from it. On an empty table MAX yields SQL NULL, which getInt reads as 0, so the first
     * warning gets id 1.
     */
    private final PreparedStatement countAllWarnings;

    /**
     * File lock on lockFile, taken by lock and released by unlock or by the end of a transaction;
     * lock releases any previously held one before taking a new one.
     */
    private SvaceLock lock = null;
    private final File lockFile;
    private String initData;

    /**
     * Set atomically by begin, so a second begin fails instead of nesting; commit and rollback
     * clear it.
     */
    private final AtomicBoolean inTransaction = new AtomicBoolean(false);
    /**
     * Up to four caller frames recorded by begin, quoted in the error when another begin is
     * attempted before the first transaction ends.
     */
    private volatile String transactionCreator = "";
    /**
     * Set by lock and cleared by unlock, commit and rollback. checkLock demands it before branch
     * and descriptor writes. It tracks the calls, not whether the file lock is still valid.
     */
    private boolean internalLockStatus = false;

    /**
     * Called from the finally block of checkDBVersion while auto-commit is off, so the version
     * read and any upgrade statements are committed whichever path the check takes.
     */
    private void makeSQLiteHappy() throws SQLException {
        conn.commit();
    }

    @Override
    public String toString() {
        // Returns the init string exactly as it was passed to initPoolConnection, including the
        // length-prefixed credential fields when present, not just the JDBC URL.
        return initData;
    }

    /**
     * This method initializes connection
     *
     * @param initData        JDBC string, optionally followed by user and password;
     *                        each field is encoded as its length, a colon and the value
     * @param doCreateNewPool unused
     */
    private void initPoolConnection(String initData, boolean doCreateNewPool) throws SvaceProjectException {
        // The field is set before the parameter is consumed below, so toString and sqliteAnalyze
        // see the full encoded string.
        this.initData = initData;
        String errorMessage = "Wrong init string generated: " + initData;
        String user = null;
        String pass = null;

        String jdbcString = null;
        try {
            // Each field is a decimal length, a colon, then that many characters. For
            // "16:jdbc:sqlite:a.db" the split with limit 2 yields "16" and "jdbc:sqlite:a.db". The
            // limit keeps the URL's own colons. The first 16 characters become jdbcString, and the
            // empty remainder means no credentials.
            String[] jdbcData = initData.split(":", 2);
            if (jdbcData.length != 2) {
                throw new InternalSvaceProjectException(errorMessage);
            }
            int jdbcStringLength = Integer.parseInt(jdbcData[0]);
            initData = jdbcData[1].substring(jdbcStringLength);
            jdbcString = jdbcData[1].substring(0, jdbcStringLength);
            // A non-empty remainder must carry both user and password. Example: remainder
            // "3:bob4:abcd" gives user "bob", then "4:abcd" gives password "abcd". A missing
            // colon, a non-numeric length or a length past the end raises an exception and ends in
            // the wrong-init-string error.
            if (!initData.isEmpty()) {
                String[] userData = initData.split(":", 2);
                if (userData.length != 2) {
                    throw new InternalSvaceProjectException(errorMessage);
                }
                int userLength = Integer.parseInt(userData[0]);
                initData = userData[1].substring(userLength);
                user = userData[1].substring(0, userLength);
                String[] passData = initData.split(":", 2);
                if (passData.length != 2) {
                    throw new InternalSvaceProjectException(errorMessage);
                }
                int passLength = Integer.parseInt(passData[0]);
                // Characters after the declared password length are ignored.
                pass = passData[1].substring(0, passLength);
            }
        } catch (SvaceProjectException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalSvaceProjectException(errorMessage);
        }
        try {
            // In cleanup mode a SQLite database file is deleted before connecting, so the table
            // creation below starts from an empty file. Non-SQLite URLs are not touched here.
            if (CommonStaticScope.isDBCleanupMode()) {
                final String sqlitePrefix = "jdbc:sqlite:";
                if (jdbcString.startsWith(sqlitePrefix)) {
                    String sqlitePath = jdbcString.substring(sqlitePrefix.length());
                    new File(sqlitePath).delete();
                }
            }
            // Both credentials are set together by the parser, so either both or neither are
            // present at this point.
            if ((user != null) && (pass != null)) {
                conn = DriverManager.getConnection(jdbcString, user, pass);
            } else {
                conn = DriverManager.getConnection(jdbcString);
            }
            // Auto-commit is off while the schema is created or the version is checked and
            // upgraded, so those changes are committed explicitly. It is switched back on before
            // the constructor prepares statements.
            conn.setAutoCommit(false);
            if (CommonStaticScope.isDBCleanupMode()) {
                try (Statement s = conn.createStatement()) {
                    DBConstants.initTables(s, dbPrefix, jdbcString);
                    // VACUUM failures are ignored, so a backend that rejects the command still
                    // gets its tables created.
                    try {
                        s.execute("VACUUM;");
                    } catch (SQLException ignored) {
                    }
                } catch (SQLException e) {
                    throw new SvaceSQLException(e);
                } finally {
                    // Commits whatever table creation did, even when it threw.
                    conn.commit();
                }
            } else {
                checkDBVersion(false, jdbcString);
            }
            conn.setAutoCommit(true);
        } catch (Throwable e) {
            if (conn != null) {
                try {
                    closeConn();
                } catch (SQLException ignored) {
                }
            }
            if (e instanceof SQLException) {
                throw new SvaceSQLException((SQLException) e);
            } else if (e instanceof SvaceProjectException) {
                throw (SvaceProjectException) e;
            } else {
                throw new InternalSvaceProjectException(e.getMessage(), e);
            }
        }

    }

    /**
     * Check if table metadata table exists and data is into it has correct form.
     * If it is, check its database version.
     *
     * @param underSync true if recursive call
     * @throws SvaceProjectException if database exists, but it's version is outdated in broken,
     */
    private void checkDBVersion(boolean underSync, String jdbcString) throws SvaceProjectException {
        // Reads the VERSION row from the meta table. 0.5.1 returns at once. 0.5.0 falls out of the
        // switch into the func_name upgrade, which sets 0.5.1. 0.4.2 is first relabelled 0.5.0 if
        // the newer tables exist, rebuilt if empty, or rejected. A missing row or an unknown
        // version raises a project exception, which at the top level triggers one retry under the
        // file lock.
        try {
            try (Statement s = conn.createStatement()) {
                try (ResultSet rs = s.executeQuery("SELECT VALUE FROM " + dbTables.META_TABLE + " WHERE name='VERSION'")) {
                    // No VERSION row: the project exception leads the outer handler to retry with
                    // the lock held, and a second failure propagates.
                    if (!rs.next()) {
                        throw new SvaceProjectException("Your svace project directory is broken (can't detect its version) [with underSync=" + underSync + "]", "Try cleaning up project history (using 'svace admin' or project directory properties interface in the plugin)");
                    }
                    String version = rs.getString(1);
                    String problem = "The svace directory database format version is outdated.";
                    switch (version) {
                        case "0.5.0":
                            break;
                        case "0.4.2":
                            // Example: a database labelled 0.4.2 that already has the warn_data
                            // table is relabelled 0.5.0, then leaves the switch and gets the
                            // func_name column and version 0.5.1 below.
                            if (does_0_5_0_format_but_old_version(s)) {
                                logger.logInfo("Found database in 0.5.0 format but with old version. Version will be updated.");
                                DBConstants.updateVersion(s, dbPrefix, "0.5.0");
                            } else if (emptyDataBase_0_4_2(s)) {
                                logger.logInfo("Drop empty 0.4.2 database");
                                dropAllTables(s);
                                // After dropping the tables this SQLException jumps to the catch
                                // below. There the run-list probe fails because the table is gone,
                                // and under the lock initTables builds a fresh schema.
                                throw new SQLException("Need to create new database");
                            } else {
                                throw new SvaceProjectException(problem, "Use special tool to migrate from 0.4.2 to 0.5.0.");
                            }
                            break;
                        case "0.5.1":
                            return;
                        default:
                            throw new SvaceProjectException(problem, "Try updating the project directory database (using 'svace admin' or project directory properties interface in the plugin).");
                    }

                    logger.logInfo("Database format upgrade: add information about function name for warnings.");
                    // Reached only for 0.5.0 and relabelled 0.4.2 databases. An SQL error here
                    // also lands in the catch below.
                    s.execute("ALTER TABLE " + dbTables.WARN_TABLE + " ADD COLUMN func_name TEXT");
                    //update version
                    DBConstants.updateVersion(s, dbPrefix, "0.5.1");
                } catch (SQLException e) {
                    try {
                        // Probe: if the run list table can be read, the database exists but lacks
                        // a usable meta table, so it is rejected as an unsupported old format. If
                        // the probe fails there is no database yet, and tables are created only
                        // when running under the lock.
                        s.execute("SELECT * FROM " + dbTables.RUN_LIST_TABLE);
                    } catch (SQLException e2) {
                        if (underSync) {
                            logger.logInfo("No database for svace project directory; initializing new one");
                            DBConstants.initTables(s, dbPrefix, jdbcString);
                            return;
                        } else {
                            throw new InternalSvaceProjectException("Exception-driven development. You must not see this error at all." + e2.getMessage());
                        }
                    }
                    //TODO (maybe): add check for supported minor version and throw another exception
                    throw new SvaceProjectException("The svace directory database format is old and unsupported (most likely from Svace 0.6.2)", "Try cleaning up project history (using 'svace admin' or " + "project directory properties interface in the plugin)");
                } finally {
                    makeSQLiteHappy();
                }
            }
        } catch (SvaceProjectException e) {
            // At the top level a project-level failure is retried once with underSync set, inside
            // lock and unlock. Table creation therefore happens only with the file lock held. lock
            // itself throws when the lock cannot be obtained.
            if (underSync) {
                throw e;
            } else {
                lock();
                try {
                    checkDBVersion(true, jdbcString);
                } finally {
                    unlock();
                }
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Probes for the 0.5.0 warn_data table by querying it. Any SQL error, not only a missing
     * table, reads as false.
     */
    private boolean does_0_5_0_format_but_old_version(Statement s) {
        try {
            s.execute("SELECT * FROM " + dbPrefix + "svace_warn_data");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns true only when each listed legacy table has zero rows. The first non-zero count
     * stops the scan, and a missing table throws out of the method.
     */
    private boolean emptyDataBase_0_4_2(Statement s) throws SQLException {
        for (String table : new String[]{"svace_runs", "svace_trace_data", "svace_servers", "svace_warn_commits", "svace_run_results", "svace_slices", "svace_warning_states"}) {
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + dbPrefix + table)) {
                rs.next();
                String count = rs.getString(1);
                if (!count.equals("0")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the table names first and drops them afterwards, because running the drops on the
     * same Statement would close the open result set. A failed listing is printed and leaves
     * nothing to drop.
     */
    private void dropAllTables(Statement s) throws SQLException {
        List<String> tables = CollectionUtils.createArrayList();
        try {
            try (ResultSet rs = s.executeQuery("SELECT name FROM " + dbPrefix + " sqlite_master WHERE type='table'")) {
                while (rs.next()) {
                    String table_name = rs.getString(1);
                    tables.add(table_name);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace(SvLog.error);
        }
        for (String table_name : tables) {
            DBConstants.drop(s, table_name);
        }
    }

    /**
     * Two placeholders: the trace hash and its bytes, filled by fillTraceStatement.
     */
    private PreparedStatement makeNewTraceStatement() throws SQLException {
        createTraceElement = closeAndCreateNew(createTraceElement, "INSERT INTO " + dbTables.TRACE_TABLE + " VALUES (?,?)");
        return createTraceElement;
    }

    private PreparedStatement makeNewWarnCommitStatement() throws SQLException {
        newCommit = closeAndCreateNew(newCommit, "INSERT INTO " + dbTables.COMMIT_TABLE + " VALUES (?,?,?,?,?,?,?,?)");//8
        return newCommit;
    }

    private PreparedStatement makeNewSliceStatement() throws SQLException {
        newSlice = closeAndCreateNew(newSlice, "INSERT INTO " + dbTables.SLICE_TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?)");//11
        return newSlice;
    }

    private PreparedStatement makeNewServerStatement() throws SQLException {
        createServerDescriptor = closeAndCreateNew(createServerDescriptor, "INSERT INTO " + dbTables.SERVER_TABLE + " VALUES(?,?,?,?,?)");//5
        return createServerDescriptor;
    }

    /**
     * Closes the old statement before preparing its replacement on the same connection. The
     * 1000-second query timeout applies only to statements made here, not to those prepared
     * directly in the constructor.
     */
    private PreparedStatement closeAndCreateNew(PreparedStatement stmt, String request) throws SQLException {
        if (stmt != null) {
            stmt.close();
        }
        PreparedStatement newStmnt = conn.prepareStatement(request);
        newStmnt.setQueryTimeout(1000);
        return newStmnt;
    }

    /**
     * New engine constructor
     *
     * @param initData        JDBC string, optionally followed by user and password;
     *                        each field is encoded as its length, a colon and the value
     * @param root            svace project directory root
     * @param doCreateNewPool unused
     * @param extraParams     connection settings; supplies the table prefix
     * @param dbPool          unused
     * @param logger          logger for informational messages
     */
    public RawDBEngine(String initData, File root, boolean doCreateNewPool, DBConnectionSettings extraParams, DBPool dbPool, ILogger logger) throws SvaceProjectException {
        // The order matters: lockFile must exist before initPoolConnection, because the version
        // check may call lock. The prefix must be applied first, because connection setup already
        // uses dbTables.
        super(logger);
        lockFile = new File(root, ".dblock");
        applyExtraParams(extraParams);
        initPoolConnection(initData, doCreateNewPool);

        try {
            // First creation of the three insert statements that store and resetSQLiteStmnt may
            // later rebuild.
            makeNewWarnCommitStatement();
            makeNewSliceStatement();
            makeNewTraceStatement();
            // The first column is bound to null in saveRun, so the database assigns the internal
            // build id returned through the generated keys.
            newRun = conn.prepareStatement("INSERT INTO " + dbTables.RUN_LIST_TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            newBuildEntry = conn.prepareStatement("INSERT INTO " + dbTables.RUN_DATA_TABLE + " VALUES (?,?,?,?)");
            newWarnEntry = conn.prepareStatement("INSERT INTO " + dbTables.WARN_TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?)");

            loadTraceStatement = conn.prepareStatement("SELECT data FROM " + dbTables.TRACE_TABLE + " WHERE id=?");

            // Reads the per-branch warning state table, which holds each warning's current commit
            // on a branch, rather than walking commit history.
            getLastWarningsCommit = conn.prepareStatement("SELECT actual_commit FROM " + dbTables.BRANCH_STATE_TABLE + " c WHERE c.branch=? AND c.warning_id=?");

            loadSliceStatement = Slice.prepareLoadStatement(conn, dbTables.SLICE_TABLE);
            loadCommitStatement = WarnCommit.prepareLoadStatement(conn, dbTables.COMMIT_TABLE);
            loadRunFullStatement = Run.prepareLoadStatement(conn, dbTables.RUN_LIST_TABLE, dbTables.RUN_DATA_TABLE, dbTables.WARN_TABLE, true);
            loadRunMetaStatement = Run.prepareLoadStatement(conn, dbTables.RUN_LIST_TABLE, dbTables.RUN_DATA_TABLE, dbTables.WARN_TABLE, false);
            loadRunIdStatement = Run.prepareLoadIdStatement(conn, dbTables.RUN_LIST_TABLE);
            // Counts, per warning path and file, the warnings of one build whose triaged status is
            // above the maximum inactive id; that threshold is inlined as a literal when the
            // statement is prepared.
            loadSnapshotFileStats = conn.prepareStatement("SELECT warn_path, warn_file, warn_file_hash, COUNT(*) FROM " + dbTables.WARN_TABLE
                    + " WHERE internal_warn_id IN(SELECT internal_warn_id FROM " + dbTables.RUN_DATA_TABLE
                    + " WHERE internal_build_id=? AND warning_triaged_status>" + TriagedStatus.getMaximumInactiveID() + ") GROUP BY warn_path, warn_file");
            // Same build and status filter as the file statistics, grouped by warning type;
            // listCheckers keeps only the type names.
            loadSnapshotCheckers = conn.prepareStatement("SELECT type, COUNT(*) FROM " + dbTables.WARN_TABLE
                    + " WHERE internal_warn_id IN (SELECT internal_warn_id FROM " + dbTables.RUN_DATA_TABLE
                    + " WHERE internal_build_id=? AND warning_triaged_status>" + TriagedStatus.getMaximumInactiveID()
                    + ") GROUP BY type");
            //This statement uses aliases in order to avoid messing up names; comments are added for semantic clarity
            loadWarningsByBranchWithTrace = makeLoadWarningStatement(conn, true, false, false);

            loadWarningsByBranchNoTrace = makeLoadWarningStatement(conn, false, false, false);

            loadAllWarningsByBranchNoTrace = makeLoadWarningStatement(conn, false, true, false);

            loadAllWarningsByBranchWithTrace = makeLoadWarningStatement(conn, true, true, false);

            // Non-SQLite databases use the generic builder. SQLite gets a hand-written query with
            // CROSS JOIN, which SQLite does not reorder, so the scan starts from the run data for
            // the build. Both forms take build id, branch and warning id in that order, and both
            // include inactive warnings.
            if (!initData.contains("jdbc:sqlite:")) {
                loadSingleWarningByBranchWithTrace = makeLoadWarningStatement(conn, true, true, true);
            } else {
                loadSingleWarningByBranchWithTrace = conn.prepareStatement("SELECT w.internal_warn_id, c.warning_id, "
                        + "w.type, w.message, "
                        + "c.comment, c.status, c.actual_commit AS actual_commit, "
                        + "w.warn_path, w.warn_file, w.warn_line, w.warn_file_hash, "
                        + "w.warn_dxr_ovvr, w.details, w.func_name, c.attributes, "
                        + "r.warning_triaged_status, r.traceset "
                        + ", t.data AS tracedata "

                        + "FROM " + dbTables.RUN_DATA_TABLE + " r CROSS JOIN " + dbTables.WARN_TABLE + " w ON r.internal_warn_id=w.internal_warn_id "

                        + "CROSS JOIN " + dbTables.BRANCH_STATE_TABLE + " c ON c.warning_id=w.warning_id "

                        + "JOIN " + dbTables.TRACE_TABLE + " t on t.id=r.traceset "

                        + "WHERE r.internal_build_id=? AND c.branch=? "
                        + " AND w.warning_id=?");
            }

            // No trace join, inactive warnings included, filtered to one warning id;
            // getWarningState reads its row through WarningObjectState.fromResultSet.
            loadWarningByBranchWid = makeLoadWarningStatement(conn, false, true, true);

            loadBranchHead = conn.prepareStatement("SELECT head, head_build FROM " + dbTables.BRANCH_TABLE + " WHERE branch=?");
            listBranches = conn.prepareStatement("SELECT branch, head FROM " + dbTables.BRANCH_TABLE);
            saveSliceHead = conn.prepareStatement("UPDATE " + dbTables.BRANCH_TABLE + " SET head=?, head_build=? WHERE branch=?");
            markSliceComplete = conn.prepareStatement("UPDATE " + dbTables.SLICE_TABLE + " SET is_complete=1 WHERE hash=?");
            markCommitComplete = conn.prepareStatement("UPDATE " + dbTables.COMMIT_TABLE + " SET is_complete=1 WHERE hash=?");
            // Parameter order is commit, comment, status, attributes, then the branch and warning
            // id that select the row, matching the else branch of updateBranchReference.
            updateBranchCacheEntry = conn.prepareStatement("UPDATE "
                    + dbTables.BRANCH_STATE_TABLE
                    + " SET actual_commit=?, comment=?, status=?, attributes=? WHERE branch=? AND warning_id=?");
            createBranchCacheEntry = conn.prepareStatement("INSERT INTO " + dbTables.BRANCH_STATE_TABLE + " VALUES(?,?,?,?,?,?)");
            initBranch = conn.prepareStatement("INSERT INTO " + dbTables.BRANCH_TABLE + " VALUES (?,?,?)");
            // Copies every state row of the source branch under the new name in one INSERT ...
            // SELECT; parameter 1 is the new branch and parameter 2 the source.
            cloneBranch = conn.prepareStatement("insert into " + dbTables.BRANCH_STATE_TABLE
                    + " (branch, warning_id, actual_commit, comment, status, attributes)"
                    + " select ?, warning_id,  actual_commit, comment, status, attributes from "
                    + dbTables.BRANCH_STATE_TABLE + " where branch=?");
            deleteBranch = conn.prepareStatement("DELETE FROM " + dbTables.BRANCH_TABLE + " WHERE branch=?");
            deleteBranchCache = conn.prepareStatement("DELETE FROM " + dbTables.BRANCH_STATE_TABLE + " WHERE branch=?");
            loadLastCommitCache = conn.prepareStatement("select warning_id, actual_commit FROM " + dbTables.BRANCH_STATE_TABLE + " c WHERE c.branch=?");
            createServerDescriptor = makeNewServerStatement();
            loadServerDescriptors = conn.prepareStatement("SELECT * FROM " + dbTables.SERVER_TABLE);
            deleteServerDescriptor = conn.prepareStatement("DELETE FROM " + dbTables.SERVER_TABLE + " WHERE name=?");
            countAllWarnings = conn.prepareStatement("SELECT MAX(internal_warn_id) AS MaxID FROM " + dbTables.WARN_TABLE);

        } catch (SQLException e) {
            // On failure the connection is closed and the constructor throws, so a partly prepared
            // engine never escapes.
            try {
                closeConn();
            } catch (SQLException ignored) {
            }
            e.printStackTrace();
            throw new SvaceSQLException(e);
        }
    }

    /**
     * This function generates search statement for warnings
     *
     * @param loadTrace    whether trace data should be attached to resultset
     * @param loadInactive whether inactive warnings should be loaded
     * @param singleWarn   whether the statement selects a single warning by its id
     * @return Properly prepared statement
     */
    private PreparedStatement makeLoadWarningStatement(Connection conn, boolean loadTrace, boolean loadInactive, boolean singleWarn) throws SQLException {
        // Each of the four variants selects the same 17 columns, from internal_warn_id to
        // traceset, with tracedata appended only when loadTrace is set. Parameters are the build
        // id, the branch and, when singleWarn is set, the warning id. Example: loadTrace false,
        // loadInactive true, singleWarn true gives "... WHERE r.internal_build_id=? AND c.branch=?
        // AND c.warning_id=?".
        StringBuilder SQL = new StringBuilder();
        SQL.append("SELECT w.internal_warn_id, c.warning_id, ");
        SQL.append("w.type, w.message, "); //warning description
        SQL.append("c.comment, c.status, c.actual_commit AS actual_commit,"); //evaluation status
        SQL.append("w.warn_path, w.warn_file, w.warn_line, w.warn_file_hash, "); //code data
        SQL.append("w.warn_dxr_ovvr, w.details, w.func_name, c.attributes,"); //final data
        SQL.append("r.warning_triaged_status, r.traceset "); //auxiliary and non-user data

        if (loadTrace) {
            SQL.append(", t.data AS tracedata");
        }

        SQL.append(" FROM ");
        SQL.append(dbTables.WARN_TABLE).append(" w JOIN ");

        // The branch state join matches on warning_id alone; restricting the rows to one build
        // happens through the run data join and the build id parameter.
        SQL.append(dbTables.BRANCH_STATE_TABLE).append(" c ON c.warning_id=w.warning_id ");

        SQL.append(" JOIN ");
        SQL.append(dbTables.RUN_DATA_TABLE).append(" r ON r.internal_warn_id=w.internal_warn_id ");

        if (loadTrace) {
            SQL.append(" JOIN ");
            SQL.append(dbTables.TRACE_TABLE);
            SQL.append(" t on t.id=r.traceset ");
        }

        SQL.append("WHERE r.internal_build_id=? AND c.branch=?");

        if (singleWarn) {
            SQL.append(" AND c.warning_id=?");
        }
        // Without inactive warnings only rows whose triaged status exceeds the maximum inactive id
        // are kept, the same cut the snapshot statistics use.
        if (!loadInactive) {
            SQL.append(" AND r.warning_triaged_status>").append(TriagedStatus.getMaximumInactiveID());
        }
        return conn.prepareStatement(SQL.toString());
    }

    /**
     * Adds object to database. Can throw exceptions; if rollback is supported, use it instead
     *
     * @param object to be added.
     */
    @Override
    public void store(SvaceObject object) throws SvaceProjectException {
        // Slices, commits and traces fill their shared insert statement and run it below. Runs are
        // written by saveRun directly and leave storeStmnt null. Any other type is an internal
        // error.
        try {
            PreparedStatement storeStmnt;
            switch (object.getType()) {
                case WARNINGS_SLICE:
                    storeStmnt = fillSliceStatement(newSlice, (Slice) object);
                    break;
                case WARNING_COMMIT:
                    storeStmnt = fillCommitStatement(newCommit, (WarnCommit) object);
                    break;
                case WARNING_TRACE:
                    storeStmnt = fillTraceStatement((TraceObject) object);
                    break;
                case ANALYSIS_RESULTS_V2:
                    storeStmnt = null;
                    saveRun((Run) object);
                    break;
                default: {
                    throw new InternalSvaceProjectException("Unsupported object type inserted into database: " + object.toString());
                }
            }
            // Duplicate or unique-key errors, such as storing an object whose hash is already
            // present, pass silently; other errors are printed and reported to the caller.
            try {
                if (storeStmnt != null) {
                    storeStmnt.executeUpdate();
                }
            } catch (SQLException e) {
                // Matching is done on the driver's message text, so whether a repeated object is
                // ignored depends on the wording each JDBC driver uses.
                String message = e.getMessage().toLowerCase();
                if (!message.contains("duplicate") && !message.contains("unique")) {
                    e.printStackTrace();
                    throw new SvaceSQLException(e);
                }
            }
            // If the parameters cannot be cleared, the statement for that type is closed and
            // prepared again so the next store has a usable one. The returned statement is not
            // needed here because the make methods update the fields.
            try {
                if (storeStmnt != null) {
                    storeStmnt.clearParameters();
                }
            } catch (SQLException e) {
                resetSQLiteStmnt(object.getType());
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Recreates the insert statement for the given object type after it could not be reset.
     *
     * @param type type of statement.
     * @throws SQLException thrown by creating prepared statement
     */
    private PreparedStatement resetSQLiteStmnt(SvaceObjectsType type) throws SQLException {
        switch (type) {
            case WARNINGS_SLICE:
                return makeNewSliceStatement();
            case WARNING_COMMIT:
                return makeNewWarnCommitStatement();
            case WARNING_TRACE:
                return makeNewTraceStatement();
            default:
                return null;
        }
    }

    /**
     * Adds snapshot object to database. Can throw exceptions; if rollback is supported, use it instead
     *
     * @param result run object to be added.
     */
    @Override
    public void saveRun(Run result) throws SvaceProjectException {
        // Inserts the run row and reads its generated internal build id, which is also stored in
        // result.internalID. For each triaged status it then adds one run-data row per warning,
        // plus a warnings row for each warning whose internal id is 0. Example: with a current
        // maximum of 120 and two new warnings, they get ids 121 and 122.
        try {
            // Both columns are written as a single "|".
            String enabled_warnings = "|", disabled_warnings = "|"; //+/-
            newRun.clearParameters();
            newRun.setString(1, null); // generated by the database
            newRun.setTimestamp(2, new Timestamp(result.metaData.unixTime.getTime()));
            newRun.setString(3, result.metaData.author);
            newRun.setString(4, enabled_warnings);
            newRun.setString(5, disabled_warnings);
            newRun.setString(6, SvaceVersion.getCurrent().toString());
            newRun.setString(7, result.name);
            newRun.setString(8, result.getHash().getAsciiHash());
            newRun.setString(9, result.previousRun == null ? null : result.previousRun.getAsciiHash());
            newRun.setString(10, result.sourceData == null ? null : result.sourceData.getAsciiHash());

            newRun.execute();
            try (ResultSet keys = newRun.getGeneratedKeys()) {
                keys.next();
                int internalBuildIDX = keys.getInt(1);
                result.internalID = internalBuildIDX;
                newBuildEntry.clearParameters();
                newWarnEntry.clearParameters();

                int maxWarnID;
                // Read once before the loop; each new warning takes the next number after this
                // value.
                try (ResultSet rs = countAllWarnings.executeQuery()) {
                    rs.next();
                    maxWarnID = rs.getInt(1);
                }
                // Statuses are visited in enum order; a status with no warning set in the run is
                // skipped.
                for (TriagedStatus status : TriagedStatus.values()) {
                    Set<WarningObjectSystemState> statusWids = result.get(status);
                    if (statusWids != null) {
                        for (WarningObjectSystemState wid : statusWids) {
                            int internalWarnID = wid.getInternalWarnID();
                            String message = wid.getWarningMessage();
                            String details = wid.getWarnDetails();
                            // An internal id of 0 marks a warning not yet in the warnings table.
                            // Known warnings keep their id and only get a run-data row for this
                            // build.
                            if (internalWarnID == 0) {
                                internalWarnID = ++maxWarnID;
                                newWarnEntry.setInt(1, internalWarnID);
                                newWarnEntry.setString(2, wid.wid);
                                newWarnEntry.setString(3, wid.getActualFileHash());

                                newWarnEntry.setString(4, wid.getLocation().Path);
                                newWarnEntry.setString(5, wid.getLocation().FileName);
                                newWarnEntry.setInt(6, wid.getLine());
                                newWarnEntry.setString(7, wid.dxrOverride);
                                newWarnEntry.setString(8, wid.warnType);

                                newWarnEntry.setString(9, message);
                                newWarnEntry.setString(10, details);
                                newWarnEntry.setString(11, wid.getWarnFuncName());
                                newWarnEntry.addBatch();
                            }
                            newBuildEntry.setInt(1, internalBuildIDX);
                            newBuildEntry.setInt(2, internalWarnID);
                            // The status is stored as its byte id, which the snapshot and warning
                            // queries compare against the maximum inactive id.
                            newBuildEntry.setByte(3, status.toID());
                            newBuildEntry.setString(4, wid.getTraceSet());
                            newBuildEntry.addBatch();
                        }
                    }
                }
                // The warnings batch runs first, so the run-data rows refer to warning ids that
                // already exist.
                newWarnEntry.executeBatch();
                newBuildEntry.executeBatch();
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public void close() throws SvaceSQLException {
        // Closes only an open connection, so calling close twice does nothing the second time.
        if (conn != null) {
            try {
                if (!conn.isClosed()) {
                    closeConn();
                }
            } catch (SQLException e) {
                throw new SvaceSQLException(e);
            }
        }
    }
    /**
     * Methods to prepare existing prepared statement
     */
    public PreparedStatement fillTraceStatement(TraceObject trace) throws SvaceProjectException {
        // Fills the shared trace insert statement and returns it without executing; store runs it
        // and treats a duplicate hash as already stored.
        try {
            createTraceElement.clearParameters();
            createTraceElement.setString(1, trace.getHash().getAsciiHash());
            createTraceElement.setBytes(2, trace.getData());
            return createTraceElement;
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * The parameter is the statement to fill and shadows the field of the same name. Columns 10
     * and 11 hold the source-data and build-data hashes. Closure is stored as 1 for COMPLETE and 0
     * otherwise, which markCompleteSlice later sets to 1.
     */
    private PreparedStatement fillSliceStatement(PreparedStatement newSlice, Slice slice) throws SQLException, SvaceProjectException {
        newSlice.clearParameters();
        newSlice.setString(1, slice.getHash().getAsciiHash()); //1 id
        newSlice.setString(2, Serialization.serializeDependenciesString(slice.getParents())); //2 parents
        newSlice.setString(3, slice.metaData.author); //3 author
        newSlice.setTimestamp(4, new Timestamp(slice.metaData.unixTime.getTime())); //4 timestamp
        newSlice.setBytes(5, slice.getBLOBDiff()); //5 data
        newSlice.setInt(6, slice.sliceType.ordinal()); //6 stype
        newSlice.setInt(7, slice.getClosureStatus() == SvaceObject.ClosureStatus.COMPLETE ? 1 : 0); //7 closed
        newSlice.setLong(8, slice.height); //8 height
        newSlice.setString(9, Serialization.serializeDependenciesString(slice.syncedTo)); //9 syncedTo
        newSlice.setString(10, slice.sourceData.getAsciiHash());
        newSlice.setString(11, slice.buildData.getAsciiHash());
        return newSlice;
    }

    /**
     * Eight columns in table order: hash, serialized parents, warning id, timestamp, commit type
     * ordinal, author, payload and completion flag, where 1 means COMPLETE.
     */
    private static PreparedStatement fillCommitStatement(PreparedStatement newCommit, WarnCommit commitObject) throws SQLException, InternalSvaceProjectException {
        newCommit.clearParameters();
        newCommit.setString(1, commitObject.getHash().getAsciiHash());
        newCommit.setString(2, Serialization.serializeDependenciesString(commitObject.getParents()));
        newCommit.setString(3, commitObject.getWarnID());
        newCommit.setTimestamp(4, new Timestamp(commitObject.metaData.unixTime.getTime()));
        newCommit.setInt(5, commitObject.getCommitType().ordinal());
        newCommit.setString(6, commitObject.metaData.author);
        newCommit.setBytes(7, commitObject.getData());
        newCommit.setInt(8, commitObject.getClosureStatus() == SvaceObject.ClosureStatus.COMPLETE ? 1 : 0);
        return newCommit;
    }

    @Override
    public SvaceObject get(SvaceHash hash) throws SvaceProjectException {
        try {
            switch (hash.getType()) {
                case WARNINGS_SLICE:
                    return Slice.loadSlice(loadSliceStatement, hash.getAsciiHash(), this);
                case WARNING_COMMIT:
                    return WarnCommit.loadCommit(loadCommitStatement, hash.getAsciiHash());
                case WARNING_TRACE:
                    loadTraceStatement.clearParameters();
                    loadTraceStatement.setString(1, hash.getAsciiHash());
                    try (ResultSet rs = loadTraceStatement.executeQuery()) {
                        if (rs.next()) {
                            return new TraceObject(rs.getBytes(1), hash);
                        } else {
                            return null;
                        }
                    }
                case ANALYSIS_RESULTS_V2:
                    return Run.loadRun(loadRunFullStatement, hash.getAsciiHash(), true);
                default:
                    throw new InternalSvaceProjectException("Getting unsupported object " + hash.getType() + " from database");
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Begins transaction, throws exception if already in transaction.
     *
     * @throws SvaceProjectException on SQL error or already started transaction.
     */
    @Override
    public void begin() throws SvaceProjectException {
        // compareAndSet lets exactly one caller start a transaction. For the log, frames from
        // index 2 up to but not including 6 are kept; a stack of 10 frames yields frames 2 to 5.
        if (inTransaction.compareAndSet(false, true)) {
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new SvaceSQLException(e);
            }
            StackTraceElement[] data;
            data = Thread.currentThread().getStackTrace();
            StringBuilder collector = new StringBuilder();
            //first two elements are extractor and begin
            for (int i = 2; i < Math.min(6, data.length); i++) {
                collector.append(data[i]);
                collector.append('\n');
            }
            transactionCreator = collector.toString();
        } else {
            throw new InternalSvaceProjectException("Transaction while in transaction; previous transaction started by [" + transactionCreator + "]");
        }
    }

    /**
     * Creations run before updates, so an update to an entry created in the same batch finds its
     * row. In both modes the batches and the pending-state map are cleared afterwards, so later
     * reads go back to the database.
     */
    private void flushReferences(boolean execute) throws SQLException {
        if (execute) {
            createBranchCacheEntry.executeBatch();
            updateBranchCacheEntry.executeBatch();
        }
        createBranchCacheEntry.clearBatch();
        updateBranchCacheEntry.clearBatch();
        uncommittedStatesCache.clear();
    }

    /**
     * Commits transaction, throws exception if not in transaction or cannot commit.
     *
     * @throws SvaceProjectException thrown by SQL
     */
    @Override
    public void commit() throws SvaceProjectException {
        // Batches are flushed before the transaction check, so outside a transaction they still
        // execute under auto-commit before the error is thrown. The file lock is released in
        // finally even when the commit fails.
        try {
            flushReferences(true);
            if (inTransaction.get()) {
                conn.commit();
                conn.setAutoCommit(true);
                inTransaction.set(false);
            } else {
                throw new InternalSvaceProjectException("Committing while not in transaction");
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        } finally {
            try {
                unlock();
            } catch (SvaceProjectException ignored) {
            }
        }
    }
    /**
     * Rolls back transaction if one is active.
     *
     * @throws SvaceSQLException thrown by SQL
     */
    @Override
    public void rollback() throws SvaceSQLException {
        // Without an active transaction this does nothing, not even unlock. Otherwise pending
        // batches and cached states are discarded unexecuted before the rollback.
        if (inTransaction.get()) {
            try {
                flushReferences(false);
                conn.rollback();
                conn.setAutoCommit(true);
                inTransaction.set(false);
            } catch (SQLException e) {
                throw new SvaceSQLException(e);
            } finally {
                try {
                    unlock();
                } catch (SvaceProjectException ignored) {
                }
            }
        }
    }


    /**
     * Ensures that lock has been locked
     */
    private void checkLock() throws InternalSvaceProjectException {
        // Guards branch and descriptor writes; the flag only shows that lock succeeded and unlock,
        // commit or rollback has not run since.
        if (!internalLockStatus) {
            throw new InternalSvaceProjectException("Tried to create slice without obtaining lock");
        }
    }

    /**
     * Locks database for write transaction
     *
     * @throws SvaceProjectException if lock failed or database is invalid
     */
    @Override
    public void lock() throws SvaceProjectException {
        // The flag is set before acquisition and cleared again on failure, so a failed lock leaves
        // checkLock rejecting writes. Any earlier lock is released before a new one is requested.
        internalLockStatus = true;
        if (lock != null) {
            lock.release();
        }
        lock = FileLockManager.INSTANCE.tryObtainLock(lockFile, false, true);
        if (lock == null || !lock.isValid()) {
            internalLockStatus = false;
            throw new SvaceProjectException("Failed to obtain DB lock", "Sometimes svace cannot into concurrency :(");
        }
    }

    /**
     * Clears the flag and releases the lock but keeps the reference, which the next lock call
     * releases again before acquiring.
     */
    private void unlock() throws SvaceProjectException {
        internalLockStatus = false;
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Loads slice using existing connection
     *
     * @param lastSliceID SHA1 of slice to be loaded
     * @return slice with prespecified ID
     */
    @Override
    public Slice loadSlice(String lastSliceID) throws SvaceProjectException {
        try {
            return Slice.loadSlice(loadSliceStatement, lastSliceID, this);
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Loads warning from specific build
     *
     * @param wid    Warning ID that should be used
     * @param branch Branch that should be selected
     * @param build  Snapshot hash that should be used
     * @return Warning object extracted from database
     * @throws SvaceProjectException on SQL failure
     */
    @Override
    public WarningRecord getWarning(String wid, String branch, String build) throws SvaceProjectException {
        // A null build means the branch head build; getLastBuild throws NoDataException when the
        // branch has none. The single-warning query with trace must return a row, otherwise an
        // internal error is raised.
        if (build == null) {
            build = getLastBuild(branch, false);
        }
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(build, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadSingleWarningByBranchWithTrace.clearParameters();
            loadSingleWarningByBranchWithTrace.setInt(1, internalBuildID);
            loadSingleWarningByBranchWithTrace.setString(2, branch);
            loadSingleWarningByBranchWithTrace.setString(3, wid);
            try (ResultSet warnSet = loadSingleWarningByBranchWithTrace.executeQuery()) {
                if (warnSet.next()) {
                    WarningObjectUserStateUnpacker u = new WarningObjectUserStateUnpacker(warnSet, true);
                    return u.restore();
                } else {
                    throw new InternalSvaceProjectException("Oops, failed to load warning " + wid);
                }
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public CommittedWarningRecord getCommittedWarning(String wid, String branch, String build, boolean fillExtraFileds) throws SvaceProjectException {
        // Same query and parameters as getWarning; only the unpacker differs, and fillExtraFileds
        // is passed on to it.
        if (build == null) {
            build = getLastBuild(branch, false);
        }
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(build, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadSingleWarningByBranchWithTrace.clearParameters();
            loadSingleWarningByBranchWithTrace.setInt(1, internalBuildID);
            loadSingleWarningByBranchWithTrace.setString(2, branch);
            loadSingleWarningByBranchWithTrace.setString(3, wid);
            try (ResultSet warnSet = loadSingleWarningByBranchWithTrace.executeQuery()) {
                if (warnSet.next()) {
                    CommittedWarningUserStateUnpacker u = new CommittedWarningUserStateUnpacker(warnSet, true, fillExtraFileds);
                    return u.restore();
                } else {
                    throw new InternalSvaceProjectException("Oops, failed to load warning " + wid);
                }
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Loads warning list from specific branch
     *
     * @param branch                  Branch that should be selected
     * @param snapshot                Snapshot hash that should be used
     * @param loadTraceData           flag that indicates whether load operation should provide trace information
     * @param includeInactiveWarnings whether inactive warnings are loaded too
     * @param fillExtraFileds         passed to the record unpacker
     * @return loaded warnings paired with the branch head slice
     * @throws SvaceProjectException on SQL failure
     */
    @Override
    public Pair<Set<CommittedWarningRecord>, String> getWarningRecords(String branch, SvaceHash snapshot, boolean loadTraceData, boolean includeInactiveWarnings, boolean fillExtraFileds) throws SvaceProjectException {
        // One of four prepared statements is chosen from the two flags. For example, trace on and
        // inactive off selects loadWarningsByBranchWithTrace. An unknown branch raises
        // BranchException and a branch without a head slice NoDataException. The returned set
        // keeps the query's row order.
        Set<CommittedWarningRecord> result = CollectionUtils.createLinkedHashSet();
        PreparedStatement loadStatement;
        if (loadTraceData) {
            if (includeInactiveWarnings) {
                loadStatement = loadAllWarningsByBranchWithTrace;
            } else {
                loadStatement = loadWarningsByBranchWithTrace;
            }
        } else {
            if (includeInactiveWarnings) {
                loadStatement = loadAllWarningsByBranchNoTrace;
            } else {
                loadStatement = loadWarningsByBranchNoTrace;
            }
        }
        int internalBuildID = getSnapshotMetadataInternalId(snapshot);
        String branchHead = getLastSlice(branch);
        if (branchHead == null) {
            throw new NoDataException(branch);
        }
        try {
            loadStatement.clearParameters();

            loadStatement.setInt(1, internalBuildID);
            loadStatement.setString(2, branch);
            try (ResultSet warnSet = loadStatement.executeQuery()) {
                // An empty result skips creating the unpacker and returns an empty set. Otherwise
                // one unpacker reads each row after next advances the cursor.
                if (warnSet.isBeforeFirst()) {
                    CommittedWarningUserStateUnpacker u = new CommittedWarningUserStateUnpacker(warnSet, loadTraceData, fillExtraFileds);
                    while (warnSet.next()) {
                        CommittedWarningRecord warn = u.restore();
                        result.add(warn);
                    }
                }
            }

        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
        return new Pair<>(result, branchHead);
    }

    /**
     * Retrieves last slice from branch,
     *
     * @param branch Branch that should be selected
     * @return hash of last slice or null if branch exists but has no data
     */
    @Override
    public String getLastSlice(String branch) throws SvaceProjectException {
        return getLastSliceBuild(branch).first();
    }

    /**
     * Retrieves last build from branch,
     *
     * @param branch           Branch that should be selected
     * @param allowEmptyBranch whether retrieving warnings from branch without warnings is valid
     * @return hash of last build or null if branch exists but has no data
     */
    @Override
    public String getLastBuild(String branch, boolean allowEmptyBranch) throws SvaceProjectException {
        String result = getLastSliceBuild(branch).second();
        if (result == null && !allowEmptyBranch) {
            throw new NoDataException(branch);
        }
        return result;
    }

    /**
     * isBeforeFirst tells whether the branch row exists. The pair holds the head slice and then
     * the head build, and either may be null for a branch without data.
     */
    public Pair<String, String> getLastSliceBuild(String branch) throws SvaceProjectException {
        try {
            loadBranchHead.clearParameters();
            loadBranchHead.setString(1, branch);
            try (ResultSet set = loadBranchHead.executeQuery()) {
                if (set.isBeforeFirst()) {
                    set.next();
                    return new Pair<>(set.getString(1), set.getString(2));
                } else {
                    throw new BranchException("Branch <" + branch + "> does not exist", "Please create it or use existing branches (i.e., 'master')");
                }
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }

    }

    /**
     * Reassigns branch reference to provided hash values
     *
     * @param branch     branch to be reassigned
     * @param newSlice   hash of new reference value
     * @param newBuild   hash of new head build
     * @throws SvaceProjectException on SQL failure
     */
    @Override
    public void setLastSlice(String branch, SvaceHash newSlice, SvaceHash newBuild) throws SvaceProjectException {
        setLastSlice(branch, newSlice.getAsciiHash(), newBuild.getAsciiHash());
    }

    /**
     * Requires the lock. Updating a branch name with no row changes nothing and raises no error.
     */
    private void setLastSlice(String branch, String newSlice, String newBuild) throws SvaceProjectException {
        checkLock();
        try {
            saveSliceHead.clearParameters();
            saveSliceHead.setString(1, newSlice);
            saveSliceHead.setString(2, newBuild);
            saveSliceHead.setString(3, branch);
            saveSliceHead.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public Iterable<WarnCommit> getWarningHistory(String branch, String dbWarnHash, String head, int limit) throws SvaceProjectException {
        LinkedList<WarnCommit> res = new LinkedList<>();
        while (limit != 0) {
            if (head == null) {
                head = getLastWarningCommit(branch, dbWarnHash);
            }
            SvaceHash headHash = SvaceHash.makeSvaceHash(head, SvaceObjectsType.WARNING_COMMIT);
            WarnCommit next = (WarnCommit) get(headHash);
            if (next == null) {
                throw new InternalSvaceProjectException("Fetching warning history failed: commit missed: " + headHash);
            } else {
                res.add(next);
                List<String> parents = next.getParents();
                if (parents.isEmpty()) {
                    limit = 0;
                } else {
                    head = next.getBestParent();
                    if (limit > 0) {
                        limit--;
                    }
                }
            }
        }
        return res;
    }

    private void closeConn() throws SQLException {
        conn.close();
    }

    /**
     * Returns last commit of warning in specified branch
     *
     * @param branch branch for source commit retrieving
     * @param warnID warning id to identify commit
     * @return hash of the last commit or null if there is none
     */
    @Override
    public String getLastWarningCommit(String branch, String warnID) throws SvaceProjectException {
        // Reads the branch state table; null means the warning has no state row on that branch.
        try {
            getLastWarningsCommit.clearParameters();
            getLastWarningsCommit.setString(1, branch);
            getLastWarningsCommit.setString(2, warnID);
            try (ResultSet rs = getLastWarningsCommit.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public boolean inTransaction() {
        return inTransaction.get();
    }

    /**
     * Mark specific slice as complete, i.e. slice data is added,
     * tree stores enough information about its parents
     *
     * @param svaceHash specific slice
     */
    @Override
    public void markCompleteSlice(SvaceHash svaceHash) throws SvaceProjectException {
        // Sets the completion flag by hash; an unknown hash updates no row and raises no error.
        try {
            markSliceComplete.clearParameters();
            markSliceComplete.setString(1, svaceHash.getAsciiHash());
            markSliceComplete.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Mark specific warning commit as complete, i.e. slice data is added,
     * tree stores enough information about its parents
     *
     * @param svaceHash specific commit
     */
    @Override
    public void markCompleteCommit(SvaceHash svaceHash) throws SvaceProjectException {
        try {
            markCommitComplete.clearParameters();
            markCommitComplete.setString(1, svaceHash.getAsciiHash());
            markCommitComplete.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Pending states keyed "branch:warningId", such as "master:W1". updateBranchReference fills
     * the map and flushReferences empties it, so getWarningState sees changes whose batches have
     * not run yet.
     */
    private final HashMap<String, WarningObjectState> uncommittedStatesCache = new HashMap<>();

    /**
     * Updates branch reference info for warning
     *
     * @param branch     branch name
     * @param oldState   previous state (should be null if that's new entry
     * @param newState   new state to be set
     * @throws SvaceProjectException on SQL failure
     */
    @Override
    public void updateBranchReference(String branch, WarningObjectState oldState, WarningObjectState newState) throws SvaceProjectException {
        // A null oldState adds an insert, otherwise an update keyed by oldState's warning id.
        // Parameters are not cleared first because each addBatch records the full set just bound.
        // The pending state is cached under newState's warning id.
        try {
            if (oldState == null) {
                createBranchCacheEntry.setString(1, branch);
                createBranchCacheEntry.setString(2, newState.user.wid);
                createBranchCacheEntry.setString(3, newState.user.getActualCommit());
                createBranchCacheEntry.setString(4, newState.user.userComment);
                createBranchCacheEntry.setInt(5, EvalWarningStatus.toInteger(newState.user.status));
                createBranchCacheEntry.setBytes(6, Serialization.writeMap(newState.user.attributes));
                createBranchCacheEntry.addBatch();
            } else {
                updateBranchCacheEntry.setString(1, newState.user.getActualCommit());
                updateBranchCacheEntry.setString(2, newState.user.userComment);
                updateBranchCacheEntry.setInt(3, EvalWarningStatus.toInteger(newState.user.status));
                updateBranchCacheEntry.setBytes(4, Serialization.writeMap(newState.user.attributes));
                updateBranchCacheEntry.setString(5, branch);
                updateBranchCacheEntry.setString(6, oldState.user.wid);
                updateBranchCacheEntry.addBatch();
            }

            String key = branch + ":" + newState.user.wid;
            uncommittedStatesCache.put(key, newState);
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Creates and fills commit cache
     *
     * @param branch specific branch for last commit information
     * @return data structure with commits for each warning
     */
    @Override
    public SortedMap<String, String> makeLastCommitCache(String branch) throws SvaceProjectException {
        // Maps warning id to its current commit for one branch; the TreeMap keeps the ids sorted,
        // and an unknown branch yields an empty map.
        try {
            loadLastCommitCache.clearParameters();
            loadLastCommitCache.setString(1, branch);
            try (ResultSet res = loadLastCommitCache.executeQuery()) {
                TreeMap<String, String> result = new TreeMap<>();
                while (res.next()) {
                    result.put(res.getString(1), res.getString(2));
                }
                return result;
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public WarningObjectState getWarningState(String branch, String warnID) throws SvaceProjectException {
        // Uses the branch head build and throws NoDataException when the branch has none.
        String branchHeadBuild = getLastBuild(branch, false);
        return getWarningState(branch, branchHeadBuild, warnID);
    }

    /**
     * A pending state for the branch and warning is returned first, whatever build is asked for.
     * Otherwise the state is read for that build, inactive warnings included, and null means no
     * row.
     */
    public WarningObjectState getWarningState(String branch, String build, String warnID)
            throws SvaceProjectException {
        String key = branch + ":" + warnID;
        WarningObjectState data = uncommittedStatesCache.get(key);
        if (data != null) {
            return data;
        }
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(build, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadWarningByBranchWid.clearParameters();
            loadWarningByBranchWid.setInt(1, internalBuildID);
            loadWarningByBranchWid.setString(2, branch);
            loadWarningByBranchWid.setString(3, warnID);
            try (ResultSet res = loadWarningByBranchWid.executeQuery()) {
                if (res.next()) {
                    return WarningObjectState.fromResultSet(res);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    public WarningStateCache getWarningStates(String branch) throws SvaceProjectException {
        // Allows an empty branch: with no head build it returns a cache that iterates nothing and
        // finds no state.
        String brachHeadBuild = getLastBuild(branch, true);
        if (brachHeadBuild != null) {
            return getWarningStates(branch, brachHeadBuild);
        } else {
            return new WarningStateCache() {
                @Override
                public Iterator<WarningObjectState> iterator() {
                    return Collections.<WarningObjectState>emptyList().iterator();
                }

                @Override
                public WarningObjectState getState(String warnID, boolean remove) {
                    return null;
                }
            };
        }
    }

    /**
     * @param branch branch for state retrieving
     * @param build  build whose warnings are loaded
     * @return Memory cache with warning states
     * @throws SvaceProjectException on SQL failure
     */
    @Override
    public WarningStateCache getWarningStates(String branch, String build) throws SvaceProjectException {
        // Loads every warning of the build on this branch, inactive included, into a map keyed by
        // warning id, where a later row overwrites an earlier one. getState with remove set
        // deletes the entry, so iterating afterwards yields only states nobody claimed.
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(build, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadAllWarningsByBranchNoTrace.clearParameters();
            loadAllWarningsByBranchNoTrace.setInt(1, internalBuildID);
            loadAllWarningsByBranchNoTrace.setString(2, branch);
            try (ResultSet res = loadAllWarningsByBranchNoTrace.executeQuery()) {
                final HashMap<String, WarningObjectState> states = new HashMap<>(5000);
                while (res.next()) {
                    WarningObjectState state = WarningObjectState.fromResultSet(res);
                    states.put(state.user.wid, state);
                }
                return new WarningStateCache() {
                    @Override
                    public WarningObjectState getState(String warnID, boolean remove) {
                        if (remove) {
                            return states.remove(warnID);
                        } else {
                            return states.get(warnID);
                        }
                    }

                    @Override
                    public Iterator<WarningObjectState> iterator() {
                        return states.values().iterator();
                    }
                };
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    /**
     * Groups by warning type and file name only, so files with the same name in different
     * directories share a group.
     */
    private static Multimap<NonNullPair<String, String>, WarningObjectState> splitByWarnTypeAndFileName(WarningStateCache warnings) {
        Multimap<NonNullPair<String, String>, WarningObjectState> res = Multimap.createInstance();
        for (WarningObjectState warnState : warnings) {
            res.put(NonNullPair.valueOf(warnState.system.warnType, warnState.system.getLocation().FileName), warnState);
        }
        return res;
    }

    @Override
    public WarningSetEngine makeWarningCandidateGenerator(String branch) throws SvaceProjectException {
        final WarningStateCache allWarnings = getWarningStates(branch);
        final Multimap<NonNullPair<String, String>, WarningObjectState> warningsByTypeAndFilename = splitByWarnTypeAndFileName(allWarnings);

        return new WarningSetEngine() {
            @Override
            public Iterator<WarningObjectState> makeWarningCandidates(Collection<String> warnClasses, String fileName) throws SvaceProjectException {
                // Returns the union of the states stored for each requested type in the given file
                // name; a state appears once even if reached through several types.
                Set<WarningObjectState> data = CollectionUtils.createHashSet();
                for (String type : warnClasses) {
                    Set<WarningObjectState> set = warningsByTypeAndFilename.getValueSet(NonNullPair.valueOf(type, fileName));
                    data.addAll(set);
                }
                return data.iterator();
            }
        };
    }

    /**
     * Clones some branch to another
     *
     * @param oldBranch existing branch to copy
     * @param newBranch name of the branch to create
     * @throws SvaceProjectException if a branch check fails or on SQL failure
     */
    @Override
    public void cloneBranch(String oldBranch, String newBranch) throws SvaceProjectException {
        // Requires the lock. The source head and head build are copied through createBranch, which
        // rejects an existing target name, and then every warning state row of the source is
        // duplicated for the new branch.
        checkLock();
        String oldHead;
        String oldHeadBuild;
        try {
            loadBranchHead.clearParameters();
            loadBranchHead.setString(1, oldBranch);
            try (ResultSet set = loadBranchHead.executeQuery()) {
                if (set.isBeforeFirst()) {
                    set.next();
                    oldHead = set.getString(1);
                    oldHeadBuild = set.getString(2);
                } else {
                    throw new BranchException("Branch " + oldBranch + " doesn't exist.", "Please specify the name of an existing branch.");
                }
            }
            createBranch(newBranch, oldHead, oldHeadBuild);
            cloneBranch.clearParameters();
            cloneBranch.setString(1, newBranch);
            cloneBranch.setString(2, oldBranch);
            cloneBranch.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public void flush() throws SvaceProjectException {
        // Runs and clears the pending branch-state batches without committing the transaction.
        try {
            flushReferences(true);
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public void deleteBranch(String currentBranch) throws SvaceProjectException {
        // Deletes the branch row, then its warning state rows; a branch that does not exist
        // deletes nothing and raises no error.
        try {
            deleteBranch.clearParameters();
            deleteBranch.setString(1, currentBranch);
            deleteBranch.execute();
            deleteBranchCache.clearParameters();
            deleteBranchCache.setString(1, currentBranch);
            deleteBranchCache.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }

    }

    @Override
    public void createBranch(String branchName, String head, String headBuild) throws SvaceProjectException {
        // Requires the lock. An existing row with the same name raises BranchException before the
        // insert.
        checkLock();
        try {
            loadBranchHead.clearParameters();
            loadBranchHead.setString(1, branchName);
            try (ResultSet set = loadBranchHead.executeQuery()) {
                if (set.isBeforeFirst()) {
                    throw new BranchException("Branch " + branchName + " already exists.", "Please use " + "a different branch name or delete the target branch first.");
                }
            }
            initBranch.clearParameters();
            initBranch.setString(1, branchName);
            initBranch.setString(2, head);
            initBranch.setString(3, headBuild);
            initBranch.execute();
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public Map<String, SvaceHash> listBranches() throws SvaceProjectException {
        // Sorted by branch name; a branch without a head maps to null instead of a slice hash.
        Map<String, SvaceHash> result = new TreeMap<>();
        try {
            listBranches.clearParameters();
            try (ResultSet set = listBranches.executeQuery()) {
                while (set.next()) {
                    String hash = set.getString(2);
                    result.put(set.getString(1), hash == null ? null : SvaceHash.makeSvaceHash(hash, SvaceObjectsType.WARNINGS_SLICE));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }


    }

    @Override
    public void storeDescriptor(ServerDescriptor desc) throws SvaceProjectException {
        // Names must have 1 to 40 characters, so a 41-character name is rejected before the lock
        // is checked.
        if (((desc.getName() == null) || (desc.getName().isEmpty())) || (desc.getName().length() > 40)) {
            throw new SvaceProjectException("Repository descriptor is invalid", "Please use non-empty name shorter then 40 symbols");
        }
        checkLock();
        try {
            // If clearing the parameters throws, a new insert statement is prepared and cleared
            // instead.
            try {
                createServerDescriptor.clearParameters();
            } catch (SQLException e) {
                makeNewServerStatement();
                createServerDescriptor.clearParameters();
            }
            createServerDescriptor.setString(1, desc.getName());
            createServerDescriptor.setString(2, desc.getHost());
            createServerDescriptor.setInt(3, desc.getPort());
            createServerDescriptor.setString(4, desc.getPath());
            createServerDescriptor.setString(5, desc.getBranch());
            // Any SQL error from the insert is reported as a duplicate name, whatever its cause.
            try {
                createServerDescriptor.execute();
            } catch (SQLException e) {
                throw new SvaceProjectException("Looks like server description with name [" + desc.getName() + "] already exists", "Please select another name, or use already" + " existing description. Or you may delete old description and create new one.");

            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public List<ServerDescriptor> listDescriptors() throws SvaceProjectException {
        try {
            loadServerDescriptors.clearParameters();
            try (ResultSet set = loadServerDescriptors.executeQuery()) {
                LinkedList<ServerDescriptor> result = new LinkedList<>();
                while (set.next()) {
                    // Columns are read by position as name, host, port, path and branch, the same
                    // order storeDescriptor writes them.
                    result.add(new ServerDescriptor(set.getString(1), set.getString(2), set.getInt(3), set.getString(4), set.getString(5)));
                }
                return result;
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }

    }

    @Override
    public boolean deleteServerDescriptor(String name) throws SvaceProjectException {
        try {
            deleteServerDescriptor.clearParameters();
            deleteServerDescriptor.setString(1, name);
            deleteServerDescriptor.execute();
            // True only when exactly one row was removed; an unknown name returns false.
            if (deleteServerDescriptor.getUpdateCount() == 1) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public Run getSnapshotMetadata(SvaceHash hash) throws SvaceProjectException {
        Run result = null;
        try {
            // Loads run metadata through the non-full loader; a missing run becomes an internal
            // error instead of null.
            result = Run.loadRun(loadRunMetaStatement, hash.getAsciiHash(), false);
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
        if (result == null) {
            throw new InternalSvaceProjectException("Failed to retrieve snapshot data from DB");
        }
        return result;
    }

    /**
     * Every per-snapshot read goes through this lookup before binding the build id parameter.
     */
    private int getSnapshotMetadataInternalId(SvaceHash hash) throws SvaceProjectException {
        try {
            return Run.loadInternalBuildId(loadRunIdStatement, hash.getAsciiHash());
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }

    @Override
    public SvaceDirectoryEntry listFiles(String snapshotID) throws SvaceProjectException {
        // One registerFile call per path and file group, carrying the file hash and the number of
        // active warnings. Exceptions other than SQL errors become internal errors holding only
        // their message.
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(snapshotID, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadSnapshotFileStats.clearParameters();
            loadSnapshotFileStats.setInt(1, internalBuildID);
            try (ResultSet set = loadSnapshotFileStats.executeQuery()) {
                SvaceDirectoryEntry resultRoot = SvaceFileEntry.mkRoot();
                while (set.next()) {
                    resultRoot.registerFile(set.getString(1), set.getString(2), set.getString(3), set.getInt(4));
                }
                return resultRoot;
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        } catch (Exception e) {
            throw new InternalSvaceProjectException(e.getMessage());
        }
    }

    /**
     * Collects the types that have active warnings in the snapshot; the per-type counts the query
     * returns are dropped.
     */
    public Set<String> listCheckers(String snapshotID) throws SvaceProjectException {
        int internalBuildID = getSnapshotMetadataInternalId(SvaceHash.makeSvaceHash(snapshotID, SvaceObjectsType.ANALYSIS_RESULTS_V2));
        try {
            loadSnapshotCheckers.clearParameters();
            loadSnapshotCheckers.setInt(1, internalBuildID);
            try (ResultSet set = loadSnapshotCheckers.executeQuery()) {
                HashSet<String> result = new HashSet<>();
                while (set.next()) {
                    result.add(set.getString(1));
                }
                return result;
            }
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        } catch (Exception e) {
            throw new InternalSvaceProjectException(e.getMessage());
        }
    }

    public void sqliteAnalyze() throws SvaceProjectException {
        // Only for SQLite connections, checked against the stored init string; other databases
        // return immediately.
        if (!initData.contains("jdbc:sqlite:")) {
            return;
        }
        try (Statement s = conn.createStatement()) {
            // analysis_limit=500 lets SQLite's ANALYZE examine about 500 rows per index instead of
            // all of them; the result set is closed at once, before ANALYZE updates the planner
            // statistics.
            s.executeQuery("PRAGMA analysis_limit=500").close();
            s.executeUpdate("ANALYZE");
        } catch (SQLException e) {
            throw new SvaceSQLException(e);
        }
    }
}

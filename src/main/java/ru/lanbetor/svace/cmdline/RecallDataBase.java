/*
 * Stores per-checker comparison results in an SQLite database, with one row per checker per build
 * in a table named after the project. State lives in static fields: the connection, the database
 * path, the project table name and the build row id, which dump fills in before anything else
 * runs. dump reads the build name, analysis id and project from environment variables, creates the
 * tables through createDB, registers the build, then passes each checker result to
 * insertCheckerResult. Each helper opens a fresh connection and closes it before returning, and
 * any database error ends the process.
 */
package ru.lanbetor.svace.cmdline;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorCheckerResult;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorResult;

public class RecallDataBase {

  /**
   * Stays null until openConnection first runs; after closeConnection it still holds the closed
   * connection, so the null checks below only tell whether createDB has run.
   */
  public static Connection c = null;
  public static String dbname;
  public static String project;
  /**
   * Row id from the builds table, set by dump and written into every result row.
   */
  public static int buildId;

  public static void openConnection() {
    c = null;
    try {
      Class.forName("org.sqlite.JDBC");
      c = DriverManager.getConnection("jdbc:sqlite:" + dbname);
    } catch ( Exception e ) {
      // Any failure here ends the whole process with exit status 1.
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
  }

  public static void closeConnection() {
    try{
      c.close();
    } catch ( Exception e ) {
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Creates the results table named by project, so project must be set first; CREATE TABLE IF NOT
   * EXISTS leaves existing tables and rows untouched.
   */
  public static void createDB(String dbname_) {
    dbname = dbname_;
    openConnection();
    try (Statement stmt = c.createStatement()) {
      String t = "(id INTEGER PRIMARY KEY, build_id INTEGER REFERENCES builds(id), "
          + "checker_id INTEGER REFERENCES checkers(id), recall INTEGER, "
          + "recall_op INTEGER, missing INTEGER, pes INTEGER, sem_pes INTEGER, opt INTEGER, "
          + "extra INTEGER);";
      String[] commands = new String[] {
              "CREATE TABLE IF NOT EXISTS " + project + " " + t,
              "CREATE TABLE IF NOT EXISTS checkers (id INTEGER PRIMARY KEY, "
                      + "name VARCHAR(100) UNIQUE, is_svace INTEGER);",
              "CREATE TABLE IF NOT EXISTS builds (id INTEGER PRIMARY KEY, "
                      + "name VARCHAR(1000), date VARCHAR(100), build_id INTEGER);"};
        for (String s : commands) {
            stmt.executeUpdate(s);
        }
    } catch ( Exception e ) {
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
    closeConnection();
  }

  /**
   * Returns 0 without touching the database before createDB has run. Because name is UNIQUE, a
   * repeated name makes the insert a no-op and the select then fetches the existing row's id.
   */
  public static int getOrInsertCheckerName(String name, boolean is_svace) {
    if (c == null)
      return 0;
    int id = -1;
    openConnection();
    try {
      int isSvace = (is_svace) ? 1 : 0;
      String sql = "INSERT OR IGNORE INTO checkers (name, is_svace) VALUES (?, ?);";
      try (PreparedStatement stmt = c.prepareStatement(sql)) {
        stmt.setString(1, name);
        stmt.setInt(2, isSvace);
        stmt.executeUpdate();
      }
      sql = "SELECT id FROM checkers WHERE name == ? AND is_svace == ?;";
      try (PreparedStatement stmt = c.prepareStatement(sql)) {
        stmt.setString(1, name);
        stmt.setInt(2, isSvace);
        ResultSet rs = stmt.executeQuery();
        id = rs.getInt("id");
        rs.close();
      }
    } catch ( Exception e ) {
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
    closeConnection();
    return id;
  }

  /**
   * Returns 0 before createDB has run; otherwise the row is looked up by all three values, so the
   * same name with another date yields another row id.
   */
  public static int getOrInsertBuildName(String name, int build_id, String date) {
    if (c == null)
      return 0;
    int id = -1;
    openConnection();
    try {
      String sql = "INSERT OR IGNORE INTO builds (name, build_id, date) VALUES (?, ?, ?);";
      try (PreparedStatement stmt = c.prepareStatement(sql)) {
        stmt.setString(1, name);
        stmt.setInt(2, build_id);
        stmt.setString(3, date);
        stmt.executeUpdate();
      }
      sql = "SELECT id FROM builds WHERE name == ? AND build_id == ? AND date == ?;";
      try (PreparedStatement stmt = c.prepareStatement(sql)) {
        stmt.setString(1, name);
        stmt.setInt(2, build_id);
        stmt.setString(3, date);
        ResultSet rs = stmt.executeQuery();
        id = rs.getInt("id");
        rs.close();
      }
    } catch ( Exception e ) {
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
    closeConnection();
    return id;
  }

  public static void insertCheckerResult(AdvancedSvresComparatorCheckerResult chRes) {
    if (c == null)
      return;
    String checker = chRes.checker;
    // Checkers from these results are always recorded with is_svace set to 0.
    int checker_id = getOrInsertCheckerName(checker, false);
    int missingNum = chRes.missingTotal;
    int bothNumPessimistic = chRes.pessimisticData.bothTotal;
    int bothNumMiddle = chRes.middleData.bothTotal;
    int bothNumOptimistic = chRes.optimisticData.bothTotal;
    int extraNum = chRes.extraTotal;
    int recall_op = 0;
    int recall = 0;
    // total counts warnings matched in any mode plus missing ones; extra warnings are stored but
    // take no part in either recall.
    int total = bothNumPessimistic + bothNumMiddle + bothNumOptimistic + missingNum;
    int intersect = bothNumPessimistic + bothNumMiddle + bothNumOptimistic;
    // Skipping on zero avoids division by zero and leaves both recalls at 0. Example: pes 3,
    // sem_pes 2, opt 1 and missing 4 give total 10, recall_op 6*100/10 = 60 and recall 5*100/10 =
    // 50; integer division truncates toward zero.
    if (total != 0) {
      recall_op = intersect * 100 / total;
      recall = (bothNumPessimistic + bothNumMiddle) * 100 / total;
    }
    openConnection();
    String sql = "INSERT OR IGNORE INTO " + project
            + " (build_id, checker_id, recall, recall_op, missing, pes, sem_pes, opt, extra) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try (PreparedStatement stmt = c.prepareStatement(sql)) {
      stmt.setInt(1, buildId);
      stmt.setInt(2, checker_id);
      stmt.setInt(3, recall);
      stmt.setInt(4, recall_op);
      stmt.setInt(5, missingNum);
      stmt.setInt(6, bothNumPessimistic);
      stmt.setInt(7, bothNumMiddle);
      stmt.setInt(8, bothNumOptimistic);
      stmt.setInt(9, extraNum);
      stmt.executeUpdate();
    } catch (SQLException e) {
      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
      e.printStackTrace();
      System.exit(1);
    }
    closeConnection();
  }

  public static String getBuildDate() {
    // Time on a 24-hour clock followed by day/month/year, in the default time zone.
    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Returns -1 when ANALYZE_ID or PROJECT is unset and 0 after all results are written; a missing
   * BUILD_NAME becomes an empty name.
   */
  public static int dump(AdvancedSvresComparatorResult result, String dbName) {
    String buildName = System.getenv("BUILD_NAME");
    buildName = (buildName == null) ? "" : buildName;
    String buildDate = getBuildDate();
    String buildIdS = System.getenv("ANALYZE_ID");
    if (buildIdS == null) {
      System.err.println("Fail");
      System.err.println("ANALYZE_ID environment variable doesn't set appropriately");
      return -1;
    }
    // A non-numeric ANALYZE_ID throws NumberFormatException here.
    int buildIdSvace = Integer.parseInt(buildIdS);
    String proj = System.getenv("PROJECT");
    if (proj == null) {
      System.err.println("Fail");
      System.err.println("PROJECT environment variable doesn't set appropriately");
      return -1;
    }
    // The project name becomes an unquoted table name in SQL, where a hyphen would be read as a
    // minus sign.
    proj = proj.replaceAll("-", "_");
    project = proj;
    // Must run before the calls below, since it sets c and those calls return early while c is
    // null.
    createDB(dbName);
    buildId = getOrInsertBuildName(buildName, buildIdSvace, buildDate);
    for (AdvancedSvresComparatorCheckerResult chRes : result) {
      insertCheckerResult(chRes);
    }
    return 0;
  }
}

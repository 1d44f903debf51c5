/*
 * Reads warnings from an SQLite results database into WarningRecord sets, and merges Java warnings
 * of two result sets into a temporary database. readWarnings loads the driver and opens a
 * connection, readDb runs the main join, and readWarning turns each row into a record. To do so,
 * readWarning queries the tracepoints of that warning, grouped by role when the language is C# and
 * a roles table exists, otherwise as one flat list. Tracepoints whose message carries a function
 * name, details or warning message override those fields instead of becoming locations. The load
 * methods wrap the result with a fixed project name, language and tool, and merge writes the
 * combined set through JavacDataBase.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.ExternalWarningClass;
import ru.lanbetor.svace.warning.GenericWarningClass;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningClass;
import ru.lanbetor.svace.warning.WarningRecord;
import ru.lanbetor.svace.warning.WarningTags;

public class SqliteFormat {

  /**
   * Passed to setQueryTimeout, so it is in seconds.
   */
  private static final int timeout = 30;
  /**
   * Column order is relied on by index: 1 type name, 2 message, 3 path, 4 line, 5 warning id, 6
   * template value. Warnings lacking any joined row are dropped by the equality joins.
   */
  private static final String SELECT_CODE =
          "SELECT wt.name, m.message, f.path, sl.line, w.id, mt.value "
                  + "FROM warning_types wt, messages m, msg_template_ids mt, files f, source_locations sl, warnings w "
                  + "WHERE wt.id = w.warning_type and m.id = w.message and sl.id = w.location and f.id = sl.file and w.message_template_id = mt.id";
  /**
   * Prefixes of special tracepoint messages that set fields of the warning rather than adding a
   * trace location.
   */
  private static final String FUNCNAMCE_TRACEPOINT = "Current function name";
  private static final String DETAILS_TRACEPOINT = "Details";
  private static final String WARN_MSG = "Warning message";
  private final Language language;
  private final DetectionTool detectionTool;
  private final Connection conn;
  /**
   * One set per SqliteFormat instance, and readWarnings makes a fresh instance per call. Insertion
   * order is kept, and records equal to one already added are collapsed.
   */
  private final Set<WarningRecord> warnSet = CollectionUtils.createLinkedHashSet();

  /** read warnings from SQLite database, return null if SQLite module not found */
  public static Set<WarningRecord> readWarnings(String file,
          Language language, DetectionTool detectionTool) throws SQLException {
    // If the driver class cannot be loaded, null is returned instead of an empty set, and callers
    // must check for it.
    String sDriverName = "org.sqlite.JDBC";
    try {    //Если драйвера не установлены
      Class.forName(sDriverName);
    } catch (ClassNotFoundException noSql) {
      return null;
    }
    Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
    try {
      return new SqliteFormat(conn, language, detectionTool).readDb();
    } finally {
      try {
        // Closed even when reading throws; a failure to close is only logged, so the original
        // exception or result wins.
        conn.close();
      } catch (Exception ignore) {
        ignore.printStackTrace(SvLog.error);
      }
    }
  }

  private SqliteFormat(Connection conn, Language language, DetectionTool detectionTool) {
    this.conn = conn;
    this.language = language;
    this.detectionTool = detectionTool;
  }

  private Set<WarningRecord> readDb() throws SQLException {
    Statement stmt = conn.createStatement();
    try {
      stmt.setQueryTimeout(timeout);
      ResultSet rs = stmt.executeQuery(SELECT_CODE);
      try {
        // Rows for which readWarning yields empty are skipped without stopping the loop.
        while (rs.next()) {
          Optional<WarningRecord> res = readWarning(rs);
          if (res.isPresent()) {
            warnSet.add(res.get());
          }
        }
      } finally {
        try {
          rs.close();
        } catch (Exception ignore) {
          ignore.printStackTrace(SvLog.error);
        }
      }
    } finally {
      try {
        stmt.close();
      } catch (Exception ignore) {
        ignore.printStackTrace(SvLog.error);
      }
    }
    return warnSet;
  }

  private Optional<WarningRecord> readWarning(ResultSet rs) throws SQLException {

    // описание java-класса предупреждения
    WarningClass warnClass = readWarnClass(rs);
    // May be replaced later by a "Warning message" tracepoint.
    String warnMessage = rs.getString(2);
    String srcFile = rs.getString(3);
    int srcLine = rs.getInt(4);
    String msgTemplateId = readMTI(rs);

    SourceLocation srcLoc =
            AbstractSourceLocation.createFor(srcFile, srcLine, false);
    // единственная основная локация с ролью detected
    RoleLocationPair primPair = RoleLocationPair.create("detected", srcLoc);
    // список нормальных локаций + primary в нулевой позиции
    List<RoleLocationPair> locs = CollectionUtils.createArrayList();
    // The primary pair must stay at index 0; trace pairs are appended after it.
    locs.add(primPair);

    // трейс и поле details из tracepoints
    int warnId = rs.getInt(5);
    // Role grouping is used only for C# databases that actually have a roles table.
    if (supportsRoles()) {
      String selectTrace = "SELECT m.message, f.path, sl.line, sl.column, rn.name, r.id "
              + "FROM messages m, files f, source_locations sl, roles r, role_names rn, tracepoints t "
              + "WHERE r.warning = " + warnId + " and t.role = r.id and rn.id = r.role "
              + "and m.id = t.message and f.id = sl.file and sl.id = t.location";
      // Keyed by role id, so roles are appended to locs in ascending id order, not in query order.
      TreeMap<Integer, RoleTraceInfo> roles = new TreeMap<>();

      try (Statement stmtTrace = conn.createStatement()) {
        String funcName = "--";
        String moduleName = "-";
        String details = "--";
        stmtTrace.setQueryTimeout(timeout);
        // бежим по локациям трейс-пойнтов
        try (ResultSet rst = stmtTrace.executeQuery(selectTrace)) {
          while (rst.next()) {
            String traceMessage = rst.getString(1);
            // matches() needs the whole message to fit the pattern, and [^$]+ rejects any '$'.
            // "Current function name foo" sets funcName to foo. "Current function name a$b" does
            // not match and falls through to the later checks, possibly ending up as a trace
            // location.
            if (traceMessage.contains(FUNCNAMCE_TRACEPOINT)) {
              Pattern p = Pattern.compile("Current function name ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String fname = m.group(1);
                // "UnknownFunction" keeps the default "--", yet the tracepoint is still consumed
                // by the continue.
                if (!fname.equals("UnknownFunction")) {
                  funcName = fname;
                }
                continue;
              }
            }
            if (traceMessage.contains(DETAILS_TRACEPOINT)) {
              Pattern p = Pattern.compile("Details ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String f = m.group(1);
                details = f;
                continue;
              }
            }
            if (traceMessage.contains(WARN_MSG)) {
              Pattern p = Pattern.compile("Warning message ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String f = m.group(1);
                warnMessage = f;
                continue;
              }
            }

            String tracePath = rst.getString(2);
            int traceLine = rst.getInt(3);
            int traceCol = rst.getInt(4);
            SourceLocation traceLoc =
                    AbstractSourceLocation.createFor(tracePath, traceLine, traceCol, false);
            Integer traceRoleId = rst.getInt(6);
            List<LocInfo> locInfos = new ArrayList<>();

            // A role's locations grow by rebuilding its RoleTraceInfo with the old locations plus
            // the new one. The role name comes from the current row.
            if (roles.containsKey(traceRoleId)) {
              RoleTraceInfo oldRole = roles.get(traceRoleId);
              roles.remove(traceRoleId);
              locInfos.addAll(oldRole.getLocations());
            }
            locInfos.add(SvResUtils.createLocInfo(traceLoc, traceMessage));
            roles.put(traceRoleId, new RoleTraceInfo(rst.getString(5), locInfos));

          }
        } catch (Exception ignore) {
          ignore.printStackTrace(SvLog.error);
        }
        for (RoleTraceInfo roleTraceInfo : roles.values()) {
          RoleLocationPair tracePair = SvResUtils.createRoleLocationPair(roleTraceInfo);
          locs.add(tracePair);
        }

        // перепаковка данных в структуру warning-а
        String tool = (detectionTool == null) ? "" : detectionTool.name();
        // This branch runs only for CSHARP, so the name is used as is; the flat branch maps NONE
        // to "".
        String lang = language.name();
        WarningRecord warn = WarningRecord.create(warnClass,
                WarningTags.EMPTY,
                funcName,
                moduleName,
                warnMessage, msgTemplateId, tool, lang, details,
                EvalWarningStatus.Default, locs);

        return Optional.of(warn);
      } catch (Exception ignore) {
        // Reaching here skips the return below, so the method returns empty and readDb drops this
        // warning.
        ignore.printStackTrace(SvLog.error);
      }

    } else {
      String selectTraceQuery = createSqlQueryWithoutRoles(warnId);

      try (Statement stmtTrace = conn.createStatement()) {
        String funcName = "--";
        String moduleName = "-";
        String details = "--";
        stmtTrace.setQueryTimeout(timeout);
        // бежим по локациям трейс-пойнтов
        try (ResultSet rst = stmtTrace.executeQuery(selectTraceQuery)) {
          // All tracepoints go into one role named "tracepoints", in result set order.
          List<LocInfo> locInfos = new ArrayList<>();
          while (rst.next()) {
            String traceMessage = rst.getString(1);
            if (traceMessage.contains(FUNCNAMCE_TRACEPOINT)) {
              Pattern p = Pattern.compile("Current function name ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String fname = m.group(1);
                if (!fname.equals("UnknownFunction")) {
                  funcName = fname;
                }
                continue;
              }
            }
            if (traceMessage.contains(DETAILS_TRACEPOINT)) {
              Pattern p = Pattern.compile("Details ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String f = m.group(1);
                details = f;
                continue;
              }
            }
            if (traceMessage.contains(WARN_MSG)) {
              Pattern p = Pattern.compile("Warning message ([^$]+)");
              Matcher m = p.matcher(traceMessage);
              if (m.matches()) {
                String f = m.group(1);
                warnMessage = f;
                continue;
              }
            }
            String tracePath = rst.getString(2);
            int traceLine = rst.getInt(3);
            SourceLocation traceLoc;
            // Column 4 exists only for C#, because createSqlQueryWithoutRoles adds sl.column only
            // for that language.
            if (language.equals(Language.CSHARP)) {
              int traceCol = rst.getInt(4);
              traceLoc = AbstractSourceLocation.createFor(tracePath, traceLine, traceCol, false);
            } else {
              traceLoc = AbstractSourceLocation.createFor(tracePath, traceLine, false);
            }
            locInfos.add(SvResUtils.createLocInfo(traceLoc, traceMessage));
          }
          // Built even when no tracepoint row was read, but not when the loop threw, since the
          // catch skips it.
          RoleLocationPair tracePair = SvResUtils.createRoleLocationPair(new RoleTraceInfo("tracepoints",
                  locInfos));
          locs.add(tracePair);
        } catch (Exception ignore) {
          ignore.printStackTrace(SvLog.error);
        }
        // перепаковка данных в структуру warning-а
        String tool = (detectionTool == null) ? "" : detectionTool.name();
        String lang = (language.equals(Language.NONE)) ? "" : language.name();
        WarningRecord warn = WarningRecord.create(warnClass,
                WarningTags.EMPTY,
                funcName,
                moduleName,
                warnMessage, msgTemplateId,
                tool, lang, details,
                EvalWarningStatus.Default, locs);
        return Optional.of(warn);
      } catch (Exception ignore) {
        ignore.printStackTrace(SvLog.error);
      }
    }
    return Optional.empty();
  }

  /**
   * Column 1 is the type name; C# names become external classes, every other language uses generic
   * ones.
   */
  private WarningClass readWarnClass(ResultSet rs) throws SQLException {
    String warnClassName = rs.getString(1);
    WarningClass warnClass;
    if (language.equals(Language.CSHARP)) {
      warnClass = ExternalWarningClass.fromString(warnClassName);
    } else {
      warnClass = GenericWarningClass.fromString(warnClassName);
    }
    return warnClass;
  }

  /**
   * Only C# reads column 6, the template value; other languages get an empty id.
   */
  private String readMTI(ResultSet rs) throws SQLException {
    String msgTemplateId = "";
    if (language.equals(Language.CSHARP)) {
      msgTemplateId = rs.getString(6);
    }
    return msgTemplateId;
  }

  /**
   * Non-C# languages return false without touching metadata. For C#, the result is whether
   * metadata lists a table named "roles".
   */
  private boolean supportsRoles() throws SQLException {
    if (language.equals(Language.CSHARP)) {
      DatabaseMetaData metadata = conn.getMetaData();
      try (ResultSet tables = metadata.getTables(null, null,
              "roles", new String[]{"TABLE"})) {
        return tables.next();
      }
    }
    return false;
  }

  /**
   * For warnId 7 and C#, the query is "SELECT m.message, f.path, sl.line, sl.column FROM ... WHERE
   * t.warning = 7 ...". For other languages the column part is left out.
   */
  private String createSqlQueryWithoutRoles(int warnId) {
    String columnPart = (language.equals(Language.CSHARP)) ? ", sl.column" : "";
    return "SELECT m.message, f.path, sl.line" + columnPart + " FROM "
            + "messages m, files f, source_locations sl, tracepoints t "
            + "WHERE t.warning = " + warnId + " and m.id = t.message and f.id = sl.file and sl.id = t.location";
  }

  /** read the SQLite database */
  public static ProjectAnalysisResults load(String file, String prjName)
          throws SQLException {
    // Language.NONE with no tool, so records get empty tool and language strings. A null from
    // readWarnings is passed straight through as the warning set.
    return new ProjectAnalysisResults(prjName,
            new File(""), readWarnings(file, Language.NONE, null), null );
  }

  public static ProjectAnalysisResults load(File file) throws SQLException {
    // Reads as C# produced by the Roslyn tool, under the fixed project name "csharp".
    return new ProjectAnalysisResults("csharp",
            new File(""),
            readWarnings(file.getPath(), Language.CSHARP, DetectionTool.Roslyn), null );
  }

  /** TJDB file is SQLite database with the format used for CPP warnings */
  public static ProjectAnalysisResults loadTJDB(File file) throws SQLException {
    // Read with CXX settings: generic warning classes, no template id, and a flat tracepoint list
    // without columns.
    return new ProjectAnalysisResults("tjavac",
            new File(""), 
            readWarnings(file.getPath(), Language.CXX, null), null);
  }

  /**
   * If base has warnings in A.java and B.java, and modifiedFiles is {A.java}, then B's base
   * warnings are kept and every new warning is added. The result is one temporary file. Source
   * file paths are matched against modifiedFiles by exact string. A null set returns the other set
   * unchanged, without reading.
   */
  public static Set<File> merge(Set<File> baseResults,
          Set<File> newResults,
          Set<String> modifiedFiles)
          throws IOException {
    // если какой-то набор не задан, ничего сливать не надо
    if (newResults == null) {
      return baseResults;
    }
    if (baseResults == null) {
      return newResults;
    }
    // Deleted when the JVM exits, so callers must consume it within this run.
    File output = File.createTempFile("svace", "merge.tjdb");
    output.deleteOnExit();
    try {
      // латать только Java-предупреждения
      Set<WarningRecord> baseWarnSet = getWarnSet(baseResults, Language.JAVA);
      Set<WarningRecord> newWarnSet = getWarnSet(newResults, Language.JAVA);
      // итоговый набор warning-ов в выходном файле
      Set<WarningRecord> mergedWarnSet = CollectionUtils.createLinkedHashSet();
      // то что в базовом наборе и изменено  - убираем
      // то что в базном наборе и не изменено - оставляем
      // из измененных - все предупреждения, полученные в новом прогоне
      for (WarningRecord baseWarn : baseWarnSet) {
        String baseFile = baseWarn.getPrimaryLocation().getSourceFile();
        if (modifiedFiles.contains(baseFile)) {
          continue;
        }
        mergedWarnSet.add(baseWarn);
      }
      // New warnings follow the kept base ones; any new record equal to a kept base record is not
      // added twice.
      mergedWarnSet.addAll(newWarnSet);
      dumpWarnSetToDataBase(mergedWarnSet, output);
    } catch (SQLException e1) {
      // On a read failure no output file is returned.
      throw new IOException(e1);
    }
    // The set holds only the merged file, never the input files.
    return Collections.singleton(output);
  }

  /**
   * Files are read in the set's iteration order, and the records are merged with duplicates
   * collapsed. A missing driver turns the null from readWarnings into an SQLException.
   */
  public static Set<WarningRecord> getWarnSet(Set<File> baseResults, Language language) throws SQLException {
    Set<WarningRecord> warnSet = CollectionUtils.createLinkedHashSet();
    for (File file : baseResults) {
      Set<WarningRecord> baseFileWarnSet = readWarnings(file.getAbsolutePath(),
              language, null);
      if (baseFileWarnSet == null) {
        throw new SQLException("SQLite driver not found");
      }
      warnSet.addAll(baseFileWarnSet);
    }
    return warnSet;
  }

  public static void dumpWarnSetToDataBase(Set<WarningRecord> warnSet, File file) {
    // The database must be created and the runs inserted before any warning is inserted, so this
    // order is needed.
    JavacDataBase.createWarningsDB(file);
    JavacDataBase.insertRuns();
    for (WarningRecord warn : warnSet) {
      JavacDataBase.insertSvaceWarning(warn);
    }
  }
}

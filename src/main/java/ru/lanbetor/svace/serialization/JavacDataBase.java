/*
 * Stores analyzer warnings in an SQLite database through static state shared by all methods.
 * createWarningsDB sets dbname from the project directory and creates the schema, insertRuns
 * records the current run id in run, and insertSvaceWarning turns one warning record into file,
 * location, message, type, warning and tracepoint rows. Each getOrInsert method that issues SQL
 * opens the connection, inserts with INSERT OR IGNORE so an existing unique row is kept, reads the
 * id back, and closes the connection again. Any database error prints the exception and exits the
 * process with status 1.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

public class JavacDataBase {
	/**
	 * Replaced by every openConnection call; closeConnection closes it but leaves it non-null, so
	 * once any connection has been opened the null checks in the insert methods pass.
	 */
	public static Connection c = null;
	/**
	 * Id of the current row in runs, set by insertRuns and written into every warning row; it
	 * stays 0 until insertRuns succeeds.
	 */
	public static int run = 0;
	/**
	 * Reset to 0 by createWarningsDB; no other code here changes it.
	 */
	public static int nwarn = 0;
	public static String dbname;

	/**
	 * The absolute path of projectDir itself becomes the SQLite file name, so the database lives
	 * at exactly that path.
	 */
	public static void generateDBName(File projectDir) {
		dbname = projectDir.getAbsolutePath();
	}

	/**
	 * Any failure, including a missing driver, prints the error and ends the process with exit
	 * status 1.
	 */
	public static void openConnection() {
		c = null;
		try {
			// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
			// Each call makes a new connection to the file named by dbname, so generateDBName must
			// have run first.
			c = DriverManager.getConnection("jdbc:sqlite:" + dbname);
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}

	public static void closeConnection() {
		try {
			// If c is still null this throws NullPointerException, which the catch turns into an
			// exit with status 1.
			c.close();
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}

	public static boolean debug = false;

	public static void debugPrint(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	/**
	 * Must run before the insert methods: it is the call that first sets c, and without it they
	 * return 0 without writing anything.
	 */
	public static void createWarningsDB(File projectDir) {
		generateDBName(projectDir);
		openConnection();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			// The IF NOT EXISTS clauses keep existing data when the database is reopened. The
			// unique columns and unique indexes are what let INSERT OR IGNORE reuse rows; the
			// warnings index includes run, so the same warning in a new run gets a new row.
			for (String str : new String[] {
					"CREATE TABLE IF NOT EXISTS files (id INTEGER PRIMARY KEY, path VARCHAR(1000) UNIQUE)",
					"CREATE TABLE IF NOT EXISTS runs (id INTEGER PRIMARY KEY, name VARCHAR(100), datetime TEXT)",
					"CREATE TABLE IF NOT EXISTS source_locations (id INTEGER PRIMARY KEY, file INTEGER REFERENCES files(id), line INTEGER UNSIGNED, column INTEGER UNSIGNED)",
					"CREATE TABLE IF NOT EXISTS warning_types (id INTEGER PRIMARY KEY, name VARCHAR(100) UNIQUE)",
					"CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, message VARCHAR(1000) UNIQUE)",
					"CREATE TABLE IF NOT EXISTS msg_template_ids(id INTEGER PRIMARY KEY, value VARCHAR(100) UNIQUE)",
					"CREATE TABLE IF NOT EXISTS warnings (id INTEGER PRIMARY KEY, warning_type INTEGER REFERENCES warning_types(id), location INTEGER REFERENCES source_locations(id), message INTEGER REFERENCES messages(id), run INTEGER REFERENCES runs(id), message_template_id INTEGER REFERENCES msg_template_ids(id))",
					"CREATE TABLE IF NOT EXISTS tracepoints (id INTEGER PRIMARY KEY, warning INTEGER REFERENCES warnings(id), location INTEGER REFERENCES source_locations(id), message INTEGER REFERENCES messages(id))",
					"CREATE UNIQUE INDEX IF NOT EXISTS source_location_index ON source_locations (file, line, column)",
					"CREATE INDEX IF NOT EXISTS tracepoint_index ON tracepoints(warning)",
					"CREATE INDEX IF NOT EXISTS warning_index ON warnings(warning_type)",
					"CREATE UNIQUE INDEX IF NOT EXISTS warning_unique_index ON warnings(warning_type, location, message, run)",
			}) {
				stmt.executeUpdate(str);
			}
			stmt.close();
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		nwarn = 0;
		closeConnection();
		debugPrint("javac_warnings created successfully");
	}

	public static int getOrInsertFiles(String pathStr) {
		// Returns 0 only when no connection was ever opened, for example when createWarningsDB was
		// never called.
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert path if there is no such
			String sql = "INSERT OR IGNORE INTO files (path) VALUES(?);";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, pathStr);
				debugPrint(stmt.toString());
				stmt.executeUpdate();

			}
			// Now get its id
			sql = "SELECT id FROM files WHERE path =?";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, pathStr);
				try (ResultSet rs = stmt.executeQuery();) {
					// The id belongs to the row matching the unique path, whether it was just
					// inserted or already there, so calling twice with the same path yields the
					// same id.
					id = rs.getInt("id");
				}
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	/**
	 * Locations are unique by (file, line, column), and the three ints are written straight into
	 * the SQL text.
	 */
	public static int getOrInsertSourceLocations(int path, int line, int col) {
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert source location if there is no such
			String sql = "INSERT OR IGNORE INTO source_locations (file, line, column) VALUES("
					+ path
					+ ", "
					+ line
					+ ", "
					+ col
					+ ");";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				debugPrint(stmt.toString());
				stmt.executeUpdate();

				// Now get its id
				sql = "SELECT id FROM source_locations WHERE      line = "
						+ line + " AND column = " + col + " AND file = " + path
						+ ";";
			}
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				ResultSet rs = stmt.executeQuery();
				id = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	public static void insertRuns() {
		if (c == null) {
			return;
		}
		// The name is "dummy " followed by the same string stored in datetime, and the SELECT
		// finds the row again by that pair; the format resolves only to whole seconds.
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
		Date date = new Date();
		String time = dateFormat.format(date);
		String name = "dummy " + time;
		openConnection();
		try {
			// Insert run if there is no such
			String sql = "INSERT OR IGNORE INTO runs (name, datetime) VALUES(?,?);";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, name);
				stmt.setString(2, time);
				stmt.executeUpdate();

				// Now get its id
				sql = "SELECT id FROM runs WHERE name =? AND datetime =? ;";
			}
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, name);
				stmt.setString(2, time);
				ResultSet rs = stmt.executeQuery();
				// getOrInsertWarning reads this field, so insertRuns must be called before
				// warnings are inserted or they are stored with run 0.
				run = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
	}

	/**
	 * Messages are unique by text, so trace info and the prefixed texts built below share rows
	 * when their text is identical.
	 */
	public static int getOrInsertMessage(String msg) {
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert message if there is no such
			String sql = "INSERT OR IGNORE INTO messages (message) VALUES(?);";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, msg);
				debugPrint(stmt.toString());
				stmt.executeUpdate();
			}
			// Now get its id
			sql = "SELECT id FROM messages WHERE message=? ;";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, msg);
				debugPrint(stmt.toString());
				ResultSet rs = stmt.executeQuery();
				id = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	/**
	 * Warning types are unique by name, so each warning class name maps to one id.
	 */
	public static int getOrInsertWarningType(String warning_type) {
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert warning type if there is no such
			String sql = "INSERT OR IGNORE INTO warning_types (name) VALUES(?);";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, warning_type);
				debugPrint(stmt.toString());
				stmt.executeUpdate();
			}

			// Now get its id
			sql = "SELECT id FROM warning_types WHERE name =? ;";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setString(1, warning_type);
				debugPrint(stmt.toString());
				ResultSet rs = stmt.executeQuery();
				id = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	/**
	 * The run comes from the static field rather than a parameter; because of the unique index on
	 * (warning_type, location, message, run), the same triple within one run returns the existing
	 * id.
	 */
	public static int getOrInsertWarning(int warning_type, int location,
			int message) {
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert warning if there is no such
			String sql = "INSERT OR IGNORE INTO warnings (warning_type, location, message, message_template_id, run) VALUES("
					+ warning_type
					+ ", "
					+ location
					+ ", "
					+ message
					+ ", '', " + run + ");";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				debugPrint(sql);
				stmt.executeUpdate();

				// Now get its id
				sql = "SELECT id FROM warnings WHERE      warning_type = "
						+ warning_type + " AND location = " + location
						+ " AND run = " + run + " AND message = " + message
						+ " ;";
				debugPrint(sql);
			}
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				ResultSet rs = stmt.executeQuery();
				id = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	/**
	 * Links a warning to a location and message; all three ids come from earlier getOrInsert
	 * calls.
	 */
	public static int getOrInsertTracepoint(int warning, int location,
			int message) {
		if (c == null) {
			return 0;
		}
		int id = -1;
		openConnection();
		try {
			// Insert tracepoint if there is no such
			String sql = "INSERT OR IGNORE INTO tracepoints (warning, location, message) VALUES(?, ?, ?);";
			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				stmt.setInt(1, warning);
				stmt.setInt(2, location);
				stmt.setInt(3, message);
				debugPrint(sql);
				stmt.executeUpdate();

				// Now get its id
				sql = "SELECT id FROM tracepoints WHERE      warning = "
						+ warning + " AND location = " + location
						+ " AND message = " + message + " ;";
				debugPrint(sql);
			}

			try (PreparedStatement stmt = c.prepareStatement(sql);) {
				ResultSet rs = stmt.executeQuery();
				id = rs.getInt("id");
				rs.close();
			}
		} catch (Exception ex) {
			System.err.println(ex.getClass().getName() + ": "
					+ ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		closeConnection();
		return id;
	}

	/**
	 * Prefixes the function name so it is stored as an ordinary tracepoint message; for a function
	 * name "foo" the message text is "Current function name foo".
	 */
	public static int getOrInsertFunctinoName(int warning, int location,
			String functionName) {
		String functionNameMsg = "Current function name " + functionName;
		int msg = getOrInsertMessage(functionNameMsg);
		int functionNameID = getOrInsertTracepoint(warning, location, msg);
		return functionNameID;
	}

	/**
	 * Same pattern as the function-name tracepoint, with the prefix "Details ".
	 */
	public static int getOtInsertDetails(int warning, int location,
			String details) {
		String detailsMsg = "Details " + details;
		int msg = getOrInsertMessage(detailsMsg);
		int detailsID = getOrInsertTracepoint(warning, location, msg);
		return detailsID;
	}

	/**
	 * Same pattern, with the prefix "Warning message ".
	 */
	public static int getOrInsertWarnMessage(int warning, int location,
			String warnMsg) {
		String msg = "Warning message " + warnMsg;
		int msgId = getOrInsertMessage(msg);
		int warnMsgId = getOrInsertTracepoint(warning, location, msgId);
		return warnMsgId;
	}

	/**
	 * With locations L0, L1 and L2, L0 is skipped and the warning row is keyed on L1 and its info
	 * message. L1 gets the function-name, details and warning-message tracepoints plus its info
	 * tracepoint, and L2 gets only its info tracepoint. With fewer than two locations nothing is
	 * written.
	 */
	public static void insertSvaceWarning(WarningRecord warn) {
		String type = warn.getWarningClass().getName();
		String warnMsg = warn.getMessage();
		String funcName = warn.getFunctionName();
		String details = warn.getDetails();
		int warnId = 0;
		boolean primaryTracePoint = true;
		boolean isFirst = true;
		for (RoleLocationPair tracePoint : warn.getAllLocations()) {
			// The first location returned by getAllLocations is never stored; the second becomes
			// the primary trace point.
			if (isFirst) {
				isFirst = false;
				continue;
			}
			String file = tracePoint.getLocation().getSourceFile();
			int line = tracePoint.getLocation().getSourceLine();
			String info = tracePoint.getTrace().getInfo().toString();

			int fileId = getOrInsertFiles(file);
			// Only the line is taken from the location, so the column is always stored as 0.
			int locationId = getOrInsertSourceLocations(fileId, line, 0);
			int msgId = getOrInsertMessage(info);
			if (primaryTracePoint) {
				int warnTypeId = getOrInsertWarningType(type);
				warnId = getOrInsertWarning(warnTypeId, locationId, msgId);
				getOrInsertFunctinoName(warnId, locationId, funcName);
				getOtInsertDetails(warnId, locationId, details);
				getOrInsertWarnMessage(warnId, locationId, warnMsg);
				primaryTracePoint = false;
			}
			// warnId keeps the primary warning's id, so every later trace point attaches to that
			// same warning.
			getOrInsertTracepoint(warnId, locationId, msgId);
		}
	}

}

/*
 * Opens a SQLite markup database and answers token queries through a driver chosen by the
 * database's schema version. The constructor reads the version from meta_data, builds a DriverV123
 * for versions 1 to 3 and fails for any other. The public query methods pass straight to that
 * driver, and the connection stays open until close.
 */
package ru.lanbetor.svace.projectdir.dxr.provider;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;

public class DXRDataProvider {
	/**
	 * Looks up the database object in the session's pool by hash; the object must be a
	 * RealFileObject, since it is cast to one.
	 */
	public static DXRDataProvider getProvider(ProjectDirectorySession session, SvaceHash DXRHash) throws SvaceProjectException {
		RealFileObject DB=(RealFileObject) session.getPool().getObject(DXRHash);
		return new DXRDataProvider(DB.getFile());
	}

	public enum RequestType {DECLARATION,DEFINITION,USAGE}

	private final Connection conn;
	private final DXRVersionnedDriver driver;

	public DXRDataProvider(File dbFile) throws InternalSvaceProjectException {
		Connection connection=null;
		try {
			Class.forName("org.sqlite.JDBC");
			String jdbcString=new StringBuilder("jdbc:sqlite:").append(dbFile.getAbsolutePath()).toString();
			connection=DriverManager.getConnection(jdbcString);
			connection.setAutoCommit(false);

			// If the meta_data table or the version row is missing, the query fails and the
			// version stays 1.
			int version=1;
			try(Statement versionStatement=connection.createStatement()) {
				ResultSet versionSet=versionStatement.executeQuery("SELECT value FROM meta_data WHERE name='version'");
				versionSet.next();
				version=versionSet.getInt(1);
			} catch (SQLException e) {
				// No version info available: treat as version 1
			}

			switch (version) {
				case 1:
					driver=new DriverV123(connection,1);
					break;
				case 2:
					driver=new DriverV123(connection,2);
					break;
				case 3:
					driver=new DriverV123(connection,3);
					break;
				default:
					throw new InternalSvaceProjectException("Source code markup data for this build was obtained with newer Svace version tha the server runs. "+
							"Markup data cannot be retrieved.");
			}
		} catch (Exception e) {
			if (connection!=null) try {connection.close();} catch (SQLException e2) {}
			throw new InternalSvaceProjectException(e.getMessage(),e);
		}

		conn=connection;
	}

	/**
	 * Negative line bounds mean the range is open on that side.
	 */
	public List<SvaceCodeToken> getTokenList(String file, int startLine, int endLine, String snapshot) throws DXRException {
		return driver.getTokenList(file,startLine,endLine,snapshot);
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {}
	}

	public LinkedList<SvaceCodeToken> getTokenMeta(long group, RequestType requestType, String snapshot) throws DXRException {
		return driver.getTokenMeta(group,requestType,snapshot);
	}

	/**
	 * Read errors are swallowed and reported as 0 lines.
	 */
	public long getSLOC() {
		try {
			return driver.getSLOC();
		} catch (DXRException e) {
			return 0;
		}
	}
}

/*
 * Bundles what Management.setUpDB returns: an open JDBC connection for the projects DB and a
 * connection string for the users DB.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.sql.Connection;

class ManagersConnectionData {
	/**
	 * Auto-commit is off when setUpDB opens it, so writes on it need an explicit commit.
	 */
	final Connection projectManagementConnection;
	/**
	 * With a custom DB connection configured, this equals the projects JDBC URL; otherwise it
	 * points to a separate SQLite users.db file.
	 */
	final String userManagementConnectionString;
	public ManagersConnectionData(Connection projectsDBConnection, String usersDBConnectionString) {
		this.projectManagementConnection = projectsDBConnection;
		this.userManagementConnectionString = usersDBConnectionString;
	}
}

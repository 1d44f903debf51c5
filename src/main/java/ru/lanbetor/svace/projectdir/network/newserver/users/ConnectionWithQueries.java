/*
 * Holds one JDBC connection together with every SQL statement the user store needs, prepared once
 * against the users, roles, userroles and permissions tables. The constructor prepares the
 * statements and then turns off auto-commit, so every statement run through this object belongs to
 * a transaction that only commit() makes durable. free() rolls back anything not committed and
 * puts the object back on the shared pool queue it was built with. Callers therefore run
 * statements, call commit() and then free(). isValid() and close() act on the wrapped connection.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentLinkedQueue;

class ConnectionWithQueries
{
	private final Connection conn;
	public final PreparedStatement addUser, addRole, addRoleToUser, updateUser, removeUser, removeUserFromAllRoles, removeRoleFromUser, removeRole, removeRolePermissions,
	 removeUsersFromRole, hasUserID, hasUserName, hasRoleID, hasRoleName, userHasRole, addPermissionToRole, removePermissionFromRole, removeProjectGroupPermissions,
	 getUser, getUserHash, getUserPermissions, getUserRoles, getRolePermissions, listUsers, listUsersFiltered, listRoles;
	/**
	 * Queue this object returns itself to in free(); the constructor does not add it, so placing
	 * it there the first time is up to the creator.
	 */
	private final ConcurrentLinkedQueue<ConnectionWithQueries> pool;
	private final boolean isSQLITE;
	
	public ConnectionWithQueries(Connection conn, ConcurrentLinkedQueue<ConnectionWithQueries> pool, boolean isSQLITE) throws SQLException
	{
		this.isSQLITE = isSQLITE;
		this.conn = conn;
		try
		{
			// Generated keys are requested so the new row's ID can be read back after the insert;
			// addRole on the next line does the same.
			addUser = conn.prepareStatement("INSERT INTO users VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			addRole = conn.prepareStatement("INSERT INTO roles VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS);
			hasUserID = conn.prepareStatement("SELECT * FROM users WHERE uID=?");
			hasUserName = conn.prepareStatement("SELECT uID FROM users WHERE name=?");
			hasRoleID = conn.prepareStatement("SELECT * FROM roles WHERE gID=?");
			hasRoleName = conn.prepareStatement("SELECT gID FROM roles WHERE role_name=?");
			removeUser = conn.prepareStatement("DELETE FROM users WHERE uID=?");
			removeUserFromAllRoles = conn.prepareStatement("DELETE FROM userroles WHERE uID=?");
			removeRoleFromUser = conn.prepareStatement("DELETE FROM userroles WHERE uID=? AND gID=?");
			removeRole = conn.prepareStatement("DELETE FROM roles WHERE gID=?");
			removeUsersFromRole = conn.prepareStatement("DELETE FROM userroles WHERE gID=?");
			removeRolePermissions = conn.prepareStatement("DELETE FROM permissions WHERE gID=?");
			userHasRole = conn.prepareStatement("SELECT * FROM userroles WHERE uID=? AND gID=?");
			addRoleToUser = conn.prepareStatement("INSERT INTO userroles VALUES (?,?)");
			addPermissionToRole = conn.prepareStatement("INSERT INTO permissions VALUES (?,?,?,?)");
			removePermissionFromRole = conn.prepareStatement("DELETE FROM permissions WHERE gID=? AND scope=? AND project_or_group_id=?");
			removeProjectGroupPermissions = conn.prepareStatement("DELETE FROM permissions WHERE scope=? AND project_or_group_id=?");
			getUserHash = conn.prepareStatement("SELECT uID, salt, hash FROM users WHERE name=?");
			getUserPermissions = conn.prepareStatement("SELECT p.scope, p.project_or_group_id, p.permission FROM userroles u JOIN permissions p ON p.gID=u.gID WHERE u.uID=?");
			getUserRoles = conn.prepareStatement("SELECT r.gID, r.role_name, r.role_description FROM roles r JOIN userroles u ON r.gID=u.gID WHERE u.uID=?");
			getRolePermissions = conn.prepareStatement("SELECT scope, project_or_group_id, permission FROM permissions WHERE gID=?");
			updateUser = conn.prepareStatement("UPDATE users SET salt=?, hash=? WHERE name=?");
			listUsers = conn.prepareStatement("SELECT uID, name FROM users");
			getUser = conn.prepareStatement("SELECT uID, name FROM users WHERE uID=?");
			// The IN list has five fixed placeholders, so all five must be bound before each run.
			listUsersFiltered = conn.prepareStatement("SELECT u.uID, u.name FROM users u JOIN userroles r ON r.uID=u.uID WHERE r.gID IN (?,?,?,?,?)");
			listRoles = conn.prepareStatement("SELECT gID, role_name, role_description FROM roles");
		}
		catch(SQLException e)
		{
			throw e;
		}
		// Set only after every statement is prepared; from here on no change is saved until
		// commit() is called.
		conn.setAutoCommit(false);
		this.pool = pool;
	}
	
	public void commit() throws SQLException
	{
		conn.commit();
	}
	
	public void free()
	{
		try
		{
			// Discards uncommitted changes so the next borrower does not inherit them; a failed
			// rollback is ignored and the object still goes back to the pool.
			conn.rollback();
		}
		catch(SQLException ignore)
		{}
		pool.add(this);
	}
	
	public boolean isValid(int timeout) throws SQLException
	{
		try
		{
			return conn.isValid(timeout);
		}
		catch(AbstractMethodError e) //SQLITE does not support the isValid method
		{
			// A driver lacking isValid raises AbstractMethodError; the connection then counts as
			// valid for SQLite and as invalid for any other driver.
			return isSQLITE;
		}
	}

	public void close() throws SQLException
	{
		conn.close();
	}
}

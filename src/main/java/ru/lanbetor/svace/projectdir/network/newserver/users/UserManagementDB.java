/*
 * Stores users, roles, user-to-role links and role permissions in four SQL tables, and answers
 * account and permission lookups against them. The static init creates the schema; an instance
 * then serves each call by taking a ConnectionWithQueries from getConnection, running one or more
 * of its prepared statements, committing writes, and releasing the wrapper with free in a finally
 * block. Passwords are kept as a random salt plus a hex digest of password and salt produced by
 * hash, and getUserPermissions(user, pass) checks them before loading permission rows. SQL
 * failures are rethrown as SvaceAPIException carrying the driver's message.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceAuthException;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBConstants;
import ru.lanbetor.svace.util.Utils;

public class UserManagementDB {
    private final String connString;
    /**
     * Idle connection wrappers shared by all threads using this instance; the concurrent queue
     * lets getConnection poll without extra locking.
     */
    private final ConcurrentLinkedQueue<ConnectionWithQueries> pool = new ConcurrentLinkedQueue<>();
    /**
     * One digest object shared by every call on this instance, so toMD5 must lock on it while
     * using it.
     */
    private final MessageDigest hasher = Utils.getMD5();
    /**
     * Shared source for salt characters; generateString reads it through a local alias.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reuses a pooled wrapper when one is still valid, otherwise opens a new connection. The loop
     * looks at no more than three pooled entries: tries-- > 0 is tested before poll, so once tries
     * reaches zero no further entry is taken out of the queue. For example, with five dead
     * wrappers queued, three are polled and closed, two stay queued, and a fresh connection is
     * returned.
     */
    private ConnectionWithQueries getConnection() throws SQLException {
        ConnectionWithQueries retval = null;
        int tries = 3;
        while (tries-- > 0 && (retval = pool.poll()) != null) {
            if (retval.isValid(1))
                return retval;
            // A wrapper that fails isValid is closed and dropped; an error while closing it is
            // ignored so that the caller still gets a connection.
            try {
                retval.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // The new wrapper receives the pool and a flag saying whether the URL is a SQLite one.
        return new ConnectionWithQueries(DriverManager.getConnection(connString), pool, connString.startsWith("jdbc:sqlite:"));
    }

    /**
     * Table names shared by init and the SQL held in ConnectionWithQueries; changing one here
     * changes only the schema that init creates.
     */
    final static String USER_AUTH_TABLE = "users";
    final static String ROLES_TABLE = "roles";
    final static String USER_ROLES_TABLE = "userroles";
    final static String ROLES_PERMISSION_TABLE = "permissions";

    /**
     * Number of role IDs listUsers accepts in a filter; it must equal the count of ID placeholders
     * in the filtered query, because listUsers binds exactly this many.
     */
    public final static int USERS_ROLE_FILTER_SIZE_LIMIT = 5;

    /**
     * Stores the URL only; no connection is opened until the first call that needs one.
     */
    public UserManagementDB(String connString) throws SvaceAPIException {
        this.connString = connString;
    }
    
    /**
     * Builds the schema on a single connection with autocommit off, so all the table and index
     * statements are committed together or rolled back together. Each CREATE TABLE is preceded by
     * DBConstants.drop on the same table name.
     */
    public static void init(String connString) throws SvaceAPIException {
        @SuppressWarnings("resource")
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(connString);
            connection.setAutoCommit(false);
            try (Statement stmt = connection.createStatement()) {
                DBConstants.drop(stmt, USER_AUTH_TABLE);
                // users: auto-increment uID, a unique login name, and the salt and hex hash
                // written by addUser and updateUser.
                stmt.execute("CREATE TABLE " + USER_AUTH_TABLE + " (uID " + DBConstants.makeAutoInc(connString) + "," +
                    "name TEXT NOT NULL UNIQUE," +
                    "salt TEXT NOT NULL," +
                    "hash TEXT NOT NULL" +
                ");");
                DBConstants.drop(stmt, ROLES_TABLE);
                stmt.execute("CREATE TABLE " + ROLES_TABLE + " (gID " + DBConstants.makeAutoInc(connString) + "," +
                "role_name TEXT NOT NULL UNIQUE," +
                "role_description TEXT NOT NULL" +
                ");");

                DBConstants.drop(stmt, USER_ROLES_TABLE);
                // userroles links uID to gID with no key of its own; the index on uID serves
                // per-user lookups.
                stmt.execute("CREATE TABLE " + USER_ROLES_TABLE + " (uID BIGINT NOT NULL,gID BIGINT NOT NULL);");
                stmt.execute("CREATE INDEX user_roles ON " + USER_ROLES_TABLE + "(uID)");

                DBConstants.drop(stmt, ROLES_PERMISSION_TABLE);
                // permissions rows hold a role ID, a scope byte, the project or group ID, and a
                // permission byte, as written by addPermission.
                stmt.execute("CREATE TABLE " + ROLES_PERMISSION_TABLE + " (gID BIGINT NOT NULL,scope BYTE,project_or_group_id BIGINT,permission BYTE);");
                stmt.execute("CREATE INDEX role_permissions ON " + ROLES_PERMISSION_TABLE + "(gID)");
                connection.commit();
            } catch (SQLException e) {
                // Undoes any partial work before the outer catch wraps the error.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new SvaceAPIException("Cannot initialize user DB: " + e.getMessage());
        } finally {
            // The connection is closed whether init succeeded or failed; a failure while closing
            // is ignored so it cannot hide the original error.
            if (connection != null)
                try {
                    connection.close();
                } catch (SQLException e) {
                    // ignore
                }
        }
    }

    /**
     * Inserts a user with a freshly generated salt and returns the key the database assigned. The
     * commit happens only after a generated key is read back; if no key comes back, the method
     * throws without committing.
     */
    long addUser(String name, String pass) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet genKeys = null;
        String salt = generateSalt();
        try {
            q = getConnection();
            PreparedStatement query = q.addUser;
            query.clearParameters();
            // Parameter 1 is bound to null and the ID is taken from the generated keys afterwards.
            query.setString(1, null);
            query.setString(2, name);
            query.setString(3, salt);
            // The stored value is hash(pass, salt), which getUserPermissions(user, pass)
            // recomputes when checking the password.
            query.setString(4, hash(pass, salt));
            query.execute();
            genKeys = query.getGeneratedKeys();
            if (genKeys.next()) {
                q.commit();
                return genKeys.getLong(1);
            } else
                throw new SvaceAPIException("DB not stored user for some unknown reason");
        } catch (SQLException e) {
            throw new SvaceAPIException("DB not stored user: " + e.getMessage());
        } finally {
            if (genKeys != null)
                try {
                    genKeys.close();
                } catch (SQLException e) {
                }
            // Releases the wrapper on every path, including the exception paths above.
            if (q != null)
                q.free();
        }
    }

    /**
     * Replaces the password of the named user. A new salt is generated on every call, so the
     * stored salt and hash always change together.
     */
    void updateUser(String name, String pass) throws SvaceAPIException {
        ConnectionWithQueries q = null;                                
        String salt = generateSalt();
        try {
            q = getConnection();
            PreparedStatement query = q.updateUser;
            query.clearParameters();
            // Placeholders are bound out of order: 1 is the salt, 2 is the hash, 3 is the name
            // that selects the row.
            query.setString(3, name);
            query.setString(1, salt);
            query.setString(2, hash(pass, salt));
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB not updated user: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }

    /**
     * Inserts a role with its description and returns the generated ID, committing only once a key
     * has been read back, as addUser does.
     */
    long addRole(String name, String desc) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet genKeys = null;
        try {
            q = getConnection();
            PreparedStatement query = q.addRole;
            query.clearParameters();
            query.setString(1, null);
            query.setString(2, name);
            query.setString(3, desc);
            query.execute();
            genKeys = query.getGeneratedKeys();
            if (genKeys.next()) {
                q.commit();
                return genKeys.getLong(1);
            } else
                throw new SvaceAPIException("DB not stored role for some unknown reason");
        } catch (SQLException e) {
            throw new SvaceAPIException("DB not stored role: " + e.getMessage());
        } finally {
            if (genKeys != null)
                try {
                    genKeys.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Returns id and name for each user; a null or empty filter lists everyone. Otherwise the
     * filtered statement is used with a fixed number of ID slots, and more than the limit is
     * rejected.
     */
    public LinkedList<SvaceUser> listUsers(Set<Long> rolesFilter) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query;
            if (rolesFilter == null || rolesFilter.isEmpty()) {
                query = q.listUsers;
                query.clearParameters();
            } else {
                if (rolesFilter.size() > USERS_ROLE_FILTER_SIZE_LIMIT)
                    throw new SvaceAPIException("Svace user management API cannot select users from more then "+USERS_ROLE_FILTER_SIZE_LIMIT+" roles. Sorry.");
                query = q.listUsersFiltered;
                query.clearParameters();
                int i = 1;
                long last = -1;
                // Binds IDs in the set's iteration order, remembering the last one for padding.
                for (Long data : rolesFilter) {
                    last = data;
                    query.setLong(i++, data);
                }
                // Fills any unused slots with the last ID so every placeholder is set and the
                // extra slots repeat an existing role. For example, the filter {7, 9} binds 7, 9,
                // 9, 9, 9.
                while (i < USERS_ROLE_FILTER_SIZE_LIMIT+1)
                    query.setLong(i++, last);
            }
            result = query.executeQuery();
            LinkedList<SvaceUser> data = new LinkedList<>();
            while (result.next())
                data.add(new SvaceUser(result.getLong(1), result.getString(2)));
            return data;
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Lists every role; each row's columns are ID, name, description, mapped to SvaceRole(name,
     * description, ID).
     */
    public LinkedList<SvaceRole> listRoles() throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.listRoles;
            query.clearParameters();
            result = query.executeQuery();
            LinkedList<SvaceRole> data = new LinkedList<>();
            while (result.next())
                data.add(new SvaceRole(result.getString(2), result.getString(3), result.getLong(1)));
            return data;
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Answers by calling getUserID; only the not-found case becomes false, while database errors
     * still propagate as SvaceAPIException.
     */
    public boolean hasUser(String name) throws SvaceAPIException {
        try {
            getUserID(name);
            return true;
        } catch (NoSuchDataException e) {
            return false;
        }
    }

    /**
     * Looks up a user's ID by name and returns the first row's column 1; an unknown name raises
     * NoSuchDataException instead of returning a sentinel.
     */
    public long getUserID(String name) throws SvaceAPIException, NoSuchDataException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.hasUserName;
            query.clearParameters();
            query.setString(1, name);
            result = query.executeQuery();
            if (result.next())
                return result.getLong(1);
            else
                throw new NoSuchDataException();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * True when the ID query returns at least one row.
     */
    public boolean hasUser(long ID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.hasUserID;
            query.clearParameters();
            query.setLong(1, ID);
            result = query.executeQuery();
            return (result.next());
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Deletes the user row and then all of that user's role links, committing both in one
     * transaction so no link outlives its user.
     */
    public void removeUser(long ID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.removeUser;
            query.clearParameters();
            query.setLong(1, ID);
            query.execute();
            query = q.removeUserFromAllRoles;
            query.clearParameters();
            query.setLong(1, ID);
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }

    /**
     * Same pattern as hasUser(String): delegates to getRoleID and maps only NoSuchDataException to
     * false.
     */
    public boolean hasRole(String name) throws SvaceAPIException {
        try {
            getRoleID(name);
            return true;
        } catch (NoSuchDataException e) {
            return false;
        }
    }

    /**
     * Finds a role's ID by name; an unknown name raises NoSuchDataException.
     */
    public long getRoleID(String name) throws SvaceAPIException, NoSuchDataException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.hasRoleName;
            query.clearParameters();
            query.setString(1, name);
            result = query.executeQuery();
            if (result.next())
                return result.getLong(1);
            else
                throw new NoSuchDataException();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    public boolean hasRole(long ID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.hasRoleID;
            query.clearParameters();
            query.setLong(1, ID);
            result = query.executeQuery();
            return (result.next());
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Deletes the role, every membership in it and every permission row for it, then commits the
     * three deletes together.
     */
    public void removeRole(long ID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.removeRole;
            query.clearParameters();
            query.setLong(1, ID);
            query.execute();
            query = q.removeUsersFromRole;
            query.clearParameters();
            query.setLong(1, ID);
            query.execute();
            query = q.removeRolePermissions;
            query.clearParameters();
            query.setLong(1, ID);
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }

    /*
     * Roles for users
     */

    public void addRoleToUser(long uID, long gID) throws SvaceAPIException {
        // Binds the user ID to 1 and the role ID to 2 and commits the link.
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.addRoleToUser;
            query.clearParameters();
            query.setLong(1, uID);
            query.setLong(2, gID);
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }

    }
    
    /**
     * Deletes the link for this user and role pair and commits.
     */
    public void removeRoleFromUser(long uID, long gID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.removeRoleFromUser;
            query.clearParameters();
            query.setLong(1, uID);
            query.setLong(2, gID);
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }

    /**
     * True when a link row exists for this user and role pair.
     */
    public boolean userHasRole(long uID, long gID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet result = null;
        try {
            q = getConnection();
            PreparedStatement query = q.userHasRole;
            query.clearParameters();
            query.setLong(1, uID);
            query.setLong(2, gID);
            result = query.executeQuery();
            return (result.next());
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /*
     * Permissions of roles
     */

    public void addPermission(long roleID, PermScope scope, long data, Permission permission) throws SvaceAPIException {
        // Stores one permission row; scope and permission are written as their byte codes, and
        // data is the ID placed in the project_or_group_id column.
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.addPermissionToRole;
            query.clearParameters();
            query.setLong(1, roleID);
            query.setByte(2, scope.asbyte());
            query.setLong(3, data);
            query.setByte(4, permission.asbyte());
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }
    
    /**
     * Binds role, scope byte and data, the same fields addPermission writes apart from the
     * permission byte, and commits the delete.
     */
    public void removePermission(long roleID, PermScope scope, long data) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        try {
            q = getConnection();
            PreparedStatement query = q.removePermissionFromRole;
            query.clearParameters();
            query.setLong(1, roleID);
            query.setByte(2, scope.asbyte());
            query.setLong(3, data);
            query.execute();
            q.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (q != null)
                q.free();
        }
    }
    
    /**
     * Removes permission rows for one project or group across all roles. Only the PROJECT and
     * GROUP scopes reach the database; any other scope throws before a connection is taken.
     */
    public void removeProjectPermission(PermScope scope, long data) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        switch (scope) {
            case PROJECT: case GROUP: // this cases are allowed
                try {
                    q = getConnection();
                    PreparedStatement query = q.removeProjectGroupPermissions;
                    query.clearParameters();
                    query.setByte(1, scope.asbyte());
                    query.setLong(2, data);
                    query.execute();
                    q.commit();
                } catch (SQLException e) {
                    throw new SvaceAPIException("DB error: " + e.getMessage());
                } finally {
                    if (q != null)
                        q.free();
                }
                break;
            default:
                throw new SvaceAPIException("Internal error: permission cleanup is called with irrelevant parameters (" + scope + ")");
        }
    }
    
    /**
     * Authenticates and then loads permissions. The stored salt is appended to the given password,
     * hashed, and compared with the stored hex string. An unknown name and a wrong password both
     * end in the same SvaceAuthException message.
     */
    public UserPermissions getUserPermissions(String user, String pass) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet data = null;
        try {
            q = getConnection();
            PreparedStatement query = q.getUserHash;
            query.clearParameters();
            query.setString(1, user);
            data = query.executeQuery();
            boolean successAuth;
            long uID;
            if (data.next()) {
                final String saltFromDB = data.getString(2);
                final String hashFromDB = data.getString(3);
                String hash = hash(pass, saltFromDB);
                successAuth = hash.equals(hashFromDB);
                // Column 1 of the hash query holds the user ID, which selects the permission rows
                // below.
                uID = data.getInt(1);
            } else {
                successAuth = false;
                uID = -1;
            }
            // Closes the lookup result early; the finally block closes it again.
            data.close();
            if (successAuth)
                return getUserPermissions(uID);
            else
                throw new SvaceAuthException("Wrong username or password provided!");
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Returns the roles linked to a user, reading ID, name and description from each row as
     * listRoles does.
     */
    LinkedList<SvaceRole> getUserRoles(long uID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet data = null;
        try {
            q = getConnection();
            PreparedStatement query = q.getUserRoles;
            query.clearParameters();
            query.setLong(1, uID);
            data = query.executeQuery();
            LinkedList<SvaceRole> result = new LinkedList<>();
            while (data.next())
                result.add(new SvaceRole(data.getString(2), data.getString(3), data.getLong(1)));
            return result;
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Builds a UserPermissions for the user from rows of scope byte, project or group ID, and
     * permission byte, each decoded with frombyte. A user with no rows gets an object with no
     * permissions added.
     */
    UserPermissions getUserPermissions(long uID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet data = null;
        try {
            q = getConnection();
            PreparedStatement query = q.getUserPermissions;
            query.clearParameters();
            query.setLong(1, uID);
            data = query.executeQuery();
            UserPermissions result = new UserPermissions(uID);
            while (data.next())
                result.addPermission(PermScope.frombyte(data.getByte(1)), data.getLong(2), Permission.frombyte(data.getByte(3)));
            return result;
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
    }

    /**
     * Each character is nextInt(96) + 32, so codes run from 32 up to 127 inclusive; a draw of 0
     * gives a space, a draw of 95 gives 127.
     */
    private static String generateString(int length) {
        char[] data = new char[length];
        SecureRandom rnd = RANDOM;
        for (int i = 0; i < data.length; ++i)
            /*
             * Generate string of symbols from 32 to 127
             */
            data[i] = (char) (rnd.nextInt(96) + 32);
        return new String(data);
    }

    /**
     * Salts are six characters from generateString.
     */
    private static String generateSalt() {
        return generateString(6);
    }
    
    /**
     * The password is concatenated with the salt before hashing, so the order pass+salt must match
     * whatever produced the stored hashes.
     */
    private String hash(String pass, String salt) throws SvaceAPIException {
        return toMD5(hasher, pass+salt);
    }

    private String toMD5(MessageDigest hasher, String message) throws SvaceAPIException {
        byte[] hash;
        // The lock keeps threads sharing this instance's digest from interleaving reset and
        // digest; reset clears any state left by an earlier caller.
        synchronized (hasher) {
            hasher.reset();
            hash = hasher.digest(Utils.toUTF8(message));
        }
        // Signum 1 reads the digest bytes as an unsigned number so the value is never negative.
        BigInteger i = new BigInteger(1, hash);
        // Prints 32 upper-case hex digits, zero-padded, so a digest starting with bytes 00 0A
        // renders as "000A..." rather than losing its leading zeros; stored hashes are compared as
        // strings, so this format must stay fixed.
        return String.format(Locale.US, "%1$032X", i);
    }

    /**
     * Lists one role's permissions in a UserPermissions whose user ID is -1, because it belongs to
     * no user; rows use the same three-column layout as getUserPermissions(long).
     */
    public UserPermissions listPermissionForRole(long roleID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet data = null;
        UserPermissions result = new UserPermissions(-1);
        try {
            q = getConnection();
            PreparedStatement query = q.getRolePermissions;
            query.clearParameters();
            query.setLong(1, roleID);
            data = query.executeQuery();
            while (data.next()) {
                result.addPermission(PermScope.frombyte(data.getByte(1)), data.getLong(2), Permission.frombyte(data.getByte(3)));
            }
            return result;
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }
        
    }

    /**
     * Returns id and name for the given ID; a missing user raises SvaceAPIException with "No such
     * user!", not the NoSuchDataException used by getUserID.
     */
    public SvaceUser getUser(long uID) throws SvaceAPIException {
        ConnectionWithQueries q = null;
        ResultSet data = null;
        try {
            q = getConnection();
            PreparedStatement query = q.getUser;
            query.clearParameters();
            query.setLong(1, uID);
            data = query.executeQuery();
            if (data.next())
                return new SvaceUser(data.getLong(1), data.getString(2));
            throw new SvaceAPIException("No such user!");
        } catch (SQLException e) {
            throw new SvaceAPIException("DB error: " + e.getMessage());
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (SQLException e) {
                }
            if (q != null)
                q.free();
        }        
    }
    
}

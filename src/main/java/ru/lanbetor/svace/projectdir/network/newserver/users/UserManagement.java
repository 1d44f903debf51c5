/*
 * Implements the server's user, role and permission operations on top of a UserManagementDB,
 * checking input and existence before each write. Writes are synchronized on the instance, so an
 * existence check and the write after it cannot interleave with another write through the same
 * object. Access checks go from project scope to group scope to server scope. A project manager
 * registered through register() lets a project ID be resolved to its group. createLocal() builds
 * an instance with no database whose permission check grants every request.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceAuthException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.network.ProjectDirectoryContext;
import ru.lanbetor.svace.projectdir.network.newserver.IServerUserManager;
import ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers.AdditionalPermissionChecker;

public class UserManagement implements IServerUserManager
{
	private final UserManagementDB db;
	/**
	 * Volatile so that a manager registered from one thread is seen by checks on other threads;
	 * while it is null, project IDs are not mapped to groups.
	 */
	private volatile IServerProjectManager PM = null;
	
	public static UserManagement createLocal()
	{
		return new UserManagement()
		{
			@Override
			public boolean checkPermissions(final UserPermissions auth, final Permission what, final Long group, final Long project) throws SvaceAuthException
			{
				return true;
			}
		};
	}

	/**
	 * Leaves db null; only createLocal() reaches this constructor.
	 */
	private UserManagement()
	{
		db = null;
	}
	
	public UserManagement(final String connString) throws IOException, SvaceAPIException
	{
		db = new UserManagementDB(connString);
	}
	
	@Override
	public boolean checkPermissionsExpandable(SvaceUserSession session, UserPermissions auth, Permission requiredPermission, Long group, Long projectID, AdditionalPermissionChecker extraChecker) throws SvaceAPIException
	{
		// The extra checker is consulted only when the regular scope check denies access, and its
		// answer is final.
		if(checkPermissions(auth, requiredPermission, group, projectID)) return true;
		if(extraChecker != null) return extraChecker.check(session, auth);
		return false;
	}
	
	/**
	 * A scope grants access when the required level does not outrank the held one, and a null held
	 * level counts as no grant. For example, required MODIFY (50) against held ADMIN (0) gives
	 * MODIFY.greater(ADMIN), 50 < 0, which is false, so access is granted. Held READ (100) gives
	 * 50 < 100, which is true, so the check moves to the next scope.
	 */
	public boolean checkPermissions(UserPermissions userPermission, Permission requiredPermission, Long group, Long projectID) throws SvaceAPIException
	{
		if(requiredPermission == null)
			throw new SvaceAPIException("Internal error; bad permission check");
		if(projectID != null)
		{
			if(!requiredPermission.greater(userPermission.getPermission(PermScope.PROJECT, projectID)))
				return true;
			if(PM != null)
				try
				{
					// A failed project lookup is swallowed, which leaves the caller's group in
					// place.
					SvaceProject project = PM.getProject(projectID);
					group = project.groupID; //if given, it will be overwritten
				}
				catch(SvaceAPIException ignored){}
		}
		if(group!=null)
			if(!requiredPermission.greater(userPermission.getPermission(PermScope.GROUP, group)))
				return true;
		// Server-wide grants are looked up under ID -1, the same value validatePermissionScope
		// requires when they are added.
		if(!requiredPermission.greater(userPermission.getPermission(PermScope.SERVER, -1L)))
			return true;
		return false;
	}
	
	@Override
	public synchronized long addRole(String name, String description) throws SvaceAPIException
	{
		if(name == null || name.isEmpty()) throw new SvaceAPIException("Empty role name is not allowed.");
		if(description == null) description = "";
		// The name check and the insert run under this object's lock, so two concurrent adds of
		// one name through this instance cannot both pass.
		if(db.hasRole(name)) throw new SvaceAPIException("Such role already exists!");
		return db.addRole(name, description);
	}
	
	@Override
	public synchronized void removeRole(long ID) throws SvaceAPIException
	{
		if(!db.hasRole(ID)) throw new SvaceAPIException("Such role already does not exists!");
		db.removeRole(ID);
	}

	@Override
	public synchronized long addUser(String name, String password) throws SvaceAPIException
	{
		if(name == null || name.isEmpty()) throw new SvaceAPIException("Empty user name is not allowed.");
		// Only the anonymous login (allow-anonymous) has an empty password.
		if((password == null || password.isEmpty()) && !ProjectDirectoryContext.ANONYMOUS_LOGIN.equals(name)) throw new SvaceAPIException("Empty password is not allowed.");
		if(db.hasUser(name)) throw new SvaceAPIException("Such user already exists!");
		return db.addUser(name, password);
	}
	
	@Override
	public synchronized void updateUser(String name, String password) throws SvaceAPIException
	{
		if(name == null || name.isEmpty()) throw new SvaceAPIException("Empty user name is not allowed.");
		if(password == null || password.isEmpty()) throw new SvaceAPIException("Empty password is not allowed.");
		if(!db.hasUser(name)) throw new SvaceAPIException("Such user does not exists!");
		db.updateUser(name, password);
	}

	@Override
	public synchronized void addRoleToUser(long user, long role) throws SvaceAPIException
	{
		if(!db.hasUser(user)) throw new SvaceAPIException("No such user");
		if(!db.hasRole(role)) throw new SvaceAPIException("No such role");
		// A duplicate assignment is rejected instead of being inserted again.
		if(db.userHasRole(user, role)) throw new SvaceAPIException("This user already has this role!");
		db.addRoleToUser(user, role);
	}
	
	@Override
	public synchronized void removeUser(long ID) throws SvaceAPIException
	{
		if(!db.hasUser(ID)) throw new SvaceAPIException("Such user already does not exists!");
		db.removeUser(ID);
	}

	@Override
	public synchronized void removeRoleFromUser(long user, long role) throws SvaceAPIException
	{
		if(!db.hasUser(user)) throw new SvaceAPIException("No such user");
		if(!db.hasRole(role)) throw new SvaceAPIException("No such role");
		if(!db.userHasRole(user, role)) throw new SvaceAPIException("Given user does not have this role!");
		db.removeRoleFromUser(user, role);
	}

	@Override
	public synchronized void addRolePermission(long role, PermScope scope, long data, Permission permission) throws SvaceAPIException
	{
		if(!db.hasRole(role)) throw new SvaceAPIException("No such role");
		if((scope == null) || (permission == null))
			throw new SvaceAPIException("Bad request, scope or permission is missing");
		// The scope and ID pair is checked before writing, so server-scope rows written here carry
		// ID -1.
		validatePermissionScope(scope, data);
		db.addPermission(role, scope, data, permission);
	}
	
	@Override
	public synchronized void removeRolePermission(long role, PermScope scope, long data) throws SvaceAPIException
	{
		if(!db.hasRole(role)) throw new SvaceAPIException("No such role");
		if((scope == null))
			throw new SvaceAPIException("Bad request, scope is missing");
		validatePermissionScope(scope, data);
		db.removePermission(role, scope, data);
	}
	
	@Override
	public synchronized void removeProject(final long pID) throws SvaceAPIException
	{
		// Passes PROJECT scope with the project ID to the database layer; nothing else about the
		// project is changed here.
		db.removeProjectPermission(PermScope.PROJECT, pID);
	}

	@Override
	public synchronized void removeProjectGroup(final long pgID) throws SvaceAPIException
	{
		db.removeProjectPermission(PermScope.GROUP, pgID);
	}
	
	private void validatePermissionScope(PermScope scope, long data) throws SvaceAPIException
	{
		if((scope == PermScope.SERVER) && (data != -1))
			throw new SvaceAPIException("Bad request; wrong ID for permission");
	}

	@Override
	public UserPermissions getUserPermissions(String user, String pass) throws SvaceAPIException
	{
		return db.getUserPermissions(user, pass);
	}

	@Override
	public long getUserID(String user) throws SvaceAPIException
	{
		try
		{
			// A missing user surfaces as SvaceAPIException rather than NoSuchDataException;
			// getRoleID does the same for roles.
			return db.getUserID(user);
		}
		catch(NoSuchDataException e)
		{
			throw new SvaceAPIException("This user does not exist!");
		}
	}

	@Override
	public long getRoleID(String role) throws SvaceAPIException
	{
		try
		{
			return db.getRoleID(role);
		}
		catch(NoSuchDataException e)
		{
			throw new SvaceAPIException("This role does not exist!");
		}
	}

	@Override
	public LinkedList<SvaceUser> listUsers(Set<Long> rolesFilter) throws SvaceAPIException
	{
		return db.listUsers(rolesFilter);
	}

	@Override
	public LinkedList<SvaceRole> listRoles() throws SvaceAPIException
	{
		return db.listRoles();
	}

	@Override
	public UserPermissions listPermissionForRole(long roleID) throws SvaceAPIException
	{
		return db.listPermissionForRole(roleID);
	}

	@Override
	public UserPermissions listPermissionForUser(long userID) throws SvaceAPIException
	{
		// Looks up by user ID, unlike getUserPermissions, which takes a name and a password.
		return db.getUserPermissions(userID);
	}

	@Override
	public LinkedList<SvaceRole> getUserRoles(long userID) throws SvaceAPIException
	{
		return db.getUserRoles(userID);
	}

	@Override
	public SvaceUser getUserByID(long ID) throws SvaceAPIException
	{
		return db.getUser(ID);
	}

	public void register(final IServerProjectManager projectManager)
	{
		PM = projectManager;
	}
}

/*
 * Serves the administrative requests on project groups, projects, users, roles and role
 * permissions. Every public method takes the session's sessionLock, asks the parent API's
 * validateSession for a required Permission, optionally scoped to a group or project ID, and
 * passes the work to the project or user store from Management, releasing the lock in a finally
 * block. Reading a group or project needs READ on that object. Changes to groups and projects need
 * ADMIN, scoped to the object or unscoped. User and role operations need unscoped ADMIN.
 * listProjectGroups never fails for lack of rights and returns only the readable groups.
 */
package ru.lanbetor.svace.projectdir.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.management.SvaceUserPermission;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;
import ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers.IsSelfUpdater;

public class AdminAPI {
	/**
	 * Parent API; in this class it is used only for session and permission checks.
	 */
	private final API cont;
	/**
	 * Gives access to the project store (getProjects) and the user and role store (getUsers).
	 */
	private final Management man;

	public AdminAPI(Management mngr, API parent) {
		cont = parent;
		man = mngr;
	}

	/*---- Groups and projects ----*/
	public Collection<SvaceProjectGroup> listProjectGroups(SvaceUserSession session) throws SvaceAPIException {
		// Holds only the groups that pass the READ check, so the result may be a subset of all
		// groups or empty.
		Collection<SvaceProjectGroup> allowed = new ArrayList<SvaceProjectGroup>();

		session.sessionLock.lock();
		try {
			Collection<SvaceProjectGroup> groups = man.getProjects().listGroups();
			for (SvaceProjectGroup g : groups) {
				try {
					// A denied group makes validateSession throw; the exception is caught per
					// group, so one protected group skips only itself instead of failing the whole
					// listing.
					cont.validateSession(session, Permission.READ, g.ID, null);
					allowed.add(g);
				} catch (SvaceAPIException ex) {
					/* skip protected group */
				}
			}
		} finally {
			session.sessionLock.unlock();
		}

		return allowed;
	}

	public SvaceProjectGroup getProjectGroup(SvaceUserSession session, long groupID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Scoped to the group: the project argument is null.
			cont.validateSession(session, Permission.READ, groupID, null);
			return man.getProjects().getGroup(groupID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public SvaceProject getProject(SvaceUserSession session, long pID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Scoped to the project: the group argument is null.
			cont.validateSession(session, Permission.READ, null, pID);
			return man.getProjects().getProject(pID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public long addProjectGroup(SvaceUserSession session, String name, String description) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Creating a group needs ADMIN with no group or project scope.
			cont.validateSession(session, Permission.ADMIN, null, null);
			return man.getProjects().addGroup(name, description).ID;
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void changeProjectGroup(SvaceUserSession session, long groupID, String newName, String newDescription) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Renaming needs ADMIN scoped to this group, while deleting a group needs unscoped
			// ADMIN.
			cont.validateSession(session, Permission.ADMIN, groupID, null);
			man.getProjects().modifyGroup(groupID, newName, newDescription);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void deleteProjectGroup(SvaceUserSession session, long ID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			man.getProjects().deleteGroup(ID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public long addProject(SvaceUserSession session, String name, String description, long groupID, String path) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, groupID, null);
			// The ternary is needed because new File(null) throws NullPointerException, so a null
			// path reaches addProject as a null File.
			return man.getProjects().addProject(name, description, groupID, path == null ? null : new File(path)).ID;
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void changeProject(SvaceUserSession session, long projectID, String newName, String newDescription) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Scoped to the project itself; deleteProject instead checks against the project's
			// owning group.
			cont.validateSession(session, Permission.ADMIN, null, projectID);
			man.getProjects().modifyProject(projectID, newName, newDescription);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void deleteProject(SvaceUserSession session, long projectID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// The project is looked up before the permission check so that the ADMIN check can be
			// scoped to the project's group.
			long groupID = man.getProjects().getProject(projectID).groupID;
			cont.validateSession(session, Permission.ADMIN, groupID, null);
			man.getProjects().deleteProject(projectID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	/*---- Users and access rights ----*/
	public LinkedList<SvaceUser> listUsers(SvaceUserSession session, Set<Long> rolesFilter) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			// rolesFilter is passed to the store unchanged; how a null or empty filter is treated
			// is up to listUsers there.
			return man.getUsers().listUsers(rolesFilter);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public LinkedList<SvaceRole> listRoles(SvaceUserSession session) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			return man.getUsers().listRoles();
		} finally {
			session.sessionLock.unlock();
		}
	}

	public LinkedList<SvaceRole> listUserRoles(SvaceUserSession session, long userID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			return man.getUsers().getUserRoles(userID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	// TODO: get user info

	public long addUser(SvaceUserSession session, String name, String pass) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			return man.getUsers().addUser(name, pass);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void modifyUser(SvaceUserSession session, long ID, String pass) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			// Adds an IsSelfUpdater for this user ID on top of the ADMIN requirement;
			// validateSession decides how the two combine.
			cont.validateSession(session, Permission.ADMIN, null, null, new IsSelfUpdater(ID));
			// updateUser is keyed by user name, so the ID is first resolved to the stored user's
			// name.
			man.getUsers().updateUser(man.getUsers().getUserByID(ID).name, pass);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void deleteUser(SvaceUserSession session, long ID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			man.getUsers().removeUser(ID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public long addRole(SvaceUserSession session, String name, String desc) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			return man.getUsers().addRole(name, desc);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void deleteRole(SvaceUserSession session, long gID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			man.getUsers().removeRole(gID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void removeUserRole(SvaceUserSession session, long userID, long roleID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			man.getUsers().removeRoleFromUser(userID, roleID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void addUserRole(SvaceUserSession session, long userID, long roleID) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			man.getUsers().addRoleToUser(userID, roleID);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public Set<SvaceUserPermission> listRolePermissions(SvaceUserSession session, long roleID) throws SvaceAPIException {
		UserPermissions perms;
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			perms = man.getUsers().listPermissionForRole(roleID);
		} finally {
			session.sessionLock.unlock();
		}
		// Only the store lookup runs under the lock; the permission set is built from perms after
		// unlocking.
		return perms.getPermissionList();
	}

	public void revokePermission(SvaceUserSession session, long roleID, PermScope scope, long data) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			// Revoking is keyed by role, scope and data alone and takes no Permission value.
			man.getUsers().removeRolePermission(roleID, scope, data);
		} finally {
			session.sessionLock.unlock();
		}
	}

	public void grantPermission(SvaceUserSession session, long roleID, Permission permission, PermScope scope, long data) throws SvaceAPIException {
		session.sessionLock.lock();
		try {
			cont.validateSession(session, Permission.ADMIN, null, null);
			// The store takes the permission last, after role, scope and data, unlike this
			// method's parameter order.
			man.getUsers().addRolePermission(roleID, scope, data, permission);
		} finally {
			session.sessionLock.unlock();
		}
	}
}

/*
 * Declares user, role and permission management for the server. Users and roles are looked up from
 * name to ID, and most later calls take those IDs. Roles are attached to users, and each role
 * carries permissions scoped by a PermScope and an item ID. A user's effective rights come back as
 * UserPermissions, which checkPermissionsExpandable then tests against a requested Permission.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.util.LinkedList;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;
import ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers.AdditionalPermissionChecker;

public interface IServerUserManager {
    public long getUserID(String user) throws SvaceAPIException;
    
    public long getRoleID(String role) throws SvaceAPIException;

    public long addUser(String userName, String password) throws SvaceAPIException;
    
    public void updateUser(String userName, String password) throws SvaceAPIException;

    public long addRole(String roleName, String description) throws SvaceAPIException;

    public void addRoleToUser(long userID, long roleID) throws SvaceAPIException;

    public LinkedList<SvaceRole> getUserRoles(long userID) throws SvaceAPIException;

    /**
     * Takes both user name and password, so the result depends on the credentials given.
     */
    public UserPermissions getUserPermissions(String user, String password) throws SvaceAPIException;

    /**
     * A role permission is keyed by role, scope and item ID, and removeRolePermission takes that
     * same key without the Permission.
     */
    public void addRolePermission(long roleID, PermScope scope, long idOfPermItem, Permission permission) throws SvaceAPIException;

    public void removeUser(long userID) throws SvaceAPIException;

    public void removeRoleFromUser(long userID, long roleID) throws SvaceAPIException;

    public void removeRolePermission(long roleID, PermScope scope, long idOfPermItem) throws SvaceAPIException;

    public  void removeRole(long roleID) throws SvaceAPIException;

    /**
     * Takes a set of user IDs and returns the matching users.
     */
    public LinkedList<SvaceUser> listUsers(Set<Long> ids) throws SvaceAPIException;

    public LinkedList<SvaceRole> listRoles() throws SvaceAPIException;

    public UserPermissions listPermissionForRole(long roleID) throws SvaceAPIException;

    public SvaceUser getUserByID(long userID) throws SvaceAPIException;

    /**
     * groupID and projectID are boxed Long values, so either may be passed as null. The extra
     * checker is given as a callback.
     */
    public boolean checkPermissionsExpandable(SvaceUserSession session, UserPermissions perms, Permission permToCheck, Long groupID, Long projectID, AdditionalPermissionChecker buildCheckCallback) throws SvaceAPIException;

    public UserPermissions listPermissionForUser(long userID) throws SvaceAPIException;

    /**
     * These take the ID of a project group or project, matching the IDs used as permission items.
     */
    public void removeProjectGroup(long projectGroupID) throws SvaceAPIException;

    public void removeProject(long projectID) throws SvaceAPIException;
}

/*
 * Base type for an extra permission test that decides, from a session and a user's permissions,
 * whether an action is allowed.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;

public abstract class AdditionalPermissionChecker {
  public abstract boolean check(SvaceUserSession session, UserPermissions auth) throws SvaceAPIException;
}

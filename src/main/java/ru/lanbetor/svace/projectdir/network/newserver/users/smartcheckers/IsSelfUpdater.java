/*
 * Passes the extra check only when the permissions belong to the user id fixed at construction;
 * the session argument is not consulted.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users.smartcheckers;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;

public class IsSelfUpdater extends AdditionalPermissionChecker {
  /**
   * Id of the only user allowed to pass, compared with UserPermissions.userID.
   */
  private final long updateableUserID;

  public IsSelfUpdater(long iD) {
    updateableUserID = iD;
  }

  @Override
  public boolean check(SvaceUserSession session, UserPermissions auth) throws SvaceAPIException {
    if (auth.userID == updateableUserID) {
      return true;
    }
    return false;
  }
}

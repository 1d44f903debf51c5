/*
 * Keeps one user's permission levels in three maps, one per scope (server, group and project),
 * each keyed by a long that identifies the target. addPermission picks the map through
 * getPermissionMap and only ever raises a stored level, so grants applied in any order leave the
 * greatest one for each key. Readers get single lookups, read-only views of the group and project
 * maps, or a flat set from getPermissionList, which walks each scope in turn.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceUserPermission;

public class UserPermissions {
  private final Map<Long, Permission> serverPermission = new HashMap<>();
  private final Map<Long, Permission> groupPermission = new HashMap<>();
  private final Map<Long, Permission> projectPermission = new HashMap<>();

  public final long userID;

  UserPermissions(long userID) {
    this.userID = userID;
  }

  /**
   * A null perm is rejected before any map is touched. The existing entry, which is null when the
   * key is new, is replaced only if perm.greater(old) returns true, so a later grant that is not
   * greater for the same key is ignored.
   */
  void addPermission(PermScope scope, long data, Permission perm) throws SvaceAPIException {
    if (perm == null) {
      throw new SvaceAPIException("Internal error; null permission applied");
    }
    Map<Long, Permission> container = getPermissionMap(scope);
    Permission old = container.get(data);
    if (perm.greater(old)) {
      container.put(data, perm);
    }
  }

  private Map<Long, Permission> getPermissionMap(PermScope scope) throws SvaceAPIException {
    switch (scope) {
      case PROJECT:
        return projectPermission;
      case GROUP:
        return groupPermission;
      case SERVER:
        return serverPermission;
      default:
        throw new SvaceAPIException("Internal error; empty permission scope found");
    }
  }

  public Permission getPermission(PermScope scope, long data) throws SvaceAPIException {
    return getPermissionMap(scope).get(data);
  }

  public Permission serverPermission() {
    if (serverPermission.isEmpty()) {
      return null;
    }
    // the server-wide permission is stored under the key -1
    return serverPermission.get(-1L);
  }

  /**
   * Returns a read-only view backed by the live map, so permissions added later through
   * addPermission appear in it.
   */
  public Set<Map.Entry<Long, Permission>> groupPermissions() {
    return Collections.unmodifiableSet(groupPermission.entrySet());
  }

  public Set<Map.Entry<Long, Permission>> projectPermissions() {
    return Collections.unmodifiableSet(projectPermission.entrySet());
  }

  public Set<SvaceUserPermission> getPermissionList() throws SvaceAPIException {
    HashSet<SvaceUserPermission> result = new HashSet<>();
    for (PermScope scope : PermScope.values()) {
      for (Map.Entry<Long, Permission> data : getPermissionMap(scope).entrySet()) {
        result.add(compile(data.getKey(), data.getValue(), scope));
      }
    }
    return result;
  }

  private SvaceUserPermission compile(Long key, Permission value, PermScope scope) {
    return new SvaceUserPermission(scope, key, value);
  }
}

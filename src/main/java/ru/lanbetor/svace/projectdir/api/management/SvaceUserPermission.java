package ru.lanbetor.svace.projectdir.api.management;

import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;

/**
 * An instance of this class encapsulates an access right within some scope.
 */
public class SvaceUserPermission {

	/**
	 * This field specifies the scope of the permission.
	 */
	public final PermScope scope;
	/**
	 * This field specifies exact target of the permission within its scope.
	 */
	public final long data;
	/**
	 * This field specifies permission type.
	 */
	public final Permission permission;

	/**
	 * No argument is checked. What data identifies depends on scope, so always read it together
	 * with scope.
	 */
	public SvaceUserPermission(PermScope scope, long data, Permission permission) {
		this.scope = scope;
		this.data = data;
		this.permission = permission;
	}

}

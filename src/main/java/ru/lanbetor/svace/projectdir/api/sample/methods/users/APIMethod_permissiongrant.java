/*
 * Web API handler that adds a permission to a role. run reads four POST fields and converts the
 * role, scope and permission through toLong, mapping scope and permission through their frombyte
 * lookups. It converts the target ID only for scopes other than server-wide, then hands all five
 * values to the admin API's grantPermission. A fixed JSON OK body follows. getParameters builds
 * its permission help text from the enum's own asbyte codes.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_permissiongrant extends WebAPIMethod{

	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		
		String roleIDS = postParms.get("role_id");
		String scopeS = postParms.get("permission_scope");
		String dataS = postParms.get("permission_data");
		String permissionS = postParms.get("permission");

		long roleID = toLong(roleIDS);
		// The long is cast to a byte before the lookup, so only its low 8 bits reach frombyte: 2
		// stays 2, and 258 also becomes 2.
		PermScope scope = PermScope.frombyte((byte) toLong(scopeS));
		// This uses the same byte narrowing as scope; the codes offered to callers in
		// getParameters come from Permission.asbyte.
		Permission permission = Permission.frombyte((byte) toLong(permissionS));
		long data;
		// Server-wide scope names no object, so -1 is passed and permission_data is not converted.
		// Any other scope takes its target ID from permission_data through toLong.
		if(scope != PermScope.SERVER)
			data = toLong(dataS);
		else
			data = -1;
		
		// grantPermission takes its arguments in the order role, permission, scope, target, which
		// differs from the order in which they were read above. If it throws, run exits before the
		// OK body is built.
		context.svaceAPI.getAdminAPI().grantPermission(session, roleID, permission, scope, data);
		
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\"}");

		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method allows you to grant a specific permission to a specific role. A command line equivalent is 'svace server admin grant-permission'";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		result.add(new MethodParameter("role_id", "Numerical ID of the role you want to add permission to.", true, ARGTYPE.POST));
		result.add(new MethodParameter("permission_scope", "Scope you want the new permission to apply to. Must be on of '"
				+ "0' (Server-wide permission), '1' (project group-wide permission)"
				+ " or '2' (project-wide permission).", true, ARGTYPE.POST));
		result.add(new MethodParameter("permission_data", "Numerical ID of project group or project you want permission to apply to."
				+ " This parameter must be set if you want to set project group-wide permission or project-wide permission.", false, ARGTYPE.POST));

		// The permission codes are inserted from Permission.asbyte when this set is built, so the
		// help text follows the enum rather than fixed digits.
		result.add(new MethodParameter("permission", "Permission you want to set. Must be one of '"+Permission.ADMIN.asbyte()+"' for admin permission,"
				+ " '"+Permission.MODIFY.asbyte()+"' for write access permission,"
				+ " '"+Permission.READ.asbyte()+"' for read permission.", true, ARGTYPE.POST));
		
		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return null;
	};
}

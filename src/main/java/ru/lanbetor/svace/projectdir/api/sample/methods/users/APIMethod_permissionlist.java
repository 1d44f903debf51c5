/*
 * Web API handler that returns the permissions of one role. run converts the GET field role with
 * toLong, asks the admin API for that role's permission set, and writes it as a JSON array under
 * "permissions" using the shared PermissionSerializer. getResponseType describes the same key with
 * the same serializer, so the documentation and the output share one element format.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceUserPermission;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_permissionlist extends WebAPIMethod{

	private static final PermissionSerializer serializer = new PermissionSerializer();
	
	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		
		// Unlike the grant and revoke handlers, the role ID comes from the GET parameters, and
		// under the name role rather than role_id.
		String roleIDS = getParms.get("role");
		
		// The conversion happens before the admin call, so an exception from toLong ends run
		// before listRolePermissions is reached.
		long roleID = toLong(roleIDS);
		// The result is a Set, so the order of the JSON array is whatever order that set iterates
		// in.
		Set<SvaceUserPermission> permissions = context.svaceAPI.getAdminAPI().listRolePermissions(session, roleID);
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\", \"permissions\":");
		assembleArray(permissions, builder, serializer);
		// Closes the outer object opened with the status key; the permissions array sits between.
		builder.append("}");
		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to list permissions, available to the specified role.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		// true marks role as required, consistent with run, which passes it straight to toLong.
		result.add(new MethodParameter("role", "Numerical ID of role you want to get list of permissions for."
				+ " A command line equivalent is 'svace server admin role [ROLE-NAME] --list-permissions'", true, ARGTYPE.GET));
		
		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		// Uses the same static serializer instance as run.
		return new NamedResponseField("permissions", "List of permissions for the specified role.", new FieldTypeArray(serializer));
	};
}

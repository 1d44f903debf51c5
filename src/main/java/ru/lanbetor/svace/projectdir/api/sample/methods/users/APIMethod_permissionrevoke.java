/*
 * Web API handler that removes a role's permissions on one resource. run reads the role, scope and
 * optional target ID from POST fields, maps the scope byte through PermScope.frombyte, and calls
 * the admin API's revokePermission. Unlike the grant handler, no permission level is read or
 * passed, so the call is keyed only by role, scope and target. A fixed JSON OK body is returned
 * once the call completes.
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
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_permissionrevoke extends WebAPIMethod{

	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		
		String roleIDS = postParms.get("role_id");
		String scopeS = postParms.get("permission_scope");
		String dataS = postParms.get("permission_data");

		long roleID = toLong(roleIDS);
		// The cast keeps only the low 8 bits of the converted long: 1 stays 1, while 257 also
		// becomes 1.
		PermScope scope = PermScope.frombyte((byte) toLong(scopeS));
		long data;
		// For server-wide scope the target is fixed at -1 and dataS is not converted. For the
		// other scopes, its value picks the project group or project.
		if(scope != PermScope.SERVER)
			data = toLong(dataS);
		else
			data = -1;
		
		// The arguments are role, scope and target. An exception from this call leaves run before
		// the OK body is built.
		context.svaceAPI.getAdminAPI().revokePermission(session, roleID, scope, data);
		
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\"}");

		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		// The text warns that a permission held at a wider scope still gives access after a
		// narrower one is revoked; run only revokes at the scope and target it is given.
		return "This method allows you to revoke all access permissions to a specific resource from a specific role. A command line equivalent is 'svace server admin revoke-permission'."
				+ " Note, that if this role already has access permissions for a higher-level object (e.g. you revoke permissions for a project group access, and a role already has permissions for server-wide access), "
				+ "all users with this role will still have access to the specified resource during to inheritance of permissions to a higher-level object.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		result.add(new MethodParameter("role_id", "Numerical ID of the role you want to revoke permission from.", true, ARGTYPE.POST));
		result.add(new MethodParameter("permission_scope", "Scope you want to revoke the permission on. Must be on of '"
				+ "0' (Server-wide permission), '1' (project group-wide permission)"
				+ " or '2' (project-wide permission).", true, ARGTYPE.POST));
		// Marked optional because server scope does not use it; run converts it only when the
		// scope is not SERVER.
		result.add(new MethodParameter("permission_data", "Numerical ID of project group or project you want revoke permission on."
				+ " This parameter must be set if you want to revoke project group-wide permission or project-wide permission.", false, ARGTYPE.POST));

		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		return null;
	};
}

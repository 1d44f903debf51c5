/*
 * Serves the role listing. run either lists the roles of one user, when the optional user GET
 * parameter is present, or lists every role on the server, and writes the result as a JSON object
 * whose roles field is an array. A single shared RoleSerializer renders each role and, through
 * getResponseType, also describes the array's element fields, so the documented shape and the
 * emitted shape come from the same object.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_rolelist extends WebAPIMethod {
	/**
	 * Static and shared by every call; in its shown code, RoleSerializer keeps no per-request
	 * fields of its own.
	 */
	private static final RoleSerializer serializer = new RoleSerializer();

	@Override
	public String getDescription() {
		return "This method is used to list all roles on the server or just roles some specific user has.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("user", "Numerical ID of the user you want to list roles for. If not set, you will receive all available roles on the server.", false, MethodParameter.ARGTYPE.GET));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("roles", "Requested list of roles.", new FieldTypeArray(serializer));
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		LinkedList<SvaceRole> roles;
		String userIDS = getParms.get("user");
		// Only an absent parameter selects the full list. An empty value still reaches parseLong
		// and fails as malformed, so a request with user= gets an error rather than all roles.
		if (userIDS!= null) {
			long userID;
			try {
				userID = Long.parseLong(userIDS);
			}
			catch (NumberFormatException e) {
				throw new SvaceAPIException("Bad request: malformed user ID provided!");
			}

			roles = context.svaceAPI.getAdminAPI().listUserRoles(session, userID);
		}
		else
			roles = context.svaceAPI.getAdminAPI().listRoles(session);

		StringBuilder builder = new StringBuilder();
		// The output shape is {"status": "OK", "roles":[...]}, with the array text written by
		// assembleArray between this prefix and the closing brace.
		builder.append("{\"status\": \"OK\", \"roles\":");
		assembleArray(roles, builder, serializer);
		builder.append("}");
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
	}
}

/*
 * Takes a role away from a user. run reads user_id and role_id from the POST parameters, turns
 * each into a long through the inherited toLong, and calls the admin API's removeUserRole with the
 * caller's session. Once that returns, it replies with a bare OK status in JSON. getParameters
 * lists both IDs as required POST parameters, and getResponseType reports no named result.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_userroleremove extends WebAPIMethod {
	@Override
	public String getDescription() {
		return "This method is used to remove a specific role from a specific user.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("user_id", "Numerical ID of the user you want to remove role from.", true, MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("role_id", "Numerical ID of the role you want to remove from the specified user.", true, MethodParameter.ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return null;
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String userIDS = postParms.get("user_id");
		String roleIDS = postParms.get("role_id");
		
		// Both strings reach toLong unchecked, possibly as null when a key is missing, so toLong's
		// handling decides the error. user_id goes first, so if toLong throws, a bad user ID is
		// reported before a bad role ID.
		long userID = toLong(userIDS);
		long roleID = toLong(roleIDS);

		// The success text is assembled only after the removal returns, so a thrown error is never
		// paired with an OK body.
		context.svaceAPI.getAdminAPI().removeUserRole(session, userID, roleID);

		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\"}");

		// The body is exactly {"status": "OK"}, sent with the content type application/json.
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
	}
}

/*
 * Sets a new password for a user. run reads user_id and pass from the POST parameters and resolves
 * user_id either as a numeric ID or as the literal self, meaning the session's own user. It passes
 * both to the admin API under the caller's session. A success yields a bare OK status in JSON, and
 * getResponseType reports no named result.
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

public class APIMethod_usermodify extends WebAPIMethod {
	@Override
	public String getDescription() {
		return "This method is used to update a specific user's password.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("user_id", "Numerical ID of user you want to update password for. "
				+ "May also take 'self' value; this will lead to updating password for the currently logged user.", true, MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("pass", "Literal new password for the user you want to update.", true, MethodParameter.ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return null;
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String uIDS = postParms.get("user_id");
		String pass = postParms.get("pass");

		// Both values must be non-null and non-empty. user_id is checked first, so a request
		// missing both gets the error from the outer else.
		if (uIDS != null && !uIDS.isEmpty()) {
			if (pass != null && !pass.isEmpty()) {
				long uID;
				try {
					uID = Long.parseLong(uIDS);
				}
				catch (NumberFormatException e) {
					// The self fallback is reached only through a failed parse, and the match is
					// case-sensitive. "self" maps to the session's user ID, "Self" or "abc" raise
					// the malformed-id error, and "42" never reaches this point.
					if (!"self".equals(uIDS))
						throw new SvaceAPIException("Malformed user id provided!");
					
					uID = session.getUserID();
				}
				
				// uID is definitely assigned on both paths, either by the parse or by the
				// fallback, since every other catch path throws.
				context.svaceAPI.getAdminAPI().modifyUser(session, uID, pass);
		
				StringBuilder builder = new StringBuilder();
				builder.append("{\"status\": \"OK\"}");
		
				return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
			}
			else
				throw new SvaceAPIException("User password not set!");
		}
		else
			throw new SvaceAPIException("User name not set!");
	}
}

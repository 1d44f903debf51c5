/*
 * Handles a web API request that deletes one role. run reads role_id from the POST parameters,
 * parses it as a long and asks the admin API to delete that role under the caller's session. It
 * then replies with a bare OK status in JSON. getParameters and getDescription describe the single
 * required parameter, and getResponseType reports no named result field.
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

public class APIMethod_roledelete extends WebAPIMethod {
	@Override
	public String getDescription() {
		return "This method is used to delete a specific role from the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("role_id", "Numerical ID of the role you want to delete.", true, MethodParameter.ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		// No named result, because the reply body carries only the status field.
		return null;
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String gIDS = postParms.get("role_id");
		// A missing key and an empty string are treated the same way, and both fall to the final
		// else, which raises the not-set error.
		if (gIDS!= null && !gIDS.isEmpty()) {
			long gID;
			try {
				// Long.parseLong accepts only an optional sign followed by digits, so "7" gives 7.
				// Values such as " 7", "7.0" or a number past Long.MAX_VALUE throw
				// NumberFormatException, which becomes the malformed-id error.
				gID = Long.parseLong(gIDS);
			}
			catch (NumberFormatException e) {
				throw new SvaceAPIException("Malformed role id provided!");
			}
			
			// The OK body is built only after this call returns, so a delete that throws never
			// yields a success reply.
			context.svaceAPI.getAdminAPI().deleteRole(session, gID);
	
			StringBuilder builder = new StringBuilder();
			builder.append("{\"status\": \"OK\"}");
	
			return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
		}
		else
			throw new SvaceAPIException("Role ID not set!");
	}
}

/*
 * Deletes one user. run reads user_id from the POST parameters, parses it as a long and has the
 * admin API delete that user under the caller's session, then answers with a bare OK status in
 * JSON. getParameters declares user_id as the only required POST parameter, and getResponseType
 * reports no named result.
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

public class APIMethod_userdelete extends WebAPIMethod {
	@Override
	public String getDescription() {
		return "This method is used to delete a specific user from the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("user_id", "Numerical ID of the user you want to delete.", true, MethodParameter.ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		// Null here means the reply carries no named payload beyond the status field.
		return null;
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String uIDS = postParms.get("user_id");
		// A missing key and an empty string are treated alike, and both end in the not-set error
		// at the bottom.
		if (uIDS!= null && !uIDS.isEmpty()) {
			long uID;
			try {
				// Only an optional sign plus digits will parse, so "12" gives 12. Input such as
				// "12 " or a value beyond the long range throws and becomes the malformed-id
				// error.
				uID = Long.parseLong(uIDS);
			}
			catch (NumberFormatException e) {
				throw new SvaceAPIException("Malformed user id provided!");
			}
			
			context.svaceAPI.getAdminAPI().deleteUser(session, uID);
	
			StringBuilder builder = new StringBuilder();
			builder.append("{\"status\": \"OK\"}");
	
			return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
		}
		else
			throw new SvaceAPIException("User ID not set!");
	}
}

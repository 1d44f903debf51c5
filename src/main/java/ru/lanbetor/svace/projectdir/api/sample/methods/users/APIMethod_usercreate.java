/*
 * Creates a user from the POST parameters login and pass. run checks that both are present and
 * non-empty, then hands them to the admin API under the caller's session. It returns the numeric
 * ID it gets back inside a JSON object, and getResponseType documents that ID as the user_id
 * number field.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_usercreate extends WebAPIMethod {
	@Override
	public String getDescription() {
		return "This method is used to create a new user on the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("login", "Literal login name of the user you want to create. Must be unique on server.", true, MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("pass", "Literal password for the user you want to create.", true, MethodParameter.ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("user_id", "Numerical ID of a newly-created user.", FieldType.NUMBER);
	}
	
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String name = postParms.get("login");
		String pass = postParms.get("pass");

		// Login is checked before password, so a request missing both reports only "Login not
		// set!". A value made only of spaces counts as set, because isEmpty does not trim.
		if (name!= null && !name.isEmpty()) {
			if (pass != null && !pass.isEmpty()) {
				// The ID is written unquoted as a JSON number, so an ID of 17 gives the body
				// {"status": "OK", "user_id":17}. If addUser throws, no body is built.
				long uID = context.svaceAPI.getAdminAPI().addUser(session, name, pass);

				StringBuilder builder = new StringBuilder();
				builder.append("{\"status\": \"OK\", \"user_id\":");
				builder.append(uID);
				builder.append("}");
				return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
			}
			else
				throw new SvaceAPIException("User password not set!");
		}
		else
			throw new SvaceAPIException("Login not set!");
	}
}

/*
 * Web API handler that creates a role. run takes the name and description from POST fields and
 * rejects a missing or empty name. It passes both to the admin API's addRole and sends the
 * returned ID back as role_id in the JSON body. getResponseType documents that numeric field, and
 * getParameters marks only the name as required.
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
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_rolecreate extends WebAPIMethod{

	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String name = postParms.get("name");
		String desc = postParms.get("desc");
		// Checking isEmpty as well as null makes "" fail here too. A name made only of spaces,
		// such as "  ", still passes on to addRole.
		if(name == null || name.isEmpty())
			throw new SvaceAPIException("Role name not set!");
		// desc may be null here and is forwarded unchanged. The role is created before any output
		// is built, so an exception from addRole means nothing is written.
		long gID = context.svaceAPI.getAdminAPI().addRole(session, name, desc);
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\", \"role_id\":");
		// The ID is appended as a bare number; an ID of 7 gives {"status": "OK", "role_id":7}.
		builder.append(gID);
		builder.append("}");
		
		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to create a new role on the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		result.add(new MethodParameter("name", "Literal name of the role you want to create. Must be unique on server.", true, ARGTYPE.POST));
		result.add(new MethodParameter("desc", "Literal description of the role you want to create.", false, ARGTYPE.POST));

		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		// Describes only the role_id field the body adds next to the status key, typed NUMBER to
		// match the unquoted append in run.
		return new NamedResponseField("role_id", "Numerical ID of a newly-created role.", FieldType.NUMBER);
	};
}

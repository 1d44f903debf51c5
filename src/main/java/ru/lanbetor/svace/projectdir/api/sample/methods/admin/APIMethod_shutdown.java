/*
 * Web API handler that stops or restarts the server. run validates the POST field restart and
 * passes its boolean meaning, together with the caller's session, to the API's shutdown call. A
 * fixed JSON OK body is returned afterwards. getParameters documents the single required field,
 * and getResponseType returns null since no data fields are sent back.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_shutdown extends WebAPIMethod{

	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String restart_s = postParms.get("restart");
		// The parameter must be present and be either "true" or "false", in any letter case.
		if(restart_s == null || !("true".equalsIgnoreCase(restart_s) || "false".equalsIgnoreCase(restart_s)))
			throw new SvaceAPIException("While performing a shutdown, 'restart' parameter with 'false' value is required.");
		// "true", in any letter case, requests a restart; "false" means a plain shutdown.
		context.svaceAPI.shutdown(session, "true".equalsIgnoreCase(restart_s));
		// This line is reached only after shutdown returns; if that call throws, the
		// SvaceAPIException leaves run instead.
		return new NanoHTTPD.Response(Status.OK, "application/json", "{\"status\": \"OK\"}");
	}

	@Override
	public String getDescription() {
		return "This method is used to shutdown or restart the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		// true makes restart a required parameter, in line with the null rejection at the top of
		// run.
		result.add(new MethodParameter("restart", "Shows if server should perform shutdown or restart. Must be either 'true' or 'false'.", true, ARGTYPE.POST));

		return result;
	}
	

	@Override
	public NamedResponseField getResponseType() {
		return null;
	};
}

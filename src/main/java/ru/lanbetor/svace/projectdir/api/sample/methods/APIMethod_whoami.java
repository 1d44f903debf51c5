/*
 * Reports the user of the calling session as {"status": "OK", "user": ...}, with the value
 * serialized by WebAPI.jsonise; no request parameters are read.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.TypePrimitiveString;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;

public class APIMethod_whoami extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        StringBuilder res = new StringBuilder();
        
        res.append("{\"status\": \"OK\", \"user\": ");
        // jsonise appends the user straight into res, so the prefix must be written first and the
        // closing brace added afterwards.
        WebAPI.jsonise(session.getUser(), res);
        res.append("}");
        return new Response(Response.Status.OK, "application/json", res.toString());
	}

	@Override
	public String getDescription() {
		return "This method allows user to get username for the session he is currently logged in.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		// An immutable empty set, so the method is listed with no parameters.
		return Collections.emptySet();
	}

	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("user", "Name of user of the active session", new TypePrimitiveString());
	}

}

package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;

/**
 * This API method allows current user to close session, after which the session cookies provided
 * in this session become invalid. If session cookies are specified, but are already invalid, nothing happens.
 */
public class APIMethod_close extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session,
			WebAPI context) throws SvaceAPIException {
		//No parameters used; just drop the session
		if (session != null) context.svaceAPI.closeSession(session);
		Response result = new Response(Response.Status.OK, "application/json", 
				"{\"status\": \"OK\"}");
		// A 1970 expiry makes the client drop the cookie at once. Both cookies are always sent, so
		// stale ones are cleared even when there was no session.
		result.addCookie("sid=no; expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly");
		result.addCookie("sidset=0; expires=Thu, 01 Jan 1970 00:00:00 GMT");
		return result;
	}
	

	@Override
	public boolean isSessionRequired() {
		// Callable without a session, so a client holding expired cookies can still call this and
		// have them cleared.
		return false;
	}


	@Override
	public String getDescription() {
		return "This method closes currently active session. Authentication cookies become invalid and are dropped by this method. If invalid authentication cookies are provided, no error occures.";
	}


	@Override
	public NamedResponseField getResponseType() {
		return null;
	}


	@Override
	public Set<MethodParameter> getParameters() {
		return Collections.emptySet();
	}
}

/*
 * Logs a client in: any session already attached to the request is closed, a new session is
 * created from the posted user and key, and its id is sent back in a cookie with a JSON OK body.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_authenticate extends WebAPIMethod {
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms,
								  String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		// discard current session if we have one
		if (session != null) {
			try {
				context.svaceAPI.closeSession(session);
			} catch (SvaceAPIException e) {
				// A failed close is only logged, so the login itself still goes ahead.
				context.getLogger().log("Failed to close session: " + e.getMessage(), ILogger.MessageType.ERROR);
			}
		}
		String user = postParms.get("user");
		String password = postParms.get("key");
		// create new session and set its cookie
		session = context.svaceAPI.prepareNewSession("Web client [" + remoteAddress + "]", user, password);
		NanoHTTPD.Response result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", "{\"status\": \"OK\"}");
		// The session id cookie is HttpOnly and limited to /history; the sidset cookie lacks
		// HttpOnly, so page scripts can see that a session is set without reading its id.
		result.addCookie("sid="+session.getID()+"; Path=/history; HttpOnly");
		result.addCookie("sidset=1; Path=/history;");
		return result;
	}

	@Override
	public boolean isSessionRequired() {
		// No session is needed to call this method, so run must accept a null session.
		return false;
	}

	@Override
	public String getDescription() {
		return "This method is used to create new user sessions. It requires user's login and password and sets authentication cookies if user was authenticated successfully. If user failed to auithenticate, an error response is returned.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		result.add(new MethodParameter("user", "Name user tries to login with. This user must be previously registered on the server with API or CLI.", true, MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("key", "Password user tries to login with.", true, MethodParameter.ARGTYPE.POST));
		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		// no data is returned in response body
		return null;
	}
}

/*
 * Web API handler that lists the sessions of logged-in users, optionally narrowed by role. run
 * fetches the active sessions. If the GET field roles is present, it asks the admin API for the
 * users holding those roles and keeps only sessions whose user name is among them. The remaining
 * sessions are written as a JSON array by the shared ActiveUserSerializer, and getResponseType
 * reports the same serializer.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceActiveUserSessionData;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response.Status;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_activeuserlist extends WebAPIMethod{
	
	private static final ActiveUserSerializer serializer = new ActiveUserSerializer();
	
	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		
		// removeIf below edits this collection in place, so getActiveUsers must return a
		// collection that supports removal.
		Collection<SvaceActiveUserSessionData> users = context.svaceAPI.getActiveUsers(session);
		String roles = getParms.get("roles");
		// "roles" is read as in APIMethod_userlist; the active users listUsers does not give are dropped.
		if (roles != null) {
			Set<Long> filterRoles = new HashSet<Long>();
			// listUsers takes a Set of Long, so each Integer from makeFilter is widened; 3 becomes
			// 3L.
			for (Integer i : makeFilter(roles))
				filterRoles.add(i.longValue());
			// Sessions are matched by name. A session stays only if its user field equals the name
			// of some listed user, so a role filter that matches no users empties the result.
			Set<String> names = new HashSet<String>();
			for (SvaceUser user : context.svaceAPI.getAdminAPI().listUsers(session, filterRoles))
				names.add(user.name);
			users.removeIf(user -> !names.contains(user.user));
		}

		// This point is reached with the full session list when roles is absent, or with the
		// filtered list otherwise. The users key is written in both cases, followed by what
		// assembleArray appends.
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\", \"users\":");
		assembleArray(users, builder, serializer);
		builder.append("}");
		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to list all currenlty logged in users on the server.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		result.add(new MethodParameter("roles", "Comma-separated numerical ID's of roles you want to list users for. If not set,"
				+ " you will receive the list of all users on the server. NOTE, that svace server may reject your request if this list is too long."
				+ " Currently this list may not contain more than 5 role IDs.", false, ARGTYPE.GET));
		
		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		// The response type uses the same static serializer as run, so the documented element
		// fields are the ones actually written.
		return new NamedResponseField("users", "List of active users.", new FieldTypeArray(serializer));
	};
}

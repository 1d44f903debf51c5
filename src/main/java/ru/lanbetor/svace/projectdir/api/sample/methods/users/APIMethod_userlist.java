/*
 * Lists users, optionally narrowed to those holding any role in a given set. run turns the
 * comma-separated roles GET parameter into a set of IDs through makeFilter, widens them to longs
 * and passes the set to the admin API; when the parameter is absent it passes null instead. The
 * users come back as a JSON array rendered by a shared UserSerializer, the same object
 * getResponseType uses to describe each element.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_userlist extends WebAPIMethod {
	/**
	 * One static instance serves every request and also the response description.
	 */
	private static final UserSerializer serializer = new UserSerializer();

	@Override
	public String getDescription() {
		return "This method is used to list all users on the server or just users having any of the specified roles.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		result.add(new MethodParameter("roles", "Comma-separated numerical ID's of roles you want to list users for. If not set, you will receive the list of all users on the server. NOTE, that svace server may reject your request if this list is too long. Currently this list may not contain more than 5 role IDs.", false, MethodParameter.ARGTYPE.GET));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("users", "Requested list of users.", new FieldTypeArray(serializer));
	}

	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		Set<Long> filterRoles;
		String roles = getParms.get("roles");
		// An absent parameter leaves the filter null, and null is what selects the unfiltered
		// list. Any present value, even an empty one, goes through makeFilter.
		if (roles != null) {
			Set<Integer> filterRolesI = makeFilter(roles);
			// makeFilter yields Integer IDs while listUsers takes Long values, so each ID is
			// widened; for example, {2, 5} becomes {2L, 5L}. A HashSet keeps no order, so the
			// order of the filter carries no meaning.
			filterRoles = new HashSet<Long>();
			for (Integer i : filterRolesI)
				filterRoles.add(i.longValue());
		}
		else
			filterRoles = null;
		
		LinkedList<SvaceUser> users = context.svaceAPI.getAdminAPI().listUsers(session, filterRoles);

		StringBuilder builder = new StringBuilder();
		// The array text from assembleArray sits between this prefix and the closing brace, giving
		// {"status": "OK", "users":[...]}.
		builder.append("{\"status\": \"OK\", \"users\":");
		assembleArray(users, builder, serializer);
		builder.append("}");
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
	}
}

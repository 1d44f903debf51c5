/*
 * Web API handler that changes a project's name and description. run reads three POST fields and
 * turns the ID into a long. It then passes the ID, name and description to the admin API's
 * changeProject and answers with a fixed JSON status object. getParameters lists the same three
 * fields, with only the ID marked required. getResponseType returns null because the reply carries
 * nothing beyond the status.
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

public class APIMethod_modifyproject extends WebAPIMethod{

	@Override
	public Response run(Map<String, String> getParms,
			Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		// Neither this field nor the description is checked for null. Both go to changeProject as
		// they are, so that call decides what a missing value means.
		String newName = postParms.get("project_name");
		String newDescription = postParms.get("project_description");
		String sID = postParms.get("project_id");
		long ID;
		// A missing ID fails here, before parsing, so Long.parseLong never receives null.
		if(sID == null)
			throw new SvaceAPIException("Invalid input parameters: project group is not set");
		try {
			// Long.parseLong accepts only an optional sign and decimal digits. "42" gives 42,
			// while " 42" or "4.2" throw, and the catch turns that into an SvaceAPIException
			// quoting the raw text.
			ID = Long.parseLong(sID);
		} catch (NumberFormatException e) {
			throw new SvaceAPIException("Invalid input parameters: ["+sID+"] is not a valid project group identifier.");
		}
		// An SvaceAPIException from changeProject propagates out of run, so the OK body below is
		// built only after this call returns normally.
		context.svaceAPI.getAdminAPI().changeProject(session, ID, newName, newDescription);
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("{\"status\": \"OK\"}");
		
		return new NanoHTTPD.Response(Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to modify a specified project on the server. You may modify both name and description, and at least one of them must be set.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		
		result.add(new MethodParameter("project_name", "New name for the project you want to update. Must be unique among the server.", false, ARGTYPE.POST));
		result.add(new MethodParameter("project_description", "New description for the project you want to update.", false, ARGTYPE.POST));
		// The third argument true marks project_id as the one required parameter; the name and
		// description entries pass false.
		result.add(new MethodParameter("project_id", "Numerical ID of the project you want to update.", true, ARGTYPE.POST));

		return result;
	}
	
	@Override
	public NamedResponseField getResponseType() {
		return null;
	};
}

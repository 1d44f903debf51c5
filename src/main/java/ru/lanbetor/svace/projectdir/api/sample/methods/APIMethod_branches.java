/*
 * Returns as JSON the names of all branches in the project named by the request's project
 * parameter.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeBranch;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_branches extends WebAPIMethod {
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms,
								  String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		StringBuilder builder = new StringBuilder();
		// Parsed from the GET parameters before any output is appended, so a bad project id fails
		// the call without partial JSON.
		long projectID = getProject(getParms);
		builder.append("{\"status\": \"OK\", \"branches\":[");
		boolean notfirst = false;
		// Only the keys of the branch map are used, in that map's iteration order; a project with
		// no branches gives an empty array.
		for(String branch : context.svaceAPI.listBranches(session, projectID).keySet()) {
			// notfirst puts a comma before every entry except the first.
			if(notfirst)
				builder.append(',');
			notfirst = true;
			WebAPI.assembleBranchEntry(builder, branch);
		}
		builder.append("]}");
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method lists branches in the specified project.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		// Documents the same project parameter that run reads.
		describeProjectParameter(result);
		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		// Describes the branches array under the same key that run writes, each element in
		// branch-entry form.
		return new NamedResponseField("branches", "List of branches in the specified project", new FieldTypeArray(
			new FieldTypeBranch()
		));
	}
}

/*
 * Returns the IDs that svaceAPI.getUpdatedProjectsIDs reports for the session, written as a JSON
 * number array; no request parameters are read.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_updatedprojects extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
			SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		// notfirst writes a comma before every ID but the first. IDs 3 and 7 give {"status": "OK",
		// "updated_projects":[3,7]}, and no IDs give an empty array.
		boolean notfirst = false;
		StringBuilder b = new StringBuilder();
		b.append("{\"status\": \"OK\", \"updated_projects\":[");
		for (Long pid : context.svaceAPI.getUpdatedProjectsIDs(session)) {
			if (notfirst)
				b.append(',');
			notfirst = true;
			// IDs are written unquoted, which matches the NUMBER element type declared in
			// getResponseType.
			b.append(String.valueOf(pid));
		}
		b.append("]}");
		return new Response(Response.Status.OK, "application/json", b.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to fetch list of projects which were somehow modified (e.g., new reviews appeared) since last call to this method.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		// A fresh empty set, so the method is listed with no parameters.
		return CollectionUtils.createLinkedHashSet();
	}

	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("updated_projects",
                "List of projects received updates since last call to this method by current user. May be empty if no projects have been updated.",
                new FieldTypeArray(FieldType.NUMBER));
	}

}

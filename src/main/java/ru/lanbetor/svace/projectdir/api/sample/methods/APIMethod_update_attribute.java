/*
 * Sets arbitrary user attributes on a warning. Every POST parameter is treated as an attribute
 * name and its new value. All names are checked for the "user_" prefix, and then the whole POST
 * map goes to svaceAPI.updateWarning with comment and status left null.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_update_attribute extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // Checked first, so an empty POST body is rejected even when warning_id is also missing.
        if (postParms.isEmpty())
            throw new SvaceAPIException("Either nor changes were applyed or responce was not in required POST form.");

        String wID = getParms.get("warning_id");
        if (wID == null)
            throw new SvaceAPIException("Bad request: no warning selected");

        String branch = getBranch(getParms);
        long projectID = getProject(getParms);

        // Only user-defined attributes may be changed through this method
        for (String name : postParms.keySet()) {
            // The loop checks every name before any update is made, so one bad name such as
            // "severity" rejects the whole request and none of the other attributes are written.
            if (!name.startsWith("user_"))
                throw new SvaceAPIException("Svace requires attribute names to start with 'user_'. Attribute ["
                        + name + "] you have provided is bad.");
        }
        // postParms itself is the update map, so the pairs arrive as received, including values
        // that are empty strings.
        context.svaceAPI.updateWarning(session, projectID, branch, wID, null, null, postParms);
        
        return new Response(Response.Status.OK, "application/json", "{\"status\": \"OK\"}");
	}

	@Override
	public String getDescription() {
		return "This method is used to change any attributes of given warning. POST parameters are interpreted as key-value map, where keys are names for attributes you want to update for this warning, and values are new attribute values. Also no way to delete existing attribute, you only can set it to an empty string.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		describeProjectParameter(result);
		describeStreamParameter(result);

		result.add(new MethodParameter("warning_id", "Literal ID of warning you want to update review for.",
				true, MethodParameter.ARGTYPE.GET));

		// Not a literal parameter name: it documents that any name starting with user_ may be
		// posted, and it is marked required because at least one POST attribute must be present.
		result.add(new MethodParameter("*any_user_attribute_name*",
				"You may set any attributes for warning. You will get them in usual updates. Attribute names must start with 'user_'",
				true, MethodParameter.ARGTYPE.POST));

		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		return null;
	}

}

/*
 * Applies a review change to one warning. warning_id comes from the query string, while comment,
 * classification_id, severity_id and action_id come from the POST body. Each ID is turned into its
 * text value through StatusHelper, SeverityHelper or ActionHelper. The classification becomes the
 * status argument, severity and action go into a map under "severity" and "action", and everything
 * is passed in one svaceAPI.updateWarning call. A non-numeric ID is reported with a message
 * pointing to get_value_filter, and an ID with no matching value is reported as out of bounds.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.ActionHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.SeverityHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_update extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        String wID = getParms.get("warning_id");
        if (wID == null)
            throw new SvaceAPIException("Bad request: no warning selected");
        String branch = getBranch(getParms);
        long projectID = getProject(getParms);
        try
        {
            // Holds the review fields sent besides comment and status; a POST value that is absent
            // leaves its key out entirely.
            Map<String, String> updates = new HashMap<String, String>();

            // The comment is taken as is; an empty string is not null, so it counts as a provided
            // action in the check below.
            String comment = postParms.get("comment");
            String status = null;
            {
                String classificationIDS = postParms.get("classification_id");
                if (classificationIDS != null) {
                    // Integer.valueOf throws NumberFormatException for text such as "abc" or an
                    // empty string, and the catch at the end turns that into a SvaceAPIException.
                    Integer classification_id = Integer.valueOf(classificationIDS);
                    // A null result means the number maps to no known classification, so the
                    // request stops before anything is written.
                    String classificationString = StatusHelper.getByID(classification_id);
                    if (classificationString == null)
                        throw new SvaceAPIException("Input value out of bounds");
                    status = classificationString;
                }
            }
            {
                String severityIDS = postParms.get("severity_id");
                if (severityIDS != null) {
                    Integer severity_id = Integer.valueOf(severityIDS);
                    String severityString = SeverityHelper.getByID(severity_id);
                    if (severityString == null)
                        throw new SvaceAPIException("Input value out of bounds");
                    updates.put("severity", severityString);
                }
            }
            {
                String actionIDS = postParms.get("action_id");
                if (actionIDS != null) {
                    Integer action_id = Integer.valueOf(actionIDS);
                    String actionString = ActionHelper.getByID(action_id);
                    if (actionString == null)
                        throw new SvaceAPIException("Input value out of bounds");
                    updates.put("action", actionString);
                }
            }
            // Rejects a request that names a warning but changes nothing. For example, if only
            // warning_id is given, the map is empty and status and comment are null, so this
            // throws before updateWarning is called.
            if (updates.isEmpty() && status == null && comment == null)
                throw new SvaceAPIException("Bad request: no action provided");
            
            context.svaceAPI.updateWarning(session, projectID, branch, wID, comment, status,  updates);

            return new Response(Response.Status.OK,"application/json","{\"status\": \"OK\"}");
        }
        catch (NumberFormatException e)
        {
            throw new SvaceAPIException("Review fields (except comment) must be present as indicies of possible values, provided by get_value_filter method.");
        }
    }

	@Override
	public String getDescription() {
		return "This method is used to post a review update to the specified warning. At least one of the review fileds must be set; otherwise you will receive an error. Multiple fields may be set.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();

		describeProjectParameter(result);
		describeStreamParameter(result);

		result.add(new MethodParameter("warning_id", "Literal ID of warning you want to update review for.",
				true, MethodParameter.ARGTYPE.GET));

		result.add(new MethodParameter("comment", "Text comment for the warning.", false,
				MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("classification_id", "Numerical ID for the new warning classification.",
				false, MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("severity_id", "Numerical ID for the new warning severity.", false,
				MethodParameter.ARGTYPE.POST));
		result.add(new MethodParameter("action_id", "Numerical ID for the new warning action.", false,
				MethodParameter.ARGTYPE.POST));

		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		// The reply carries only the status field, so no response field is described.
		return null;
	}

}

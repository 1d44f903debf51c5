/*
 * Changes the review status of several warnings in one project stream in a single request. run
 * reads a space-separated list of warning IDs and a numeric classification ID from the POST body.
 * It maps the classification ID to its status string through StatusHelper and passes both to
 * svaceAPI.updateWarnings. The reply is a fixed JSON OK object. getParameters describes the
 * expected inputs, and getResponseType returns null because the reply carries no named data field.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to change classification of several warnings.
 */
public class APIMethod_mult_status_change extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        // The ID list is checked before branch and project are read, so a request with no warnings
        // fails first with this message.
        final String wIDs = postParms.get("warnings_id");
        if (wIDs == null) {
            throw new SvaceAPIException("Bad request: no warnings selected");
        }
        final String branch = getBranch(getParms);
        final long projectID = getProject(getParms);
        try {
            final String classificationIDS = postParms.get("classification_id");
            String status = null;
            // A missing classification_id leaves status null, and the check below then rejects the
            // request as having no status.
            if(classificationIDS != null) {
                // A non-numeric value such as "abc" throws NumberFormatException here, and the
                // catch at the end turns it into the API error.
                final Integer classification_id = Integer.valueOf(classificationIDS);
                final String classificationString = StatusHelper.getByID(classification_id);
                // StatusHelper.getByID returns null for an ID it does not know, which is reported
                // as out of bounds.
                if (classificationString == null)
                    throw new SvaceAPIException("Input value out of bounds");
                else status = classificationString;
            }

            if(status == null) {
                throw new SvaceAPIException("Bad request: no status provided");
            }

            // IDs are split on single spaces, so "a b" becomes ["a", "b"]; String.split drops
            // trailing empty strings. The resolved status is passed with a null and an empty map
            // for the other arguments.
            context.svaceAPI.updateWarnings(session, projectID, branch, wIDs.split(" "), null, status, new HashMap<String, String>());
            return new NanoHTTPD.Response(
                NanoHTTPD.Response.Status.OK, "application/json",
                "{\"status\": \"OK\"}"
            );
        } catch (NumberFormatException NFE) {
            // Only NumberFormatException raised inside the try is translated here. Parse errors in
            // branch or project handling happen before the try and are not caught.
            throw new SvaceAPIException(
                "Review fields (except comment) must be present as indicies of possible values, provided by"
                + " get_value_filter method."
            );
        }
    }

    @Override
    public String getDescription() {
        return "This method changes classification of given warnings.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        result.add(new MethodParameter("warnings_id", "List of literal ID of warnings you want to change classification for.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("classification_id", "Numerical ID for the new warning classification.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }
}

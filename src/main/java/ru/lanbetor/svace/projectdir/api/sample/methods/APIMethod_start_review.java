/*
 * Marks one warning as being reviewed by the session's user in a project and replies with a fixed
 * JSON OK object. run takes the warning ID from the POST body and the project and an optional
 * stop_old_reviews flag from the query string. It hands them to svaceAPI.beginWarningReview.
 * getParameters documents the same split between POST and GET arguments, and getResponseType
 * returns null since no data field is returned.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to mark a warning as being reviewed by the current user.
 */
public class APIMethod_start_review extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        final String wID = postParms.get("warning_id");
        // The warning ID is checked before the project is read, so a missing ID is reported first.
        if (wID == null) {
            throw new SvaceAPIException("Bad request: no warning selected");
        }
        final long projectID = getProject(getParms);
        // Only the text "true" in any letter case sets the flag. A missing value, "1" or "yes" all
        // give false.
        final boolean stopOld = "true".equalsIgnoreCase(getParms.get("stop_old_reviews"));
        try {
            context.svaceAPI.beginWarningReview(session, projectID, wID, stopOld);
            return new NanoHTTPD.Response(
                NanoHTTPD.Response.Status.OK, "application/json",
                "{\"status\": \"OK\"}"
            );
        } catch (NumberFormatException NFE) {
            // A NumberFormatException thrown inside beginWarningReview is reported with the same
            // message as the other review methods.
            throw new SvaceAPIException(
                "Review fields (except comment) must be present as indicies of possible values, provided by"
                + " get_value_filter method."
            );
        }
    }

    @Override
    public String getDescription() {
        return "This method is used to mark a warning as currenly being reviewed by current user. The warning"
                + " previously reviewed by this user in this project is no more market as reviewed. If"
                + " stop_old_reviews argument is set, any active reviews by this user in other projects are discarded"
                + " too.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        result.add(new MethodParameter("warning_id", "Literal ID of warning you want to update review for.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("stop_old_reviews", "If this argument is set to 'true', all active user reviews in all projects are dropped", false, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }
}

/*
 * Admin web handler that deletes one project group named by a numeric POST ID. run checks that the
 * ID is present and parses as a long, then calls the admin API's deleteProjectGroup with the
 * caller's session. It answers with a fixed JSON status object once that call returns.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_deletePG extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        String sID = postParms.get("project_group_id");
        // A missing field fails here, before any admin API call is made.
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project group is not set");
        }
        long ID;
        try {
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            // This covers empty, non-numeric and out-of-range text alike; "abc" produces "[abc] is
            // not a valid project group identifier."
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project group identifier.");
        }
        context.svaceAPI.getAdminAPI().deleteProjectGroup(session, ID);
        // The OK body is built only after deleteProjectGroup returns normally; any exception it
        // throws propagates instead of this response.
        StringBuilder builder = new StringBuilder("{\"status\": \"OK\"}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to delete a project group on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_group_id", "Numerical ID of the project group you want to delete.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        // Returns null because the body carries nothing beyond the status field.
        return null;
    }

}

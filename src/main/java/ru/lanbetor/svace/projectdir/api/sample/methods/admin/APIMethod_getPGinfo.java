/*
 * Admin web handler that returns one project group's data as JSON. run takes the group ID from the
 * query string rather than the POST body, parses it, and fetches the group through the admin API's
 * getProjectGroup. A shared PGItemSerializer then writes the group into the response between a
 * hand-built prefix and a closing brace.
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

public class APIMethod_getPGinfo extends WebAPIMethod {
    /**
     * One static instance serves both run and getResponseType, so the documented shape and the
     * written JSON come from the same serializer object.
     */
    private static final PGItemSerializer serializer = new PGItemSerializer();

    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // The ID is read from getParms, so a value sent only in the POST body is treated as
        // missing and triggers the error below.
        String sID = getParms.get("project_group_id");
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project group is not set");
        }
        long ID;
        try {
            // "12" parses to 12, while "", "12.0" or text beyond the long range throw and become
            // the bracketed error message.
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project group identifier.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"project_group\":");
        // The serializer appends straight into builder, after "project_group": and before the
        // closing brace, so whatever it writes becomes that field's value.
        serializer.serialize(context.svaceAPI.getAdminAPI().getProjectGroup(session, ID), builder);
        builder.append("}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to get data and project list for the specified project groups on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_group_id", "Numerical ID of the project group you want data for", true, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("project_group", "Data of the requested project group", serializer);
    }

}

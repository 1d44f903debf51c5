/*
 * Admin web handler that deletes one project by its numeric POST ID. It follows the same
 * parse-then-call path as the project group deletion handler, but reads "project_id" and calls
 * deleteProject. It replies with a bare JSON status object.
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

public class APIMethod_deleteproject extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        String sID = postParms.get("project_id");
        // An absent project_id stops the request before the admin API is reached.
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project is not set");
        }
        long ID;
        try {
            // Values such as "-3" parse and are passed on unchanged; the handler places no range
            // limit on the ID.
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project identifier.");
        }
        context.svaceAPI.getAdminAPI().deleteProject(session, ID);
        // This body is written only after deleteProject returns without throwing.
        StringBuilder builder = new StringBuilder("{\"status\": \"OK\"}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to delete a project on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        // The single declared parameter is required and read from the POST body, which matches
        // where run looks for it.
        result.add(new MethodParameter("project_id", "Numerical ID of the project you want to delete.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }

}

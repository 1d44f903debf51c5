/*
 * Admin web handler that creates a project inside an existing project group. run reads the name,
 * description and group ID from POST, and rejects a missing or non-numeric group ID before
 * touching the admin API. It then passes all three plus a trailing null to addProject and returns
 * the new project ID in a JSON object.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_createproject extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // Name and description are not checked here and may reach addProject as null; only the
        // group ID is validated by this method.
        String name = postParms.get("project_name");
        String description = postParms.get("project_desc");
        String sID = postParms.get("project_group");
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project group is not set");
        }
        long ID;
        try {
            // parseLong accepts an optional sign followed by digits only. "7" and "-7" parse,
            // while "", " 7", "7a" or a value past Long.MAX_VALUE throw NumberFormatException.
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            // The raw text is echoed in brackets, so "7a" yields "[7a] is not a valid project
            // group identifier."
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project group identifier.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"project_id\":");
        // The returned value is appended directly after "project_id":, so a result of 15 gives
        // {"status": "OK", "project_id":15}.
        builder.append(context.svaceAPI.getAdminAPI().addProject(session, name, description, ID, null));
        builder.append("}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to create a project on the server in the specified project group.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_name", "Name for project you want to create. Must be unique among the server.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("project_desc", "Description for project you want to create.", false, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("project_group", "Numerical ID of the project group you want to create project in.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("project_id", "ID of the created project", FieldType.NUMBER);
    }

}

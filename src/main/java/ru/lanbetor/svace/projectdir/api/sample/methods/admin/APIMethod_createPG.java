/*
 * Admin web handler that creates a project group from two POST fields and returns its new numeric
 * ID. run forwards the name, the description and the caller's session to the admin API's
 * addProjectGroup. It then splices the returned long into a JSON object built by hand.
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

public class APIMethod_createPG extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // Neither value is checked here, so a missing field reaches addProjectGroup as null.
        String name = postParms.get("project_group_name");
        String description = postParms.get("project_group_desc");
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"project_group_id\":");
        // This call comes after the JSON prefix is already in the builder; if it throws, the
        // builder is discarded and no response is produced.
        long ID = context.svaceAPI.getAdminAPI().addProjectGroup(session, name, description);
        // A long is appended as bare digits, so ID 42 gives {"status": "OK",
        // "project_group_id":42}.
        builder.append(ID);
        builder.append("}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to create a project group on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        // Insertion order in this linked set keeps name before description; only name is flagged
        // as required.
        result.add(new MethodParameter("project_group_name", "Name for project group you want to create. Must be unique among the server.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("project_group_desc", "Description for project group you want to create.", false, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("project_group_id", "ID of the created project group", FieldType.NUMBER);
    }

}

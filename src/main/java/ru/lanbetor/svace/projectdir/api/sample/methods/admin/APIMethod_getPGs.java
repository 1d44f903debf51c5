/*
 * Admin web handler that lists the project groups returned by the admin API's listProjectGroups
 * for the session. It takes no parameters. The inherited assembleArray turns the list into JSON
 * using a shared PGHeaderSerializer, and run wraps the result in a status object.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_getPGs extends WebAPIMethod {
    /**
     * Shared by run and getResponseType, where it is wrapped in a FieldTypeArray to describe the
     * same array that run writes.
     */
    private static final PGHeaderSerializer serializer = new PGHeaderSerializer();

    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"project_groups\":");
                
        // assembleArray writes the list into builder between the "project_groups": prefix and the
        // closing brace appended next.
        assembleArray( context.svaceAPI.getAdminAPI().listProjectGroups(session),builder, serializer);
		builder.append("}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to list project groups on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        // The set is left empty because run reads no request parameters.
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("project_groups", "List of project groups on the server", new FieldTypeArray(serializer));
    }

}

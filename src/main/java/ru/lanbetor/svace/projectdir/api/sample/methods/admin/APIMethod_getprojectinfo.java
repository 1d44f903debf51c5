/*
 * Admin web handler that returns one project's data as JSON. run turns the "project_id" query
 * parameter into a long with the inherited toLong helper and fetches the SvaceProject through the
 * admin API's getProject. A shared ProjectHeaderSerializer then writes it between a hand-built
 * prefix and a closing brace.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_getprojectinfo extends WebAPIMethod {
    /**
     * The same instance also describes the response type in getResponseType.
     */
    private static final ProjectHeaderSerializer serializer = new ProjectHeaderSerializer();


    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        String pIDS = getParms.get("project_id");
        // Unlike the sibling handlers, there is no null check or parseLong here; a missing or
        // malformed value is handled however toLong handles it.
        long pID = toLong(pIDS);
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"project\":");
        SvaceProject project = context.svaceAPI.getAdminAPI().getProject(session, pID);
        // The serializer appends directly after "project": in builder, so its output becomes that
        // field's value.
        serializer.serialize(project, builder);
        builder.append("}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to get data for the specified project on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_id", "Numerical ID of the project you want data for", true, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("project", "Data of the requested project", serializer);
    }


}

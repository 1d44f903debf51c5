/*
 * Admin web handler that renames a project group or changes its description. run reads an optional
 * new name, an optional description and a required numeric group ID from POST, and validates only
 * the ID. It hands all three to the admin API's changeProjectGroup and replies with a bare JSON
 * status object.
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

public class APIMethod_modifyPG extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        // Either field may be absent and then reaches changeProjectGroup as null; no check on them
        // happens in this method.
        String newName = postParms.get("project_group_name");
        // The POST key here is "project_group_description", not the "project_group_desc" key read
        // when a group is created.
        String newDescription = postParms.get("project_group_description");
        String sID = postParms.get("project_group_id");
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project group is not set");
        }
        long ID;
        try {
            // "12" parses to 12, while "", "12.0" or "0x0C" throw and turn into the error below.
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project group identifier.");
        }
        // This is called only with a successfully parsed ID; the OK body below is built only if it
        // returns without throwing.
        context.svaceAPI.getAdminAPI().changeProjectGroup(session, ID, newName, newDescription);
        StringBuilder builder = new StringBuilder("{\"status\": \"OK\"}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to modify a specified project group on the server. You may modify both name and description, and at least one of them must be set.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_group_name", "New name for the project group you want to update. Must be unique among the server.", false, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("project_group_description", "New description for the project group you want to update.", false, MethodParameter.ARGTYPE.POST));
        // Declared last but checked first in run, since it is the only field run validates.
        result.add(new MethodParameter("project_group_id", "Numerical ID of the project group you want to update.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }

}

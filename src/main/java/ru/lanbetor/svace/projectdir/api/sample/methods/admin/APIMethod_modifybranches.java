/*
 * Admin web handler that adds or removes a branch of a project. run parses the POST project ID,
 * defaults the source branch to "master", and accepts only the operations "add" and "remove". It
 * then either clones the source branch into a new target branch or deletes the source branch,
 * calling svaceAPI directly rather than the admin API. A bare JSON status object is returned once
 * the chosen call returns.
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

public class APIMethod_modifybranches extends WebAPIMethod {
    @Override
    public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParams, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        String sID = postParams.get("project_id");
        String sourceBranch = postParams.get("source_branch");
        String targetBranch = postParams.get("target_branch");
        String operation = postParams.get("operation");
        if (sID == null) {
            throw new SvaceAPIException("Invalid input parameters: project group is not set");
        }
        long ID;
        try {
            ID = Long.parseLong(sID);
        } catch (NumberFormatException e) {
            throw new SvaceAPIException("Invalid input parameters: [" + sID + "] is not a valid project group identifier.");
        }
        // Both null and "" fall back to "master", so a remove request without source_branch
        // deletes "master".
        if ((sourceBranch == null) || (sourceBranch.length() == 0)) {
            sourceBranch = "master";
        }
        // A missing operation also fails here, because "add".equals(null) and
        // "remove".equals(null) are both false. Case matters, so "Add" is rejected.
        if (!("add".equals(operation) || "remove".equals(operation))) {
            throw new SvaceAPIException("Invalid input parameters: only 'add' or 'remove' operations are supported");
        }
        if ("add".equals(operation)) {
            // Only the add path needs target_branch; for remove it is read but ignored.
            if ((targetBranch == null) || (targetBranch.length() == 0)) {
                throw new SvaceAPIException("Invalid input parameters: expected non-empty 'target_branch' parameter");
            }
            // For operation=add with an empty source_branch and target_branch=dev, this clones
            // "master" into "dev".
            context.svaceAPI.cloneBranch(session, ID, sourceBranch, targetBranch);
        } else if ("remove".equals(operation)) {
            context.svaceAPI.deleteBranch(session, ID, sourceBranch, false);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\"}");
        NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
        return r;
    }

    @Override
    public String getDescription() {
        return "This method is used to modify list of branches of a specified project on the server.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        result.add(new MethodParameter("project_id", "Numerical ID of the project you want to update.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("source_branch", "Source branch name to delete or create clone from.", true, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("target_branch", "New branch name.", false, MethodParameter.ARGTYPE.POST));
        result.add(new MethodParameter("operation", "Operation on branches: add or remove.", true, MethodParameter.ARGTYPE.POST));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }

}

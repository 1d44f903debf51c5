/*
 * Applies an uploaded analysis results file to a project stream and snapshot. The POST value
 * "file" must hold the path of an existing file. That file is passed with project, branch,
 * snapshot and an optional name to svaceAPI.applySVRESWithSimilarSource, and that call's text
 * result is returned as plain text.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.File;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_upload_svres extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String path = postParms.get("file");
        File svres;
        String name = getParms.get("name");
        long projectID = getProject(getParms);
        String branch = getBranch(getParms);
        String snapshot = getSnapshot(getParms);
        
        // svres is assigned inside the condition, only when path is non-null; a missing path and a
        // path to a file that does not exist both end in the same exception.
        if (path != null && (svres = new File(path)).exists()) {
            // An empty name is passed on as null, so "name=" behaves the same as giving no name.
            if (name != null && name.isEmpty()) {
                name = null;
            }
            String result = context.svaceAPI.applySVRESWithSimilarSource(session, projectID, branch, svres, snapshot, name);
            return new Response(Response.Status.OK, "text/plain", result);
        }
         else {
            throw new SvaceAPIException("Failed to get uploaded svres file");
        }
    }

	@Override
	public String getDescription() {
		return "This method is used to upload analysis results via web-API.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		return null;
	}

}

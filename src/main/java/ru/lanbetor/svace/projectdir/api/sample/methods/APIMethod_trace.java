/*
 * Serves a warning's trace as JSON. run reads project, stream and snapshot through the inherited
 * helpers plus a mandatory warning_id, fetches trace elements from svaceAPI, and writes each one
 * through WebAPI.assembleTraceEntry into a single array, so the reply looks like {"status": "OK",
 * "trace":[e1,e2]}. getParameters and getResponseType describe the same inputs and output for the
 * method listing.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntryTraceElement;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_trace extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress,
            SvaceUserSession session, WebAPI context) throws SvaceAPIException {

        long projectID = getProject(getParms);
        String branch = getBranch(getParms);
        String snapshot = getSnapshot(getParms);
        // Only warning_id is checked here; how absent project, stream or snapshot values are
        // handled is up to the inherited helpers above.
        String wID = getParms.get("warning_id");
        if (wID == null)
            throw new SvaceAPIException("Warning ID was not provided");
        
        StringBuilder b = new StringBuilder();
        b.append("{\"status\": \"OK\", \"trace\":[");
        // notfirst puts a comma before every element except the first; with no elements the reply
        // is "trace":[] and the status is still OK.
        boolean notfirst = false;
        for (SvaceWarningEntryTraceElement entry : context.svaceAPI
				.getWarningTraceData(session, projectID, branch, wID, snapshot)) {
			if (notfirst)
                b.append(',');
            notfirst = true;

            // assembleTraceEntry appends one element's JSON straight into b, so b must already end
            // with '[' or ',' at this point.
            WebAPI.assembleTraceEntry(b,entry);
        }
        b.append("]}");
        return new Response(Response.Status.OK, "application/json", b.toString());

	}

	@Override
	public String getDescription() {
		return "This method is used to fetch warning trace for the specified warning. Warning trace contains some interesting locations related to the warning.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		describeProjectParameter(result);
		describeStreamParameter(result);
		describeSnapshotParameter(result);
		
		// Required GET parameter, listed after the project, stream and snapshot entries because
		// the LinkedHashSet keeps insertion order.
		result.add(new MethodParameter("warning_id", "Literal ID of warning you want to retrieve trace for.",
                true, MethodParameter.ARGTYPE.GET));
		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		return new NamedResponseField("trace", "List of root elements of all trace chains.",
				new FieldTypeArray(new TraceElement()));
	}

}

/*
 * Returns the markup tokens of one source file in a snapshot, optionally limited to a line range,
 * as a JSON "tokens" array. run reads the file path and optional start_line and end_line bounds.
 * Windows-style paths are normalized through NormalizedFileLocation before the query. It then
 * calls svaceAPI.getTokens and writes each token with WebAPI.assembleTokenEntry. getResponseType
 * declares the same FieldTypeToken array shape as the reference-token method.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeToken;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to obtain code markup (tokens).
 */
public class APIMethod_tokens extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        final long projectID = getProject(getParms);
        String path = getParms.get("file");
        // Both bounds are optional strings, parsed later into ints.
        final String minLineS = getParms.get("start_line");
        final String maxLineS = getParms.get("end_line");
        final String snapshot = getSnapshot(getParms);
        // The file path is the only required input checked here. The project and snapshot are read
        // above through the shared helpers.
        if (path == null) {
            throw new SvaceAPIException("File ID for code markup data was not set");
        }
        // -1 is what getTokens receives for a bound that is absent or not a number. For example,
        // start_line=10 with no end_line queries the range (10, -1).
        int minLine = -1;
        int maxLine = -1;

        if (minLineS != null) {
            try {
                // A value like "ten" is ignored and leaves -1 instead of failing the request.
                minLine = Integer.parseInt(minLineS);
            } catch (NumberFormatException NFE) {
                // No problem there.	
            }
        }
        if (maxLineS != null) {
            try {
                maxLine = Integer.parseInt(maxLineS);
            } catch (NumberFormatException NFE) {
                // No problem there.	
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"tokens\":[");
        boolean notfirst = false;

        // The location object is built only to inspect and normalize the path, with 0 passed as
        // its second argument. Non-Windows paths are passed to getTokens exactly as the client
        // sent them.
        NormalizedFileLocation normPath = new NormalizedFileLocation(path, 0);

        if (normPath.isWindowsPath()) {
            // Windows-style paths are replaced by their normalized form, so clients can send
            // either path style for the same file.
            path = normPath.getNormalizedFilePath();
        }

        for (SvaceCodeToken token : context.svaceAPI.getTokens(session, projectID, snapshot, path, minLine, maxLine)) {
            // A comma is written before every token except the first, giving a valid JSON array
            // even when the result is empty.
            if (notfirst) {
                builder.append(',');
            }
            notfirst = true;
            WebAPI.assembleTokenEntry(builder, token);
        }
        builder.append("]}");

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
    }

    @Override
    public String getDescription() {
        return "This method generates set of mark-up tokens which may be used to implement source code navigation.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        describeSnapshotParameter(result);
        result.add(new MethodParameter("file", "Path of file you want markup data from.", true, MethodParameter.ARGTYPE.GET));
        result.add(new MethodParameter("start_line", "Minimal line number you want markup data for. If not set, you will receive data starting from the beginning of the file.", false, MethodParameter.ARGTYPE.GET));
        result.add(new MethodParameter("end_line", "Maximal line number you want markup data for. If not set, you will receive data ending at the end of the file.", false, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("tokens", "List of markup tokens on the specified part of source code.", new FieldTypeArray(new FieldTypeToken()));
    }
}

/*
 * Streams the raw text of one source file, identified by its hash, back to the client instead of a
 * JSON reply. run fetches an InputStream from svaceAPI.getSourceFile and wraps it in
 * InputStreamWithEncoding, whose detected encoding goes into the Content-Type charset. It then
 * returns a text/plain response with headers that turn off caching. getResponseType returns null
 * because the body is not a JSON field.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.InputStreamWithEncoding;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to get source file
 */
public class APIMethod_source extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        final String hash = getParms.get("hash");
        // The project is read before the hash is checked, so project handling runs even when the
        // hash is missing.
        long projectID = getProject(getParms);
        if (hash == null) {
            throw new SvaceAPIException("ID of source file is not set!");
        }

        InputStream source = context.svaceAPI.getSourceFile(session, projectID, hash);
        try {
            // Once the response is built around the stream, the response is responsible for
            // reading and closing it. The stream is closed here only on the failure path below.
            InputStreamWithEncoding encodedSource = new InputStreamWithEncoding(source);
            NanoHTTPD.Response result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", encodedSource);

            result.addHeader("Pragma-directive","no-cache");
            result.addHeader("Cache-directive","no-cache");
            result.addHeader("Cache-control","no-cache");
            result.addHeader("Pragma","no-cache");
            result.addHeader("Expires","0");
            // This header is added after the response was created with plain "text/plain", so it
            // carries the charset detected by InputStreamWithEncoding.
            result.addHeader("Content-Type", "text/plain; charset=" + encodedSource.getEncoding());

            return result;
        } catch (InternalSvaceProjectException e) {
            // If wrapping the stream or building the response fails, the stream from getSourceFile
            // would otherwise stay open. It is closed before the error is rethrown.
            try {
                source.close();
            } catch (IOException closeError) {
                // A failure while closing is attached as a suppressed exception, so the original
                // InternalSvaceProjectException stays the primary cause.
                e.addSuppressed(closeError);
            }
            throw new SvaceAPIException(e);
        }
    }

    @Override
    public String getDescription() {
        return "This method is used to retrieve source code for the interesting source file. "
               + "NOTE: Server returns result as a plain-text source file. Result is NOT in JSON format!";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        result.add(new MethodParameter("hash", "ID of file you want source code for.", true, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return null;
    }
}

/*
 * Looks up one committed warning by project, branch, snapshot and warning ID, and returns it
 * either as JSON or as a downloadable svres file, chosen by the format GET parameter. The JSON
 * path converts the record to an entry and reuses the list method's extended warning serializer.
 * The svres path wraps the raw record in a one-project result, saves it to a temporary file and
 * streams that file back. The remaining methods describe the accepted parameters and the shape of
 * the response.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormat;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_get_warning extends WebAPIMethod {

    @Override
    public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, final SvaceUserSession session, WebAPI ctx) throws SvaceAPIException {
        // Branch, snapshot and project are read through the base class parsers before the warning
        // ID is checked.
        String branch = getBranch(getParms);
        final String snapshotID = getSnapshot(getParms);
        final long projectID = getProject(getParms);
        String wID = getParms.get("warning_id");
        if (wID == null) {
            throw new SvaceAPIException("Warning ID was not provided");
        }
        // A missing format defaults to json. Any value other than json or svres falls through to
        // the error at the end of the method.
        String format = getParms.get("format");
        if (format == null) {
            format = "json";
        }
        CommittedWarningRecord warn = ctx.svaceAPI.getCommittedWarning(session, projectID, wID, branch, snapshotID, true);
        // The record is converted before the format is checked, so the conversion also runs for
        // svres and for unsupported formats.
        SvaceWarningEntry wEntry = API.warningRecordToEntry(warn);
        if ("json".equals(format)) {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"status\": \"OK\", \"warning\":");
            // Extended mode is forced, so function name and details are always included. The
            // serializer writes only the object after the warning key, and the next append closes
            // the outer object.
            APIMethod_list.assembleWarningEntry(wEntry, builder, true);
            builder.append("}");
            return new Response(Response.Status.OK, "application/json", builder.toString());
        }
        if ("svres".equals(format)) {
            // The project name is fetched through the admin API only on the svres path, because
            // the results container is built with a project name.
            String projectName = ctx.svaceAPI.getAdminAPI().getProject(session, projectID).name;
            // The result holds just this one record, and the other constructor arguments are left
            // null.
            ProjectAnalysisResults projRes = new ProjectAnalysisResults(projectName, null, Collections.singleton(warn), null, null);
            final MultiProjectsAnalysisResults res = new MultiProjectsAnalysisResults(projRes);
            try {
                // The warning ID becomes the temp file name prefix and svres its suffix.
                final File temp = File.createTempFile(wID, "svres");
                // The file is marked for deletion at JVM exit as a fallback in case the stream
                // below is never closed.
                temp.deleteOnExit();
                res.setIds();
                SvResFormat.save(temp, res.convertToSvResResults());
                // Closing this stream also deletes the temp file, so the file lasts only as long
                // as the response body stays open.
                final FileInputStream stream = new FileInputStream(temp) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        temp.delete();
                    }
                };
                Response result = new Response(Response.Status.OK, "text/xml", stream);
                // Content-Disposition makes clients save the body as svace.svres rather than
                // display it.
                result.addHeader("Content-Disposition", "attachment; filename=\"svace.svres\"");
                return result;
            } catch (IOException e) {
                // Any I/O failure while creating, writing or opening the temp file is rethrown as
                // an API exception carrying the original exception text.
                throw new SvaceAPIException("Unsupported format: " + e.toString());
            }
        }
        throw new SvaceAPIException("Unsupported format: " + format);
    }

    @Override
    public String getDescription() {
        return "This method is used to get details about single warning.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        // A linked set keeps insertion order, so parameters are documented as project, stream,
        // snapshot, warning_id, format.
        Set<MethodParameter> result = CollectionUtils.<MethodParameter>createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        describeSnapshotParameter(result);
        result.add(new MethodParameter(
                "warning_id",
                "Literal ID of warning you want to retrieve trace for.",
                true,
                MethodParameter.ARGTYPE.GET
        ));
        result.add(new MethodParameter(
                "format",
                "Format you want to receive respone in. May be 'json' or 'svres'. If not set, 'json' value will be used. If 'json' value is set, the response will be in JSON format. If 'svres' value is set, Svace will produce result in an 'svres' format. Other values of this parameter will raise an error.",
                false,
                MethodParameter.ARGTYPE.GET
        ));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField(
                "warning",
                "Warning with specified identifier from the specified snapshot.",
                new WarningType()
        );
    }
}

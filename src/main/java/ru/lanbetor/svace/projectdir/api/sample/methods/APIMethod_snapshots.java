/*
 * Lists snapshots of one project stream as a JSON "snapshots" array. run reads the project,
 * branch, an optional starting snapshot ID ("from") and an optional count ("number"). It passes
 * them to svaceAPI.listSnapshots and serializes each SvaceSnapshot through assembleSnapshotEntry
 * into one StringBuilder. getParameters marks from and number as optional, and getResponseType
 * declares the array of FieldTypeSnapshot entries.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceSnapshot;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeSnapshot;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to list snapshots.
 */
public class APIMethod_snapshots extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        final long projectID = getProject(getParms);
        final String branch = getBranch(getParms);
        // "from" is passed on as given, including null when the parameter is absent.
        final String from = getParms.get("from");
        final String numberParam = getParms.get("number");
        // The count starts at API.DEFAULT_SNAPSHOT_NUM and is replaced only by a value that parses
        // as an int.
        int number = API.DEFAULT_SNAPSHOT_NUM;
        if (numberParam != null) {
            try {
                // An unparsable value such as "ten" leaves the default in place instead of failing
                // the request. Zero or negative numbers are passed through unchanged.
                number = Integer.parseInt(numberParam);
            } catch (NumberFormatException NFE) {
                // No problem there.	
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\"");
        builder.append(", \"snapshots\":[");
        // Set after the first snapshot is written, so commas go only between entries.
        boolean notfirst = false;
        for (SvaceSnapshot snapshot : context.svaceAPI.listSnapshots(session, projectID, branch, from, number)) {
            if (notfirst) {
                builder.append(',');
            }
            notfirst = true;
            assembleSnapshotEntry(builder, snapshot);
        }
        builder.append(']');
        builder.append("}");
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
    }

    /**
     * Writes one snapshot as
     * {"snapshot_id":…,"previous_snapshot_id":…,"description":…,"create_time":…,"author":…}. Every
     * value goes through WebAPI.jsonise, while the keys are fixed literals. The key order here is
     * the order clients see.
     */
    private static void assembleSnapshotEntry(StringBuilder builder, SvaceSnapshot snapshot) {
        builder.append('{');
        builder.append("\"snapshot_id\":");
        WebAPI.jsonise(snapshot.id, builder);
        builder.append(",\"previous_snapshot_id\":");
        WebAPI.jsonise(snapshot.parent_id, builder);
        builder.append(",\"description\":");
        WebAPI.jsonise(snapshot.description, builder);
        builder.append(",\"create_time\":");
        WebAPI.jsonise(snapshot.date, builder);
        builder.append(",\"author\":");
        WebAPI.jsonise(snapshot.user, builder);
        builder.append('}');
    }

    @Override
    public String getDescription() {
        return "This method lists some snapshots in the specified stream of the specified project. By it lists 125 snapshots, starting from the latest snapshot, if 'from' parameter is not set, or starting from the snapshot pointed by that parameter otherwise.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        result.add(new MethodParameter("from", "ID of snapshot history must start from.", false, MethodParameter.ARGTYPE.GET));
        result.add(new MethodParameter("number", "Count of snapshots.", false, MethodParameter.ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField("snapshots", "Requested list of snapshots", new FieldTypeArray(new FieldTypeSnapshot()));
    }
}

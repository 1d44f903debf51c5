/*
 * Builds a JSON list of review updates for the warnings a session previously fetched from one
 * project stream. run asks svaceAPI.refreshWarningList for the pending SvaceWarningEntryUpdate
 * entries and writes each one into a single StringBuilder by hand. Each entry carries the warning
 * ID, an attributes object, and optional arrays of added and removed reviewers. Status, action and
 * severity strings are turned into numeric IDs by StatusHelper, ActionHelper and SeverityHelper,
 * which keeps the output in the same ID space the other methods accept. getResponseType declares
 * the result as an array of WarningUpdate objects under the "updates" key.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntryUpdate;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.ActionHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.SeverityHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * API method used to obtain warning review updates.
 */
public class APIMethod_refresh extends WebAPIMethod {

    @Override
    public NanoHTTPD.Response run(
        Map<String, String> getParms,
        Map<String, String> postParms,
        String remoteAddress,
        SvaceUserSession session,
        WebAPI context
    ) throws SvaceAPIException {
        final String branch = getBranch(getParms);
        final long projectID = getProject(getParms);

        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"updates\":[");
        // Tracks whether an entry has already been written, so that a comma goes before every
        // entry except the first.
        boolean notfirst = false;

        for (SvaceWarningEntryUpdate entry : context.svaceAPI.refreshWarningList(session, projectID, branch)) {
            if (notfirst) {
                builder.append(',');
            }
            notfirst = true;
            // One entry has the shape
            // {"warning_id":"ID","attributes":{...},"new_reviewers":[...],"removed_reviewers":[...]};
            // each reviewer array is present only when its list is non-null.
            builder.append("{\"warning_id\": \"");
            builder.append(entry.warnID).append("\"");
            builder.append(", \"attributes\":{");
            String comment = entry.getComment();
            if (comment != null) {
                // Each optional attribute ends with ", ", which is why the attributes object
                // always closes with a final "susd" key below, so no trailing comma is left.
                builder.append("\"comment\":");
                WebAPI.jsonise(comment, builder);
                builder.append(", ");
            }
            String classification = entry.getStatus();
            if (classification != null) {
                builder.append("\"classification_id\":");
                // Classification, action and severity are emitted as numeric IDs from the helpers
                // rather than as the stored strings.
                builder.append(StatusHelper.getID(classification));
                builder.append(", ");
            }
            String action = entry.getAttributes().get("action");
            if (action != null) {
                builder.append("\"action_id\":");
                builder.append(ActionHelper.getID(action));
                builder.append(", ");
            }
            String severity = entry.getAttributes().get("severity");
            if (severity != null) {
                builder.append("\"severity_id\":");
                builder.append(SeverityHelper.getID(severity));
                builder.append(", ");
            }
            // The user_attributes object is opened lazily on the first key starting with "user_".
            // With attributes {action, user_a=1, user_b=2}, this yields
            // "user_attributes":{"user_a":"1","user_b":"2"}, and no such key at all if no user_
            // key exists.
            boolean needUserAttrs = true;
            // This loop also visits keys like "action" and "severity" that were already written
            // above; the prefix test keeps only user_ keys.
            for (Map.Entry<String, String> attribute : entry.getAttributes().entrySet()) {
                if (attribute.getKey().startsWith("user_")) {
                    if (needUserAttrs) {
                        builder.append("\"user_attributes\":{");
                        needUserAttrs = false;
                    } else {
                        builder.append(",");
                    }
                    WebAPI.jsonise(attribute.getKey(), builder);
                    builder.append(":");
                    WebAPI.jsonise(attribute.getValue(), builder);
                }
            }
            // The nested object is closed only if it was opened, and the closing also adds the ",
            // " separator before "susd".
            if (!needUserAttrs) {
                builder.append("}, ");
            }
            // The always-present last attribute key closes the comma chain and ends the attributes
            // object.
            builder.append("\"susd\":null");
            builder.append("}");
            // A null list omits the key entirely, while an empty list produces an empty array.
            if (entry.getNewReviewers() != null) {
                builder.append(",\"new_reviewers\":[");
                boolean wasfirst = false;
                // wasfirst becomes true after the first reviewer is written, so commas go only
                // between names.
                for (String r : entry.getNewReviewers()) {
                    if (wasfirst) {
                        builder.append(",");
                    }
                    WebAPI.jsonise(r, builder);
                    wasfirst = true;
                }
                builder.append("]");
            }
            if (entry.getStopReviewers() != null) {
                builder.append(",\"removed_reviewers\":[");
                boolean wasfirst = false;
                for (String r : entry.getStopReviewers()) {
                    if (wasfirst) {
                        builder.append(",");
                    }
                    WebAPI.jsonise(r, builder);
                    wasfirst = true;
                }
                builder.append("]");
            }
            builder.append("}");
        }
        builder.append("]}");

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
    }

    @Override
    public String getDescription() {
        return "This method is used to receive warning review updates for the list of warnings you previously fetched."
                + " If you fetched the filtered list, you will only receive updates to the wotnings you got, not to the"
                + " all warnings on the snapshots. If You have not fetched any analysis results from this branch of this"
                + " project yet, an error will be raised.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        return new NamedResponseField(
            "updates",
            "Set of cumulative updates added to given branch of given project since your last update check"
            + " or your last warning fetch from this project.",
            new FieldTypeArray(new WarningUpdate())
        );
    }
}

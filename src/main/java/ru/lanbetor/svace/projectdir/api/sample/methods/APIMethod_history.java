/*
 * Returns the review history of one warning in a branch as a JSON object whose reviews array holds
 * one object per history entry from the API. Each entry is written by assembleHistoryEntry, which
 * is public and static and appends directly into a caller-supplied StringBuilder. It maps stored
 * attribute changes for comment, classification, action and severity to the numeric IDs used
 * elsewhere in the web API, and groups keys starting with user_ into a nested object. Unlike the
 * list and get_warning methods, it takes no snapshot parameter.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningHistoryEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.ActionHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.SeverityHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class APIMethod_history extends WebAPIMethod {

    @Override
    public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
        final long projectID = getProject(getParms);
        String branch = getBranch(getParms);
        String wID = getParms.get("warning_id");
        if (wID == null) {
            throw new SvaceAPIException("Bad request: no warning selected");
        }
        // The array is built by hand. notfirst puts a comma before every entry except the first,
        // so an empty history yields an empty reviews array.
        StringBuilder builder = new StringBuilder();
        builder.append("{\"status\": \"OK\", \"reviews\":[");
        boolean notfirst = false;
        for (SvaceWarningHistoryEntry entry : context.svaceAPI.getWarningHistory(session, projectID, branch, wID)) {
            if (notfirst) {
                builder.append(',');
            }
            notfirst = true;
            assembleHistoryEntry(builder, entry);
        }
        builder.append("]}");
        return new Response(Response.Status.OK, "application/json", builder.toString());
    }

    /**
     * Appends one complete JSON object for the entry and leaves the builder just after its closing
     * brace, so callers supply any separating commas themselves.
     */
    public static void assembleHistoryEntry(StringBuilder builder, SvaceWarningHistoryEntry entry) {
        builder.append('{');
        builder.append("\"review_time\":");
        WebAPI.jsonise(entry.date, builder);
        builder.append(",\"reviewer_name\":");
        WebAPI.jsonise(entry.author, builder);
        builder.append(",\"review_id\":");
        WebAPI.jsonise(entry.ID, builder);
        builder.append(",\"previous_review_id\":");
        WebAPI.jsonise(entry.parentID, builder);
        builder.append(",\"event\":");
        WebAPI.jsonise(entry.event, builder);
        // The attributes object opened here is closed by the final append, together with the entry
        // object.
        builder.append(",\"attributes\":{");
        // With no attribute changes the object stays empty, so attributes is written as {}.
        if (!entry.attributeChanges.isEmpty()) {
            String comment = entry.attributeChanges.get(AttributeWarnCommit.InternalFields.COMMENT.attributeKey);
            if (comment != null) {
                builder.append("\"comment\":");
                WebAPI.jsonise(comment, builder);
                // Each present field is followed by ", " regardless of what comes next. This stays
                // valid JSON because the block always ends with the susd field, which has no
                // trailing separator.
                builder.append(", ");
            }

            String classification = entry.attributeChanges.get(AttributeWarnCommit.InternalFields.STATUS.attributeKey);
            if (classification != null) {
                builder.append("\"classification_id\":");
                // The stored status string is first parsed to an EvalWarningStatus and mapped
                // through its display name. Action and severity below are mapped straight from the
                // stored value.
                String statusDisplyName = EvalWarningStatus.fromString(classification).getDisplayName();
                builder.append(StatusHelper.getID(statusDisplyName));
                builder.append(", ");
            }

            // Action and severity are looked up under plain string keys, not the
            // AttributeWarnCommit internal field keys used above.
            String action = entry.attributeChanges.get("action");
            if (action != null) {
                builder.append("\"action_id\":");
                builder.append(ActionHelper.getID(action));
                builder.append(", ");
            }

            String severity = entry.attributeChanges.get("severity");
            if (severity != null) {
                builder.append("\"severity_id\":");
                builder.append(SeverityHelper.getID(severity));
                builder.append(", ");
            }

            // needUserAttrs also acts as a first-element flag: it opens user_attributes on the
            // first matching key and adds commas after that. For example, keys user_a and user_b
            // give "user_attributes":{"user_a":…,"user_b":…}, and no matching key emits nothing.
            boolean needUserAttrs = true;
            for (Map.Entry<String, String> attribute : entry.attributeChanges.entrySet()) {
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
            // The nested object is closed only if it was opened, again followed by a trailing
            // separator before susd.
            if (!needUserAttrs) {
                builder.append("}, ");
            }
            // Always written last with a null value, which terminates the attributes so the
            // earlier trailing separators stay valid.
            builder.append("\"susd\":null");
        }
        builder.append("}}");
    }

    @Override
    public String getDescription() {
        return "This method is used to receive a history of changes of warning reviews.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.<MethodParameter>createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        result.add(new MethodParameter(
                "warning_id",
                "Literal ID of warning you want to receive history for.",
                true,
                MethodParameter.ARGTYPE.GET
        ));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        // Declared as an array of HistoryEvent under the reviews key, matching what run emits.
        return new NamedResponseField(
                "reviews",
                "(Limited) list of latest events in the warning's history in the specified branch.",
                new FieldTypeArray(new HistoryEvent())
        );
    }

}

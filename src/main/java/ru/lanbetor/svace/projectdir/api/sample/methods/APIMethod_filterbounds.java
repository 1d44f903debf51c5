/*
 * Returns the allowed values of one warning field, chosen by the required GET parameter "field",
 * so clients can filter warning lists by those IDs. Each branch opens a differently named JSON
 * array and fills it from a helper: checker groups with their checkers come from CheckersHelper,
 * and name/ID pairs come from StatusHelper, SeverityHelper, ActionHelper or TriagedHelper. No
 * branch closes its own array. The single append after the chain closes both the array and the
 * enclosing object, so any new branch must leave its array open the same way. A missing or unknown
 * field value throws SvaceAPIException, and no response is built.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.ActionHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.CheckerData;
import ru.lanbetor.svace.projectdir.api.sample.helpers.CheckerSectionData;
import ru.lanbetor.svace.projectdir.api.sample.helpers.CheckersHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.SeverityHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.TriagedHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeOr;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * This method is used to get data for fields filter and expand in filters array
 */
public class APIMethod_filterbounds extends WebAPIMethod {
    @Override
    public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session,
            WebAPI context) throws SvaceAPIException {
        String field = getParms.get("field");
        // The opening brace is written before validation; if an exception is thrown, the builder
        // is simply discarded.
        StringBuilder result = new StringBuilder("{\"status\": \"OK\", ");
        if (field == null) {
            throw new SvaceAPIException("Bad request: no 'field' argument.");
        }
        if ("warn_types".equals(field)) {
            String build_id;
            Set<String> checkersInBuild = null;
            // The checker list is narrowed only when snapshot_id is present. Only then are the
            // branch and project read, so they are not needed otherwise.
            if (getParms.containsKey("snapshot_id")) {
                build_id = getSnapshot(getParms);
                String branch = getBranch(getParms);
                // The literal "HEAD" is passed to getCheckersOnSnapshot as a null build ID instead
                // of as a snapshot name.
                if ("HEAD".equals(build_id)) {
                    build_id = null;
                }
                long projectID = getProject(getParms);
                checkersInBuild = context.svaceAPI.getCheckersOnSnapshot(session, projectID, branch, build_id);
            }
            //Checker groups, restricted to the checkers of the snapshot if one is given
            result.append("\"checker_groups\":[");
            boolean first = true;
            // The second argument is true exactly when no snapshot was given, that is, when
            // checkersInBuild is still null.
            for (Entry<CheckerSectionData, Set<CheckerData>> groupData : CheckersHelper.getGroupCheckers(checkersInBuild, checkersInBuild == null)
                    .entrySet()) {
                // The first flag adds commas between groups only. The inner firstChecker flag does
                // the same for checkers inside a group.
                if (!first)
                    result.append(",");
                // IDs are appended as raw numbers, while names, severity and reliability go
                // through WebAPI.jsonise.
                result.append("{\"checker_group_id\":").append(groupData.getKey().id);
                result.append(",\"checker_group_name\":");
                WebAPI.jsonise(groupData.getKey().name, result);
                result.append(",\"checkers\":[");
                boolean firstChecker = true;
                for (CheckerData checker : groupData.getValue()) {
                    if (!firstChecker)
                        result.append(",");
                    result.append("{\"checker_id\":").append(checker.id);
                    result.append(",\"checker_name\":");
                    WebAPI.jsonise(checker.name, result);
                    result.append(",\"checker_severity\":");
                    WebAPI.jsonise(checker.severity, result);
                    result.append(",\"checker_reliability\":");
                    WebAPI.jsonise(checker.reliability, result);
                    result.append("}");
                    firstChecker = false;
                }
                // Closes this group's checker array and its group object. The outer array is
                // closed after the if-chain.
                result.append("]}");
                first = false;
            }
        } else if ("status".equals(field)) {
            result.append("\"classification\":[");
            boolean first = true;
            // Each entry becomes an object; for example, an entry ("X", 2) is written as
            // {"name":"X","id":2}. The severity and action branches below follow the same scheme.
            for (Entry<String, Integer> value : StatusHelper.getValuesWithIDs()) {
                if (!first)
                    result.append(",");
                result.append("{\"name\":");
                WebAPI.jsonise(value.getKey(), result);
                result.append(",\"id\":").append(value.getValue()).append("}");
                first = false;
            }
        } else if ("severity".equals(field)) {
            result.append("\"severity\":[");
            boolean first = true;
            for (Entry<String, Integer> value : SeverityHelper.getValuesWithIDs()) {
                if (!first)
                    result.append(",");
                result.append("{\"name\":");
                WebAPI.jsonise(value.getKey(), result);
                result.append(",\"id\":").append(value.getValue()).append("}");
                first = false;
            }
        } else if ("action".equals(field)) {
            result.append("\"action\":[");
            boolean first = true;
            for (Entry<String, Integer> value : ActionHelper.getValuesWithIDs()) {
                if (!first)
                    result.append(",");
                result.append("{\"name\":");
                WebAPI.jsonise(value.getKey(), result);
                result.append(",\"id\":").append(value.getValue()).append("}");
                first = false;
            }
        } else if ("triaged".equals(field)) {
            result.append("\"triaged_status\":[");
            boolean first = true;
            // Triaged values use TriagedStatus directly: the name comes from representation, the
            // id from toID(), and an extra boolean "enabled" from isActive().
            for (TriagedStatus value : TriagedHelper.getValuesWithIDs()) {
                if (!first)
                    result.append(",");
                result.append("{\"name\":");
                WebAPI.jsonise(value.representation, result);
                result.append(",\"id\":").append(value.toID());
                result.append(",\"enabled\":").append(value.isActive());
                result.append("}");
                first = false;
            }
        } else {
            // Any value outside the five accepted names ends the request here.
            throw new SvaceAPIException("Wrong 'field' value in request.");
        }
        // Closes whichever array the chosen branch opened, then the top-level object.
        result.append("]}");
        return new Response(Response.Status.OK, "application/json", result.toString());
    }

    @Override
    public String getDescription() {
        return "This method is used to obtain lists of possible values of some warning fields. IDs of such values may be used to perform a warning list filtering.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
        // The three snapshot-related parameters matter only for field=warn_types. The linked set
        // keeps them in the order they are listed.
        result.add(new MethodParameter("project_id",
                "Numerical ID of the specified project. This one is requred only if you want to list checkers in some specified snapshot.", false,
                ARGTYPE.GET));
        result.add(
                new MethodParameter("stream_id",
                        "Literal ID of the specified project. If not set, server will try to access default 'master' stream. "
                                + "This stream may be missing in the project; this will lead to error. This one is requred only if you want to list checkers in some specified snapshot.",
                        false, ARGTYPE.GET));
        result.add(new MethodParameter("snapshot_id",
                "Literal ID of the snapshot you want data from. " + "This one is requred only if you want to list checkers in some specified snapshot.",
                false, ARGTYPE.GET));
        result.add(new MethodParameter("field",
                "Field you want to receive possible values for. May be one of 'warn_types' (To obtain the list of all known "
                        + "Svace checkers/list of checkers triggered on the specified snapshot), 'status' (To obtain the list of all known classification entries), 'severity' (To obtain the list of all known severity entries), 'action' (To obtain the list of all known action entries), 'triaged' (To obtain the list of all known triaged status entries)",
                true, ARGTYPE.GET));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        // The field name lists the alternatives because the array key depends on the requested
        // field.
        return new NamedResponseField("checker_groups | classification | severity | action | triaged_status",
                "Array of the requested elements.",
                new FieldTypeOr(new CheckerGroupType(), new ClassificationType(), new SeverityType(), new ActionType(), new TSType()));
    }

}

/*
 * Lists warnings of one project, branch and snapshot, narrowed by optional POST filters, either as
 * JSON or as a full svres download. run turns each filter parameter into a Filter over
 * SvaceWarningEntry and collects them in a list that is passed to the API's filtered warning
 * query. A CountFilter for paging is added alongside and read back afterwards for its remaining
 * count. The static assembleWarningEntry writes one warning as a JSON object using
 * assembleAttributes and assembleReviewers, and the single-warning method calls it too.
 * getParameters and getResponseType document the request and the response.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.ActionHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.CheckersHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.SeverityHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.StatusHelper;
import ru.lanbetor.svace.projectdir.api.sample.helpers.TriagedHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.util.filtering.Filter;
import ru.lanbetor.svace.util.CollectionUtils;

public class APIMethod_list extends WebAPIMethod {

    @Override
    public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, final SvaceUserSession session, WebAPI ctx) throws SvaceAPIException {
        // hasChance turns false when makeFilter returns null for any filter parameter. The JSON
        // branch then skips the query and lists nothing, although the remaining parameters are
        // still parsed.
        boolean hasChance = true;
        LinkedList<Filter<SvaceWarningEntry>> filters = new LinkedList<Filter<SvaceWarningEntry>>();
        // Stays null unless from or count is given, in which case remaining_warnings reports 0.
        CountFilter countFilter = null;
        final String branch = getBranch(getParms);
        final String snapshotID = getSnapshot(getParms);
        final long projectID = getProject(getParms);

        String format = getParms.get("format");
        if (format == null) {
            format = "json";
        }
        // All filter values come from POST parameters, while format, extended and the project
        // selectors come from GET.
        String checkerFilters = postParms.get("checker");
        if (checkerFilters != null) {
            // makeFilter turns the comma-separated ID list into a set. Each filter below matches
            // an entry when the helper-mapped ID of the relevant field is in that set.
            final Set<Integer> validValues = makeFilter(checkerFilters);
            if (validValues == null) {
                hasChance = false;
            } else {
                filters.add(new Filter<SvaceWarningEntry>() {

                    @Override
                    public boolean verify(SvaceWarningEntry entry) {
                        // The checker class name is mapped to its numeric ID through
                        // CheckersHelper before the membership test.
                        return validValues.contains(CheckersHelper.getCheckerID(entry.warnClass));
                    }
                });
            }
        }

        String statusFilters = postParms.get("classification");
        if (statusFilters != null) {
            final Set<Integer> validValues = makeFilter(statusFilters);
            if (validValues == null) {
                hasChance = false;
            } else {
                filters.add(new Filter<SvaceWarningEntry>() {

                    @Override
                    public boolean verify(SvaceWarningEntry entry) {
                        return validValues.contains(StatusHelper.getID(entry.warnStatus));
                    }
                });
            }
        }

        String severityFilters = postParms.get("severity");
        if (severityFilters != null) {
            final Set<Integer> validValues = makeFilter(severityFilters);
            if (validValues == null) {
                hasChance = false;
            } else {
                filters.add(new Filter<SvaceWarningEntry>() {

                    @Override
                    public boolean verify(SvaceWarningEntry entry) {
                        // Severity and action are read from userAttributes. An entry without them
                        // is tested with whatever ID the helper returns for a null value.
                        return validValues.contains(SeverityHelper.getID(entry.userAttributes.get("severity")));
                    }
                });
            }
        }

        String actionFilters = postParms.get("action");
        if (actionFilters != null) {
            final Set<Integer> validValues = makeFilter(actionFilters);
            if (validValues == null) {
                hasChance = false;
            } else {
                filters.add(new Filter<SvaceWarningEntry>() {

                    @Override
                    public boolean verify(SvaceWarningEntry entry) {
                        return validValues.contains(ActionHelper.getID(entry.userAttributes.get("action")));
                    }
                });
            }
        }

        // The status parameter filters by triaged status, which is separate from classification
        // above, since that one maps warnStatus.
        String tsFilters = postParms.get("status");
        if (tsFilters != null) {
            final Set<Integer> validValues = makeFilter(tsFilters);
            if (validValues == null) {
                hasChance = false;
            } else {
                filters.add(new Filter<SvaceWarningEntry>() {

                    @Override
                    public boolean verify(SvaceWarningEntry entry) {
                        return validValues.contains(TriagedHelper.getID(entry.triagedStatus));
                    }

                    // Asks for inactive warnings only when the FIXED or INACTIVE ID is among the
                    // requested statuses. The other anonymous filters here don't override this
                    // method.
                    @Override
                    public boolean requiresInactiveWarnings() {
                        return validValues.contains(TriagedHelper.getID(TriagedStatus.FIXED.representation))
                            || validValues.contains(TriagedHelper.getID(TriagedStatus.INACTIVE.representation));
                    }
                });
            }
        }

        String fromWarningsS = postParms.get("from");
        String countWarningsS = postParms.get("count");
        // Paging is enabled if either bound is given: a missing from means 0 and a missing count
        // becomes -1. For example, from=20 alone gives CountFilter(20, -1).
        if (fromWarningsS != null || countWarningsS != null) {
            int from;
            if (fromWarningsS == null) {
                from = 0;
            } else {
                try {
                    from = Integer.parseInt(fromWarningsS);
                } catch (NumberFormatException e) {
                    throw new SvaceAPIException("Bad 'from' filter");
                }
                // A negative from is rejected, but count gets no range check here and is passed to
                // CountFilter as parsed.
                if (from < 0) {
                    throw new SvaceAPIException("Bad 'from' filter");
                }
            }
            int count;
            if (countWarningsS == null) {
                count = -1;
            } else {
                try {
                    count = Integer.parseInt(countWarningsS);
                } catch (NumberFormatException e) {
                    throw new SvaceAPIException("Bad 'count' filter");
                }
            }
            countFilter = new CountFilter(from, count);
            filters.add(countFilter);
        }
        String fileFilters = postParms.get("files");
        // An empty files value is treated like an absent one, so no filter is added.
        if (fileFilters != null && !fileFilters.isEmpty()) {
            final Set<String> filteredHashes = CollectionUtils.<String>createLinkedHashSet();
            final Set<String> filteredDirs = CollectionUtils.<String>createLinkedHashSet();
            // Items starting with dir: are directory IDs, turned into a path prefix by
            // APIMethod_file_tree.denormalizeDirID. All other items are compared with the
            // location's hash.
            for (String s : fileFilters.split(",")) {
                if (s.startsWith("dir:")) {
                    filteredDirs.add(APIMethod_file_tree.denormalizeDirID(s));
                } else {
                    filteredHashes.add(s);
                }
            }
            filters.add(new Filter<SvaceWarningEntry>() {

                // Caches full file names already matched through a directory prefix, so later
                // warnings in the same file skip the prefix scan. The cache lives as long as this
                // filter instance.
                Set<String> goodFiles = CollectionUtils.<String>createLinkedHashSet();

                @Override
                public boolean verify(SvaceWarningEntry entry) {
                    // An entry matches if its file hash was listed directly, else if its full name
                    // is cached, else if the name starts with any listed directory prefix.
                    if (filteredHashes.contains(entry.warnLocation.hash)) {
                        return true;
                    }
                    if (goodFiles.contains(entry.warnLocation.fullName)) {
                        return true;
                    }
                    for (String dir : filteredDirs) {
                        if (entry.warnLocation.fullName.startsWith(dir)) {
                            goodFiles.add(entry.warnLocation.fullName);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if ("json".equals(format)) {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"status\": \"OK\", \"warnings\":[");
            boolean notfirst = false;
            // extended is true only for the exact string true.
            boolean extended = "true".equals(getParms.get("extended"));
            Iterable<SvaceWarningEntry> list;
            if (hasChance) {
                // Only the JSON branch runs the filtered query, and with hasChance false the
                // filters are never evaluated.
                list = ctx.svaceAPI.getFilteredWarningList(session, projectID, branch, snapshotID, filters);
            } else {
                list = Collections.emptyList();
            }
            for (SvaceWarningEntry entry : list) {
                if (notfirst) {
                    builder.append(',');
                }
                notfirst = true;
                assembleWarningEntry(entry, builder, extended);
            }
            builder.append("],\"remaining_warnings\":");
            // remaining is read only after the loop has consumed the list. Without paging
            // parameters the field is 0.
            builder.append(countFilter == null ? 0 : countFilter.remaining);
            builder.append("}");
            return new Response(Response.Status.OK, "application/json", builder.toString());
        }
        if ("svres".equals(format)) {
            // None of the filters built above are passed here, so the svres file covers all
            // warnings.
            Response result = new Response(Response.Status.OK, "text/xml", ctx.svaceAPI.generateSVRES(session, projectID, branch, snapshotID, false));
            result.addHeader("Content-Disposition", "attachment; filename=\"svace.svres\"");
            return result;
        }
        throw new SvaceAPIException("Unsupported format: " + format);
    }

    /**
     * Compact form, without function name and details.
     */
    public static void assembleWarningEntry(SvaceWarningEntry entry, StringBuilder builder) {
        assembleWarningEntry(entry, builder, false);
    }

    /**
     * Writes one warning object with fields in a fixed order. assembleAttributes ends with the
     * comma that assembleReviewers relies on, so these two calls must stay in this order with
     * nothing written between them.
     */
    public static void assembleWarningEntry(SvaceWarningEntry entry, StringBuilder builder, boolean extended) {
        builder.append("{\"warning_id\": \"");
        // The warning ID is placed between literal quotes directly, not through jsonise like the
        // other string fields.
        builder.append(entry.warnID);
        builder.append("\", \"message\":");
        WebAPI.jsonise(entry.warnMessage, builder);
        builder.append(", \"checker_id\":").append(CheckersHelper.getCheckerID(entry.warnClass));
        if (extended) {
            builder.append(", \"function_name\":");
            WebAPI.jsonise(entry.functionName, builder);
            builder.append(", \"details\":");
            WebAPI.jsonise(entry.details, builder);
        }
        builder.append(", \"location\":");
        WebAPI.assembleLocation(builder, entry.warnLocation);

        assembleAttributes(entry, builder);

        assembleReviewers(entry, builder);

        builder.append("}");

    }

    /**
     * Writes the attributes object plus a trailing comma. It removes severity and action from
     * entry.userAttributes, so serializing the same entry a second time passes null to those
     * helpers.
     */
    private static void assembleAttributes(SvaceWarningEntry entry, StringBuilder builder) {
        builder.append(", \"attributes\":{");
        builder.append("\"classification_id\":");
        builder.append(StatusHelper.getID(entry.warnStatus));
        builder.append(", \"severity_id\":");
        builder.append(SeverityHelper.getID(entry.userAttributes.remove("severity")));
        builder.append(", \"action_id\":");
        builder.append(ActionHelper.getID(entry.userAttributes.remove("action")));
        builder.append(", \"triaged_status_id\":");
        builder.append(TriagedHelper.getID(entry.triagedStatus));
        builder.append(", \"comment\":");
        WebAPI.jsonise(entry.warnComment, builder);
        builder.append(", \"user_attributes\":{");
        boolean wasfirst = false;
        // Only keys starting with user_ are emitted. wasfirst places commas between them, and with
        // no such key the object is {}.
        for (Map.Entry<String, String> attr : entry.userAttributes.entrySet()) {
            if (attr.getKey().startsWith("user_")) {
                if (wasfirst) {
                    builder.append(",");
                }
                WebAPI.jsonise(attr.getKey(), builder);
                builder.append(":");
                WebAPI.jsonise(attr.getValue(), builder);
                wasfirst = true;
            }
        }
        // Closes user_attributes and attributes, and leaves the comma that separates them from
        // reviewers.
        builder.append("}},");

    }

    /**
     * Emits the reviewStatus strings as a JSON array with no trailing separator. The caller adds
     * the warning's closing brace.
     */
    private static void assembleReviewers(SvaceWarningEntry entry, StringBuilder builder) {
        builder.append("\"reviewers\":[");
        {
            boolean wasfirst = false;
            for (String r : entry.reviewStatus) {
                if (wasfirst) {
                    builder.append(",");
                }
                WebAPI.jsonise(r, builder);
                wasfirst = true;
            }
            builder.append("]");
        }
    }

    @Override
    public String getDescription() {
        return "This method is used to fetch (possibly filtered) list of warnings from the specified snapshot of the specified branch of the specified project.";
    }

    @Override
    public Set<MethodParameter> getParameters() {
        // Insertion order decides the order in which parameters are documented.
        Set<MethodParameter> result = CollectionUtils.<MethodParameter>createLinkedHashSet();
        describeProjectParameter(result);
        describeStreamParameter(result);
        describeSnapshotParameter(result);
        result.add(new MethodParameter(
                "format",
                "Format you want to receive response in. May be 'json' or 'svres'. If not set, 'json' value will be used. If 'json' value is set, the response will be in JSON format. If 'svres' value is set, Svace will produce result in an 'svres' format, which may later be used by Eclipse plugin or some other Svace utilies. Other values of this parameter will raise an error. Please note, that this 'svres' result will contain all warnings, not just the filtered subset. It also will generate data from the latest snapshot on the branch.",
                false,
                MethodParameter.ARGTYPE.GET
        ));
        result.add(new MethodParameter(
                "files",
                "May contain comma-separated list of file IDs and directory IDs. As a result, svace will filter out warnings which are not located in the given files and directories. File and directory IDs may be obtained with the get_file_tree method.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "from",
                "May contain a number. If present, will force svace to ignore first count warnings from the resulting set.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "count",
                "May contain a number. If present, will force svace to display only count warnings, according to 'from' parameter (if present).",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "checker",
                "May contain comma-separated list of IDs of checkers you want to list warnings from. Warnings from other checkers will be ignored. IDs of checkers may be obtained with the get_value_filter method.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "classification",
                "May contain comma-separated list of numerical IDs of classifications you want to list warnings with. Warnings with other classifications will be ignored. IDs of classification values may be obtained with the get_value_filter method.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "severity",
                "May contain comma-separated list of numerical IDs of severities you want to list warnings with. Warnings with other severities will be ignored. IDs of severity values may be obtained with the get_value_filter method.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "action",
                "May contain comma-separated list of numerical IDs of actions you want to list warnings with. Warnings with other actions will be ignored. IDs of action values may be obtained with the get_value_filter method.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "status",
                "May contain comma-separated list of numerical IDs of triaged statuses you want to list warnings with. Warnings with other triaged statuses will be ignored. IDs of triaged status values may be obtained with the get_value_filter method. Please not, that if this parameter is not set, you will not receive warnings with 'Inactive' triaged statuses.",
                false,
                MethodParameter.ARGTYPE.POST
        ));
        result.add(new MethodParameter(
                "extended",
                "If this parameter is 'true' then additional data like 'details' is provided for each warning.",
                false,
                MethodParameter.ARGTYPE.GET
        ));
        return result;
    }

    @Override
    public NamedResponseField getResponseType() {
        // Declared as an array of WarningType, the same type get_warning declares for its single
        // warning.
        return new NamedResponseField(
                "warnings",
                "List of warnings from the specified snapshot, filtered according to the provided filters.",
                new FieldTypeArray(new WarningType())
        );
    }


}

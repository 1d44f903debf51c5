/*
 * Base for web API endpoints: each subclass supplies a description, its parameter set and response
 * type for documentation, and run builds the HTTP response from the GET and POST maps, client
 * address, session and WebAPI context. The protected helpers read common request parameters, parse
 * numeric IDs and ID lists, and turn parse failures into SvaceAPIException; the describe methods
 * add descriptors for the same parameter names the getters read.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.util.CollectionUtils;

public abstract class WebAPIMethod {
    public abstract String getDescription();
    public abstract Set<MethodParameter> getParameters();
    public abstract NamedResponseField getResponseType();
    public abstract NanoHTTPD.Response run(
            Map<String, String> getParms,
            Map<String, String> postParms,
            String remoteAddress,
            SvaceUserSession session,
            WebAPI context) throws SvaceAPIException;

    public boolean isSessionRequired() {
        return true;
    }

    protected static String getBranch(Map<String, String> getParms) {
        return getBranch(getParms, "");
    }
    /**
     * A null map or a missing key yields "master". The suffix selects another parameter of the
     * same kind, e.g. suffix "_2" reads stream_id_2.
     */
    protected static String getBranch(Map<String, String> getParms, String suffix) {
        String result;
        if (getParms != null && (result = getParms.get("stream_id" + suffix)) != null)
            return result;

        return "master";
    }

    protected static String getSnapshot(Map<String, String> getParms) {
        return getSnapshot(getParms, "");
    }
    /**
     * Returns null both when snapshot_id is absent and when it is "HEAD", so callers see the two
     * the same way; any other value is returned unchecked. getParms must be non-null here.
     */
    protected static String getSnapshot(Map<String, String> getParms, String suffix) {
        String snapshotID = getParms.get("snapshot_id" + suffix);
        if ("HEAD".equals(snapshotID))
            snapshotID = null;

        return snapshotID;
    }

    protected static long getProject(Map<String, String> getParms) throws SvaceAPIException {
        return getProject(getParms, "");
    }
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; a null map, a missing
     * key or any other text gives false.
     */
    protected static boolean getIsGroupSimilar(Map<String, String> getParms) throws SvaceAPIException {
        if (getParms != null)
            return Boolean.parseBoolean(getParms.get("is_group_similar"));
        return false;
    }
    /**
     * A null map, a missing key and an unparseable value all end in the same exception; e.g. "42"
     * returns 42, while "4x" or a number beyond long range drops out of the swallowed parse error
     * to the throw.
     */
    protected static long getProject(Map<String, String> getParms, String suffix) throws SvaceAPIException {
        if (getParms != null) {
            String result = getParms.get("project_id" + suffix);
            long pid;
            if (result != null) {
                try {
                    pid = Long.valueOf(result);
                    return pid;
                } catch (Exception e) {}
            }
        }
        throw new SvaceAPIException("Bad request: no valid project_id provided");
    }

    /**
     * Writes the items as a comma-separated array into builder, leaving each item's text to
     * serializer; no items gives "[]", and a single item gets no comma.
     */
    public static <T> void assembleArray(Iterable<T> items, StringBuilder builder, ItemSerializer<T> serializer) {
        boolean notFirst = false;

        builder.append('[');
        for (T  item : items) {
            if (notFirst)
                builder.append(',');
            serializer.serialize(item, builder);
            notFirst = true;
        }
        builder.append(']');
    }

    /**
     * Parses comma-separated integers, e.g. "3,1,3" gives a set holding 1 and 3. An empty string,
     * or one made only of commas such as ",", yields null because split drops trailing empty
     * strings; a blank segment as in "1,,2", or a space, fails Integer.valueOf and becomes
     * SvaceAPIException. userFilters must be non-null.
     */
    protected Set<Integer> makeFilter(String userFilters) throws SvaceAPIException {
        if (userFilters.isEmpty())
            return null;

        try {
            String[] userFiltersSplit = userFilters.split(",");
            Set<Integer> values = CollectionUtils.createTreeSet();
            for (String userValue : userFiltersSplit)
                values.add(Integer.valueOf(userValue));

            if (values.isEmpty())
                return null;

            return values;
        } catch (NumberFormatException e) {
            throw new SvaceAPIException("Malformed filter [" + userFilters + "]");
        }
    }


    /**
     * Both null and malformed input throw SvaceAPIException, the malformed case quoting the text
     * it could not parse.
     */
    protected long toLong(String data) throws SvaceAPIException {
        if (data == null)
            throw new SvaceAPIException("Expected ID not provided!");

        try {
            return Long.parseLong(data);
        } catch(NumberFormatException e) {
            throw new SvaceAPIException("Bad request: malformed ID provided! [" + data + "]");
        }
    }

    protected void describeProjectParameter(Set<MethodParameter> result) {
        result.add(new MethodParameter("project_id",
                "Numerical ID of the specified project", true,
                MethodParameter.ARGTYPE.GET));
    }

    /**
     * Passes false where the project and snapshot descriptors pass true, matching getBranch's
     * fallback to master when stream_id is absent.
     */
    protected void describeStreamParameter(Set<MethodParameter> result) {
        result.add(new MethodParameter("stream_id",
                "Literal ID of the specified project. If not set, server will try to access default "+
                "'" + "master" + "'" +
                " stream. This stream may be missing in the project; this will lead to error.", false,
                MethodParameter.ARGTYPE.GET));
    }

    protected void describeSnapshotParameter(Set<MethodParameter> result) {
        result.add(new MethodParameter("snapshot_id",
                "Literal ID of the snapshot you want data from. May have value of 'HEAD' "+
                "to fetch data from the latest snapshot on the specified stream. This "+
                "implies you must provide valid stream_id.", true,
                MethodParameter.ARGTYPE.GET));
    }
}

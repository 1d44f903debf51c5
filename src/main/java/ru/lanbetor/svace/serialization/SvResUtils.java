/*
 * Converts between the analysis trace and location types and the svres types LocInfo and
 * RoleTraceInfo. createRoleTraceInfo flattens a trace chain into a list of LocInfo, escaping text
 * when Unicode is not allowed. createRoleLocationPair rebuilds a chain in the same order from such
 * a list, and getLocation turns each entry back into a SourceLocation.
 */
package ru.lanbetor.svace.serialization;

import java.util.Collections;
import java.util.List;

import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.impl.v2.LocInfo2;
import ru.lanbetor.svace.trace.AttributeTrace;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.trace.TraceInfo;
import ru.lanbetor.svace.trace.TraceNode;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.StringParseUtils;
import ru.lanbetor.svace.warning.RoleLocationPair;

public class SvResUtils {

    private SvResUtils() {}

    public static SourceLocation getLocation(LocInfo locInfo) {
        return AbstractSourceLocation.createFor(locInfo.getFile(), locInfo.getLine(), locInfo.getCol(), locInfo.isSpec());
    }

    public static LocInfo createLocInfo(SourceLocation location, String info) {
        if (location == null) {
            return new LocInfo("null", 0, false, "");
        }
        final String file = location.getSourceFile();
        final int line = location.getSourceLine();
        final int col = location.getSourceCol();
        return new LocInfo2(file, line, col, location.isSpecification(), info);
    }

    public static RoleTraceInfo createRoleTraceInfo(String role, IAttributeTrace trace, boolean allowUnicode) {
        List<LocInfo> locations = CollectionUtils.<LocInfo>createArrayList();
        // Starts at the given node and follows getPrevious, so the given node comes first and its
        // oldest predecessor last; a null trace gives an empty list.
        for (IAttributeTrace cur = trace; cur != null; cur = cur.getPrevious()) {
            SourceLocation loc = cur.getLocation();
            String text = cur.getInfo().makeText();
            if (!allowUnicode) {
                text = StringParseUtils.escapeChars(text);
            }
            locations.add(createLocInfo(loc, text));
        }
        return createRoleTraceInfoImpl(role, locations, allowUnicode);
    }


    public static RoleTraceInfo createRoleTraceInfo(String role, SourceLocation location, boolean allowUnicode) {
        ShorthandUtils.require(role != null);
        LocInfo locInfo = createLocInfo(location, "");
        return createRoleTraceInfoImpl(role, Collections.singletonList(locInfo), allowUnicode);
    }

    private static RoleTraceInfo createRoleTraceInfoImpl(String role, List<LocInfo> locations, boolean allowUnicode) {
        String escapedRole = allowUnicode ? role : StringParseUtils.escapeChars(role);
        return new RoleTraceInfo(escapedRole, locations);
    }


    public static RoleLocationPair createRoleLocationPair(RoleTraceInfo roleTraceInfo) {
        final List<LocInfo> locations = roleTraceInfo.getLocations();
        // The last entry becomes the innermost node and earlier entries wrap around it. For [C, B,
        // A], A is built first, then B with previous A, then C with previous B, which matches the
        // walk in createRoleTraceInfo. At least one location is required.
        LocInfo lastLoc = locations.get(locations.size() - 1);
        IAttributeTrace trace = TraceNode.createTraceAt(getLocation(lastLoc), lastLoc.getInfo());
        for (int i = locations.size() - 2; i >= 0; i--) {
            final LocInfo curLoc = locations.get(i);
            TraceInfo traceInfo = TraceInfo.createTextInfo(curLoc.getInfo());
            trace = AttributeTrace.create(getLocation(curLoc), traceInfo, trace);
        }
        return RoleLocationPair.create(roleTraceInfo.getRole(), trace);
    }

}

/*
 * Copies a warning entry into immutable fields, turning each null string into "" through s and the
 * location into a Location with the same rule. reviewStatus is kept as given and may be null.
 */
package ru.galrivex.svace.migration;

import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceLocation;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;

public class FullWarnRecord {
    public final String warnClass;
    public final String warnMessage;
    public final String warnID;
    public final String warnStatus ;
    public final String warnComment;
    public final Location warnLocation;
    public final String details;
    public final String triagedStatus;
    public final String functionName;
    public final Set<String> reviewStatus;

    public static class Location {
        public final String shortName;
        public final String fullName;
        public final int line;

        public Location(SvaceLocation loc) {
            this.shortName = loc.shortName != null ? loc.shortName : "";
            this.fullName = loc.fullName != null ?  loc.fullName : "";
            // The line number is copied unchanged, with no default.
            this.line = loc.line;
        }
    }

    public FullWarnRecord(SvaceWarningEntry info) {
        warnClass = s(info.warnClass);
        warnMessage = s(info.warnMessage);
        warnID = s(info.warnID);
        warnComment = s(info.warnComment);
        warnLocation = new Location(info.warnLocation);
        details = s(info.details);
        triagedStatus = s(info.triagedStatus);
        functionName = s(info.functionName);
        reviewStatus = info.reviewStatus;
        warnStatus = s(info.warnStatus);
    }

    /**
     * For example, s(null) gives "" and s("x") gives "x".
     */
    static String s(String s) {
        return s != null ? s : "";
    }
}

/*
 * Holds one warning's fields as read from the current srcdb, as a set of public final fields that
 * are not updated at runtime. The package-private constructor builds a fresh entry whose review
 * set is empty. The public copy constructor takes every field from an existing entry and supplies
 * the reviewer set, so callers attach reviewers by building a new entry rather than changing one.
 */
package ru.lanbetor.svace.projectdir.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;

/**
 * Represents warning in current srcdb
 * Is not updated at runtime
 */
public class SvaceWarningEntry {
    public final String warnClass;
    public final String warnMessage;
    public final String warnID;
    public final String warnStatus;
    public final String warnComment;
    public final SvaceLocation warnLocation;
    public final String details;
    public final Map<String, String> userAttributes;
    public final String triagedStatus;
    public final String functionName;
    public final Set<String> reviewStatus;

    /**
     * The triaged status arrives as an enum-like object and is stored only as its representation
     * string, so a null argument fails here.
     */
    SvaceWarningEntry(String warnClass,
                      String warnMessage,
                      String warnID,
                      String warnStatus,
                      String warnComment,
                      SvaceLocation warnLocation,
                      TriagedStatus triagedStatus,
                      Map<String, String> userAttributes,
                      String functionName,
                      String details) {
        this.warnClass = warnClass;
        this.warnMessage = warnMessage;
        this.warnID = warnID;
        this.warnStatus = warnStatus;
        this.warnComment = warnComment;
        this.warnLocation = warnLocation;
        this.userAttributes = userAttributes;
        this.triagedStatus = triagedStatus.representation;
        this.functionName = functionName;
        this.details = details;
        this.reviewStatus = Collections.emptySet();
    }

    /**
     * The new entry refers to the same user-attribute map and location objects as the original;
     * only the reviewer set differs.
     */
    public SvaceWarningEntry(SvaceWarningEntry orig, Set<String> reviewers) {
        this.warnClass = orig.warnClass;
        this.warnMessage = orig.warnMessage;
        this.warnID = orig.warnID;
        this.warnStatus = orig.warnStatus;
        this.warnComment = orig.warnComment;
        this.warnLocation = orig.warnLocation;
        this.userAttributes = orig.userAttributes;
        this.triagedStatus = orig.triagedStatus;
        this.functionName = orig.functionName;
        this.details = orig.details;
        this.reviewStatus = reviewers;
    }

    @Override
    public String toString() {
        // Produces two lines, for example a class "NULL_DEREF", a message "p may be null" and a
        // status "New" give "NULL_DEREF: p may be null" then "New @" plus the location's text.
        return warnClass + ": " + warnMessage + '\n' + warnStatus + " @" + warnLocation;
    }
}

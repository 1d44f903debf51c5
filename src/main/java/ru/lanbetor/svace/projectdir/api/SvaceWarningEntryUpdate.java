/*
 * Collects pending changes for one warning, identified by its ID. Attribute updates are split into
 * user and internal maps by name, and reviewers to add or remove are held as whole collections.
 * The getters expose these to the code that applies the update, with the comment and status read
 * from the internal map.
 */
package ru.lanbetor.svace.projectdir.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class SvaceWarningEntryUpdate {
    public final String warnID;
    /**
     * Both maps are sorted by key, so iteration over the attributes follows key order.
     */
    Map<String, String> userAttributes = new TreeMap<String, String>();
    Map<String, String> internalAttributes = new TreeMap<String, String>();
    Collection<String> newReviewers = null;
    Collection<String> stopReviewers = null;

    SvaceWarningEntryUpdate(String warnID) {
        this.warnID = warnID;
    }

    public String getComment() {
        return internalAttributes.get(AttributeWarnCommit.InternalFields.COMMENT.attributeKey);
    }

    /**
     * The stored status is kept in its raw string form and converted to a display name only on
     * read; null means no status change was recorded.
     */
    public String getStatus() {
        String result = internalAttributes.get(AttributeWarnCommit.InternalFields.STATUS.attributeKey);
        if (result != null) {
            return EvalWarningStatus.fromString(result).getDisplayName();
        } else {
            return null;
        }
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(userAttributes);
    }

    /**
     * Names starting with "." are internal, so ".comment" goes to the internal map and "severity"
     * to the user map.
     */
    void addAttributeUpdate(String attrName, String attrVal) {
        Map<String, String> target;
        if (attrName.startsWith(".")) {
            target = internalAttributes;
        } else {
            target = userAttributes;
        }
        // The first update of an attribute wins; later ones are ignored
        if (!target.containsKey(attrName)) {
            target.put(attrName, attrVal);
        }
    }

    /**
     * Each call replaces the previous collection rather than merging into it; until it is called,
     * the getter below returns null.
     */
    void addReviewers(Collection<String> reviewers) {
        newReviewers = reviewers;
    }

    void removeReviewers(Collection<String> reviewers) {
        stopReviewers = reviewers;
    }

    public Iterable<String> getNewReviewers() {
        return newReviewers;
    }

    public Iterable<String> getStopReviewers() {
        return stopReviewers;
    }
}

/*
 * Holds the outcome of one diff: new warnings with their matched old ones, new-only warnings and
 * old-only warnings. The add methods fill these, and the accessors return the live collections.
 * statusEquality compares user data, meaning the evaluation status and the user comment, of a new
 * warning against its matched old ones. It tells whether the data agree, pass from one side to the
 * other, or conflict.
 */
package ru.lanbetor.svace.diff;

import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

@SuppressWarnings("WeakerAccess")
public class DiffResults {

    public enum StatusEquality {
        Equal,
        Inspected,
        Inherited,
        Conflicted
    }

    /**
     * warn1 is less defined or equal when its status is Default or the same as warn2's, and its
     * comment is empty or the same as warn2's; each field is judged separately.
     */
    private static boolean isLessDefinedOrEqualUserData(WarningRecord warn1, WarningRecord warn2) {
        final EvalWarningStatus status1 = warn1.getEvalWarningStatus();
        final EvalWarningStatus status2 = warn2.getEvalWarningStatus();
        final String comment1 = warn1.getUserComment();
        final String comment2 = warn2.getUserComment();
        boolean statusLessDefinedOrEqual = status1.equals(EvalWarningStatus.Default) || status1.equals(status2);
        boolean commentLessDefinedOrEqual = comment1.isEmpty() || comment1.equals(comment2);
        if (statusLessDefinedOrEqual && commentLessDefinedOrEqual) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isEqualUserData(WarningRecord warn1, WarningRecord warn2) {
        if (isLessDefinedOrEqualUserData(warn1, warn2) &&
                isLessDefinedOrEqualUserData(warn2, warn1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * oldWarnSet must not be empty, since its first element is taken as the sample, and old
     * records that disagree among themselves give Conflicted. Example: a new warning with Default
     * status and an empty comment against an old one with a set status and a comment is less
     * defined, so the result is Inherited. The reverse case gives Inspected.
     */
    public static StatusEquality statusEquality(WarningRecord newWarn, Set<WarningRecord> oldWarnSet) {
        final WarningRecord sampleOldWarning = oldWarnSet.iterator().next();
        boolean oldEqual = true;
        for (WarningRecord oldRec: oldWarnSet) {
            final boolean isEqual = isEqualUserData(oldRec, sampleOldWarning);
            if (!isEqual) {
                oldEqual = false;
            }
        }

        if (oldEqual) {
            final boolean isEqual = isEqualUserData(newWarn, sampleOldWarning);
            if (isEqual) {
                return StatusEquality.Equal;
            }

            if (isLessDefinedOrEqualUserData(newWarn, sampleOldWarning)) {
                return StatusEquality.Inherited;
            }

            if (isLessDefinedOrEqualUserData(sampleOldWarning, newWarn)) {
                return StatusEquality.Inspected;
            }
        }

        return StatusEquality.Conflicted;
    }

    /**
     * Maps each new warning to every old warning it matched.
     */
    private final Multimap<WarningRecord, WarningRecord> bothWarns = Multimap.createInstance();
    private final Set<WarningRecord> newWarns = CollectionUtils.createLinkedHashSet();
    private final Set<WarningRecord> oldWarns = CollectionUtils.createLinkedHashSet();

    public void addBothWarnings(WarningRecord newWarn, Set<WarningRecord> oldWarnSet) {
        for (WarningRecord oldWarn: oldWarnSet) {
            bothWarns.put(newWarn, oldWarn);
        }
    }

    public void addNewWarning(WarningRecord newWarn) {
        newWarns.add(newWarn);
    }

    public void addOldWarning(WarningRecord oldWarn) {
        oldWarns.add(oldWarn);
    }

    public Multimap<WarningRecord, WarningRecord> bothWarns() {
        return bothWarns;
    }

    public Set<WarningRecord> newWarns() {
        return newWarns;
    }

    public Set<WarningRecord> oldWarns() {
        return oldWarns;
    }
}

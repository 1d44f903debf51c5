/*
 * Groups warnings from several projects by warning class name and picks prefixes of a class's
 * warnings in the natural order of WarnInfoWithHash. Both selectors sort a copy of the given set
 * and never split a run of entries that compare as equal. One takes a size-limited prefix, widened
 * to finish the last run it enters. The other takes the longest run-aligned prefix that holds only
 * inspected warnings.
 */
package ru.lanbetor.svace.diff;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

public class DiffUtils {
    /**
     * Each warning is wrapped with its project name and keyed by its class name.
     */
    public static Multimap<String, WarnInfoWithHash> fillWarningsByClass(MultiProjectsAnalysisResults results) {
        final Multimap<String, WarnInfoWithHash> hashIndex = Multimap.createInstance();
        for (ProjectAnalysisResults res: results.resultList()) {
            final String projName = res.getProjectName();
            for (WarningRecord warn: res.getWarningSet()) {
                hashIndex.put(warn.getWarningClass().getName(), new WarnInfoWithHash(projName, warn));
            }
        }
        return hashIndex;
    }

    /**
     * Takes the first maxWarnNumber entries, then keeps going while each entry ties with the one
     * before. Example: a limit of 2 and the order a, a, a, b gives the three a entries.
     */
    public static Set<WarnInfoWithHash> getWarningsWithLowHash(Set<WarnInfoWithHash> allWarnings, int maxWarnNumber) {
        final Set<WarnInfoWithHash> selectedWarnings = CollectionUtils.createLinkedHashSet();
        final List<WarnInfoWithHash> warnsList = CollectionUtils.createArrayList(allWarnings);
        Collections.sort(warnsList);
        for (int i = 0; i < warnsList.size(); ++i) {
            final WarnInfoWithHash warnInfo = warnsList.get(i);
            if (i >= maxWarnNumber) {
                final WarnInfoWithHash prev = warnsList.get(i - 1);
                if (warnInfo.compareTo(prev) != 0) {
                    return selectedWarnings;
                }
            }
            selectedWarnings.add(warnInfo);
        }
        return selectedWarnings;
    }

    public static Set<WarnInfoWithHash> getInspectedWarningsWithLowHash(Set<WarnInfoWithHash> allWarnings) {
        final Set<WarnInfoWithHash> selectedWarnings = CollectionUtils.createLinkedHashSet();
        final List<WarnInfoWithHash> warnsList = CollectionUtils.createArrayList(allWarnings);
        Collections.sort(warnsList);
        // Index of the last entry before the latest boundary between unequal entries; -1 means
        // nothing is selectable yet.
        int lastWithLowerHashIndex = -1;
        boolean foundUninspected = false;
        for (int i = 0; i < warnsList.size(); ++i) {
            final WarnInfoWithHash warnInfo = warnsList.get(i);
            if (i > 0) {
                final WarnInfoWithHash prev = warnsList.get(i - 1);
                // The boundary is recorded before the status check, so the run containing the
                // first uninspected entry is dropped entirely. Example: a, a, b, b with the second
                // b at Default selects only the two a entries.
                if (warnInfo.compareTo(prev) != 0) {
                    lastWithLowerHashIndex = i - 1;
                }
            }
            final EvalWarningStatus status = warnInfo.getWarning().getEvalWarningStatus();
            if (EvalWarningStatus.Default.equals(status)) {
                foundUninspected = true;
                break;
            }
        }
        // With no uninspected entry, the whole sorted list is selected.
        if (!foundUninspected) {
            lastWithLowerHashIndex = warnsList.size() - 1;
        }

        for (int j = 0; j <= lastWithLowerHashIndex; ++j) {
            final WarnInfoWithHash info = warnsList.get(j);
            final EvalWarningStatus status = info.getWarning().getEvalWarningStatus();
            // This holds because every selected index lies before the first Default entry.
            ShorthandUtils.checkStrict(!EvalWarningStatus.Default.equals(status),
                    "Only inspected issues can be selected");
            selectedWarnings.add(info);
        }
        return selectedWarnings;
    }
}

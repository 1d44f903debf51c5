package ru.lanbetor.svace.cmdline;

import java.util.Comparator;

import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Orders warning records by id, lowest first.
 */
public class WarningIdAscendingComparator implements Comparator<WarningRecord> {

    @Override
    public int compare(WarningRecord o1, WarningRecord o2) {
        return Long.compare(o1.getId(), o2.getId());
    }
}

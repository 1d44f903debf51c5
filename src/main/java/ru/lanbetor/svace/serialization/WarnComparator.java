/*
 * Orders warnings by warning class name, then by the string form of the primary location; warnings
 * equal in both compare as 0.
 */
package ru.lanbetor.svace.serialization;

import java.util.Comparator;

import ru.lanbetor.svace.warning.WarningRecord;

public class WarnComparator implements Comparator<WarningRecord> {
    @Override
    public int compare(WarningRecord warn1, WarningRecord warn2) {
        if (!warn1.getWarningClass().equals(warn2.getWarningClass())) {
            return warn1.getWarningClass().getName().compareTo(warn2.getWarningClass().getName());
        } else if (!warn1.getPrimaryLocation().equals(warn2.getPrimaryLocation())) {
            return warn1.getPrimaryLocation().toString().compareTo(warn2.getPrimaryLocation().toString());
        } else {
            return 0;
        }
    }
}

/*
 * Adapts an iterator of warning records into an iterator of API warning entries, converting each
 * record lazily as it is requested.
 */
package ru.lanbetor.svace.projectdir.api;

import java.util.Iterator;

import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.warning.WarningRecord;

class WarningEntryConstructorIterator implements Iterator<SvaceWarningEntry> {
    public WarningEntryConstructorIterator(Iterator<WarningRecord> source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public SvaceWarningEntry next() {
        // The source must yield committed records; any other record type causes a
        // ClassCastException here.
        CommittedWarningRecord cwr = (CommittedWarningRecord) source.next();
        return API.warningRecordToEntry(cwr);
    }

    /**
     * Calls are accepted and have no effect on the source.
     */
    @Override
    public void remove() {
    }

    private final Iterator<WarningRecord> source;
}

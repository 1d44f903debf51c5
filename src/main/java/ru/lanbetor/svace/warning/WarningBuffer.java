/*
 * Stages the warnings of one procedure and hands them to a shared WarningsSet in a single batch.
 * addWarning collects records and ignores null, and submitWarnings forwards the batch and empties
 * the stage. getWarningSet reads only the shared set, so staged warnings stay invisible there
 * until they are submitted.
 */
package ru.lanbetor.svace.warning;

import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;

public class WarningBuffer {

    private final WarningsSet mainBuffer;
    private final Set<WarningRecord> procedureWarnSet = CollectionUtils.createLinkedHashSet();

    public WarningBuffer(WarningsSet mainBuffer) {
        this.mainBuffer = mainBuffer;
    }


    public WarningBuffer() {
        this(WarningsSet.create());
    }

    public void submitWarnings() {
        mainBuffer.submitWarnings(this.procedureWarnSet);
        this.procedureWarnSet.clear();
    }

    public Set<WarningRecord> getWarningSet() {
        return mainBuffer.getWarningSet();
    }


    public void addWarning(WarningRecord rec) {
        if (rec != null)
            procedureWarnSet.add(rec);
    }

    @Override
    public String toString() {
        return mainBuffer.toString();
    }

}

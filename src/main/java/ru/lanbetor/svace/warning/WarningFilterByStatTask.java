/*
 * Binds one warning record to a filtering rule so the check can run later; filter passes the
 * record to the rule's handle method.
 */
package ru.lanbetor.svace.warning;

public class WarningFilterByStatTask implements WarningFilterTask {
    private final WarningRecord warnRec;
    private final WarningFilteringRule filterRule;

    public WarningFilterByStatTask(WarningRecord warnRec, WarningFilteringRule filterRule) {
        this.warnRec = warnRec;
        this.filterRule = filterRule;
    }

    @Override
    public void filter() {
        filterRule.handle(warnRec);
    }
}

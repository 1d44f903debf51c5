package ru.lanbetor.svace.warning;

/**
 * Called from WarningFilteringRule.handle. Implementations must accept a null location pair.
 */
public interface WarningFilterHandler {
    /**
     * Handles warning with filter rule for appropriate warning class.
     *
     * @param warnRec warning to handle
     * @param locRolePair location of warnRec related to the rule's role, or null if there is none
     */
    public void handle(WarningRecord warnRec, RoleLocationPair locRolePair);

}

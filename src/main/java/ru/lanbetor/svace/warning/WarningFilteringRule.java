package ru.lanbetor.svace.warning;

/**
 * Binds a warning class and a role to the handler that processes warnings of that class.
 */
public class WarningFilteringRule {
    private final WarningClass warningClass;
    private final WarningClassRole role;
    private final WarningFilterHandler handler;

    public WarningFilteringRule(WarningClass warningClass, WarningClassRole role, WarningFilterHandler handler) {
        this.warningClass = warningClass;
        this.role = role;
        this.handler = handler;
    }

    public WarningClass getWarningClass() {
        return warningClass;
    }

    public void handle(WarningRecord warning) {
        // The handler gets null when the warning has no location with this rule's role.
        handler.handle(warning, findLocationRolePair(warning, role));
    }

    /**
     * Gets location and trace from location related to definite role.
     *
     * @param warn to filtering
     * @param role to select suitable location and trace
     * @return location and trace from warning location
     */
    private static RoleLocationPair findLocationRolePair(WarningRecord warn, WarningClassRole role) {
        // Scans in list order, so if a role repeats, the earliest pair wins. The primary location
        // is checked first.
        for(RoleLocationPair pair : warn.getAllLocations()) {
            if (pair.getRole().equals(role))
                return pair;
        }
        return null;
    }

    public WarningFilterTask formFilterTask(WarningRecord warning) {
        return new WarningFilterByStatTask(warning, this);
    }
}

/*
 * Two user-set warning attributes, severity and action, each with a display label and a fixed
 * attribute key.
 */
package ru.lanbetor.svace.warning;

public class UserFields {
    public enum Severity implements ISvaceWarningAttribute {
        UNSPECIFIED("Unspecified"),
        CRITICAL("Critical"),
        MAJOR("Major"),
        MINOR("Minor");

        private Severity(String label) {
            this.label = label;
        }

        public final String label;
        public static final String attrKey = "severity";

        @Override
        public String getDisplayName() {
            return this.label;
        }

        /**
         * Matches the constant name, not the label, ignoring case; unknown or null input gives
         * UNSPECIFIED.
         */
        public static Severity fromString(String data) {
            for (Severity s : values())
                if (s.toString().equalsIgnoreCase(data)) return s;
            return UNSPECIFIED;
        }
    }

    public enum Action implements ISvaceWarningAttribute {
        UNDECIDED("Undecided"),
        FIX_REQUIRED("Fix required"),
        FIX_SUBMITTED("Fix submitted"),
        IGNORE("Ignore");

        public static final String attrKey = "action";

        private Action(String label) {
            this.label = label;
        }

        public final String label;

        @Override
        public String getDisplayName() {
            return this.label;
        }

        /**
         * Same rule as Severity: "fix_required" gives FIX_REQUIRED, while the label "Fix required"
         * falls back to UNDECIDED.
         */
        public static Action fromString(String data) {
            for (Action s : values())
                if (s.toString().equalsIgnoreCase(data)) return s;
            return UNDECIDED;
        }
    }

}

package ru.lanbetor.svace.settings;

/**
 * Defines each warnType possible visibility value
 */
public enum WarnVisibilityType implements WarnTypePropSpecifier, LangPropSpecifier {
    /**
     * Indicates warning is active.
     */
    Enabled {
        // These texts are what the settings printers write after "=", e.g. "name = true".
        @Override
        public String toString() {
            return "true";
        }
    },
    /**
     * Indicates warning is inactive.
     */
    Disabled {
        @Override
        public String toString() {
            return "false";
        }
    },
    /**
     * Indicates warning is hidden.
     */
    Hidden {
        @Override
        public String toString() {
            return "hidden";
        }
    },
    /**
     * Indicates warning is total off, while even information on it we don't want to see.
     */
    TopSecret {
        @Override
        public String toString() {
            return "top_secret";
        }
    };

    /**
     * The same constant sets visibility on either a warning builder or a language builder.
     */
    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        warn.visibility = this;
    }

    @Override
    public void apply(LangPropSpecifiersBuilder warn) {
        warn.visibility = this;
    }

    /**
     * Abstract, so every constant has to supply its own text.
     */
    @Override
    public abstract String toString();
}

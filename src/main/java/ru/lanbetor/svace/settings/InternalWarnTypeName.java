/*
 * A warning-type specifier that stores an internal name in the builder. Applying another one later
 * overwrites it.
 */
package ru.lanbetor.svace.settings;

/**
 * Specify internal name for warn type
 */
public class InternalWarnTypeName implements WarnTypePropSpecifier {
    private final String internalName;

    public InternalWarnTypeName(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        warn.internalName = internalName;
    }
}

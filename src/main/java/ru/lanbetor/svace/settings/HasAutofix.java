package ru.lanbetor.svace.settings;

/**
 * Mark warn type as supporting autofix mode controlled by given property.
 */
public class HasAutofix implements WarnTypePropSpecifier {
    /**
     * Boolean property that turns autofix on or off for this warning type.
     */
    private final BoolPropI controlProp;

    public HasAutofix(BoolPropI controlProp) {
        this.controlProp = controlProp;
    }

    public BoolPropI getControlProp() {
        return controlProp;
    }

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        // Each apply overwrites the builder field, so the last HasAutofix applied takes effect.
        warn.autofixProp = controlProp;
    }
}

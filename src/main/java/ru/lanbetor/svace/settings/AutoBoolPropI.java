/*
 * Read-only view of a true/auto/false option, implemented by AutoBoolProp.
 */
package ru.lanbetor.svace.settings;

public interface AutoBoolPropI extends OptionSettingsKey {
    public abstract boolean isOff();

    public abstract boolean isOn();

    public abstract boolean isAuto();

    public abstract AutoBoolProp.Value getVal();
}

/*
 * Read and write access to a two-state option key.
 */
package ru.lanbetor.svace.settings;

public interface BoolPropI extends OptionSettingsKey {
    boolean isOn();
    boolean isOff();
    boolean setVal(boolean value);
}

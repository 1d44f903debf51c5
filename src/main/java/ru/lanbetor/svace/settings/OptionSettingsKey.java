package ru.lanbetor.svace.settings;

/**
 * Class represents settings key, having limited possible values range (possible values are not completely arbitrary, but specified)
 */
public interface OptionSettingsKey extends SettingsKey {
    /**
     * Make key hidden.
     * @param value True if key should be hidden
     */
    void setHidden(boolean value);
}

/*
 * Read and write access to an integer option key.
 */
package ru.lanbetor.svace.settings;

public interface IntPropI extends OptionSettingsKey {
    int getVal();
    int setVal(int val);
}

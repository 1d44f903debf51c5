/*
 * A two-state option key that also exposes an extra information string.
 */
package ru.lanbetor.svace.settings;

public interface ExtendedBoolPropI extends BoolPropI {
    String getExtraInfo();
}

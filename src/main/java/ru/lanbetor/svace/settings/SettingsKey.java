/*
 * Printable settings entry whose value round-trips as text through loadVal and storeVal.
 */
package ru.lanbetor.svace.settings;

public interface SettingsKey extends SettingsElement, SettingsElementMarker {

	boolean isHidden();

	boolean isTopSecret();

	boolean isDefault();

	boolean loadVal(String strVal);

	String storeVal();

	String possibleValuesHint();
}

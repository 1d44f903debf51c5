/*
 * Settings-file element that is a section, exposing its short name.
 */
package ru.lanbetor.svace.settings;

public interface SectionI extends SettingsElementMarker {

	String getShortName();
}

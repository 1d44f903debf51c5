package ru.lanbetor.svace.settings;

import java.util.List;

/**
 * Marker interface for classes that can be printed to settings file
 * <ul><li>{@link SectionI}
 *     <li>{@link SettingsKey}
 * </ul>
 */
public interface SettingsElementMarker extends SettingsElement {
	List<String> getComment();

	/**
	 * Property and Section return their name here, which is null before setName.
	 */
	String toString();
}

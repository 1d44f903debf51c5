/*
 * Queries telling which storage mode an option currently selects.
 */
package ru.lanbetor.svace.settings;

public interface SaveAnnotationPropI extends OptionSettingsKey {

	boolean isMem();

	boolean isOffHeap();

	boolean isDisk();

	boolean isAuto();
}

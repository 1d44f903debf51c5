/*
 * Section that also reports the name of its warning group.
 */
package ru.lanbetor.svace.settings;

/**
 * Warning section
 */
public interface WarnSectionI extends SectionI {
	String getGroupName();

}

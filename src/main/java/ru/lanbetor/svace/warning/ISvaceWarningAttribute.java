package ru.lanbetor.svace.warning;

/**
 * This interface marks enum-like classes that describe various attributes of WarningInstance
 */
public interface ISvaceWarningAttribute {
	/**
	 * User-facing label, which may differ from the enum constant name.
	 */
	String getDisplayName();
}

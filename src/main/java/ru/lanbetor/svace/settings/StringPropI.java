/*
 * Option holding one string, readable and replaceable at run time.
 */
package ru.lanbetor.svace.settings;

public interface StringPropI extends OptionSettingsKey {

	String getVal();

	/**
	 * @return old value
	 */
	String setVal(String newValue);
}

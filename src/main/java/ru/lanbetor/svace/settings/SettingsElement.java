package ru.lanbetor.svace.settings;

import java.io.PrintStream;

/**
 * Printing contract for everything written into a settings file.
 */
public interface SettingsElement {

	/**
	 * Print element and all nested elements to stream
	 */
	public void printElement(PrintStream stream, SettingsPrintConfig config);

	/**
	 * Print element without nested elements
	 */
	public void shortPrintElement(PrintStream stream, SettingsPrintConfig config);



}

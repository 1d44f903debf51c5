/*
 * Switches that steer how settings elements are printed.
 */
package ru.lanbetor.svace.settings;

import java.util.Collections;
import java.util.List;

public class SettingsPrintConfig {


	public boolean printKeyInfo = true;
	public boolean printHiddenWarning = false;

	public boolean showDefaultValue = true;

	public boolean printCWEInfo = false;
	/**
	 * Returns no CWE identifiers for any warning; a subclass can override this to supply them.
	 */
	public List<String> getCWEForProp(WarnTypePropI warn) {
		return Collections.emptyList();
	}
}

/*
 * Option holding a set of strings that can be tested for membership.
 */
package ru.lanbetor.svace.settings;

import java.util.Set;

public interface StringSetPropI extends OptionSettingsKey {
	Set<String> getVal();

	boolean isSatisfy(String element);

	boolean isEmpty();
}

/*
 * An option key mapping strings to integers, queried by one key or by the first present key of
 * several.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.util.MaybeVal;

public interface MapPropI extends OptionSettingsKey {
    MaybeVal<Integer> getValueIfKeyExists(final String key);
    MaybeVal<Integer> getValueIfSomeKeyExists(final String ... keys);
}

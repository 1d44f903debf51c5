/*
 * Pairs a settings key with an optional language. A null language means every language and prints
 * as "*", so a null-language pair for key K prints as "*.K".
 */
package ru.lanbetor.svace.cmdline.config;

import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.SettingsKey;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Хранит два поля key и lang, используется для указание пары "ключ-язык".
 */
class SettingKeyAndLang {
    SettingsKey key;
    Language lang;

    SettingKeyAndLang (SettingsKey key, Language l)
    {
        this.key = key;
        this.lang = l;
    }

    @Override
    public int hashCode() {
        // Hashes from the same two fields that equals compares: the key's hash XORed with the
        // language ordinal, or with 71 when the language is null.
        return key.hashCode() ^ ((lang == null) ? 71 : lang.ordinal());
    }

    @Override
    public boolean equals(Object x) {
        if (this == x)
            return true;
        if (!(x instanceof SettingKeyAndLang))
            return false;
        SettingKeyAndLang that = (SettingKeyAndLang) x;
        if (key.equals(that.key) && ShorthandUtils.equalsOrNull(lang, that.lang))
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        String langStr = lang == null ? "*" : lang.toString();
        return langStr + "." + key;
    }
}

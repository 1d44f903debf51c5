/*
 * Collects the settings keys a tool command acts on, each optionally tied to a language, plus a
 * map from warning types to their autofix flags. keysToSet keeps order and duplicates for applying
 * changes, and keySet mirrors its keys for membership checks. The filtering methods rebuild keySet
 * together with keysToSet. SvaceWarningToolImpl iterates keysToSet to set or show values, then
 * calls moveAutofixesToKeysIfNeeded before choosing which keys to write back.
 */
package ru.lanbetor.svace.cmdline.config;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.settings.BoolPropI;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.SettingsKey;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * Хранит список ключей на изменение, с указанием языка, а так же набор для которых будет указан
 * autofix.
 */
class SettingKeyAndLangList {
    /**
     * Not deduplicated, so one key may appear several times, for example with different languages.
     */
    List<SettingKeyAndLang> keysToSet = CollectionUtils.createArrayList();
    Set<SettingsKey> keySet = CollectionUtils.createHashSet();
    /**
     * Linked map, so iteration keeps insertion order. When a value is assigned, the mapped flag is
     * set in place of the warning type.
     */
    Map<WarnTypePropI, BoolPropI> autofixes = CollectionUtils.createLinkedHashMap();

    /**
     * Makes new collections holding the same pair and key objects, so later changes to either
     * list's collections leave the other unaffected.
     */
    public SettingKeyAndLangList copy()
    {
        SettingKeyAndLangList res = new SettingKeyAndLangList();
        res.keysToSet.addAll(keysToSet);
        res.keySet.addAll(keySet);
        res.autofixes.putAll(autofixes);
        return res;
    }

    /**
     * Appends without deduplication, so a pair present in both lists appears twice. On a shared
     * warning type, other's autofix entry replaces this one's.
     */
    public void join(SettingKeyAndLangList other)
    {
        keysToSet.addAll(other.keysToSet);
        keySet.addAll(other.keySet);
        autofixes.putAll(other.autofixes);
    }

    public void intersect(SettingKeyAndLangList other)
    {
        // A pair survives if other has the same key with the same language or with none (a pair
        // without a language stands for all of them); the pair with the language is kept.
        List<SettingKeyAndLang> newSet = CollectionUtils.createArrayList();
        keySet.clear();
        for (SettingKeyAndLang cur : keysToSet)
            for (SettingKeyAndLang that : other.keysToSet)
                if (cur.key.equals(that.key) && (cur.lang == null || that.lang == null || cur.lang == that.lang))
                {
                    // When both pairs have a language they are equal here, so cur is kept. For
                    // example, cur "*.K" matched against other's two language-specific pairs for K
                    // yields both of those pairs.
                    newSet.add(cur.lang == null ? that : cur);
                    keySet.add(cur.key);
                }
        keysToSet = newSet;
        intersectAutofixes(other.autofixes);
    }

    private void intersectAutofixes(Map<WarnTypePropI, BoolPropI> other)
    {
        // Keeps only the warning types present in both maps, with this list's flag, in other's
        // order. If either side is empty, the result is empty.
        if (autofixes.isEmpty())
            return;
        if (other.isEmpty())
        {
            autofixes.clear();
            return;
        }

        Map<WarnTypePropI, BoolPropI> thisCopy = CollectionUtils.createLinkedHashMap();
        thisCopy.putAll(autofixes);
        autofixes.clear();
        for (WarnTypePropI warn : other.keySet())
        {
            BoolPropI prop = thisCopy.get(warn);
            if (prop != null)
                autofixes.put(warn, prop);
        }
    }

    public void addAll(Collection<WarnTypePropI> keys)
    {
        for (SettingsKey key : keys)
            add(key);
    }

    /**
     * Keeps the pairs whose key is in keys, in their current order, and rebuilds keySet from them.
     * The autofixes map is left untouched.
     */
    public void retainAll(Collection<WarnTypePropI> keys)
    {
        List<SettingKeyAndLang> newSet = CollectionUtils.createArrayList();
        keySet.clear();
        for (SettingKeyAndLang cur : keysToSet)
            if (keys.contains(cur.key))
            {
                newSet.add(cur);
                keySet.add(cur.key);
            }
        keysToSet = newSet;
    }

    public void add(SettingsKey key)
    {
        add(null, key);
    }

    public void add(Language lang, SettingsKey key)
    {
        keysToSet.add(new SettingKeyAndLang(key, lang));
        keySet.add(key);
    }

    public void addSinleOption(AbstractSettings curSettings, ArgsData argsData)
    {
        // Reads only the first configKey entry, so configKey must be non-empty. A key that is both
        // top secret and default is rejected as unknown.
        SettingsKey key = curSettings.getKeyByName(argsData.configKey.get(0));
        if (key == null || (key.isTopSecret() && key.isDefault()))
            throw new ProgArgException("Error: Unknown key: '" + argsData.configKey.get(0) + "'");
        add(key);
    }

    public void addAutofixes(Map<WarnTypePropI, BoolPropI> autofixes)
    {
        // Stores the caller's map itself, so a later clear() or intersect here also changes the
        // caller's map.
        this.autofixes = autofixes;
    }

    public void moveAutofixesToKeysIfNeeded()
    {
        if (autofixes.isEmpty())
            return;
        // keySet is replaced by the autofix flags, so contains() in storeResultsToFile matches the
        // flags rather than the warning types. keysToSet is left as is.
        keySet.clear();
        keySet.addAll(autofixes.values());
        autofixes.clear();
    }

    public void applyLangToAll(Language lang)
    {
        List<SettingKeyAndLang> newSet = CollectionUtils.createArrayList();
        // Every pair is rebuilt with the given language, even null. keySet stays valid because the
        // keys do not change.
        for (SettingKeyAndLang cur : keysToSet)
            newSet.add(new SettingKeyAndLang(cur.key, lang));
        keysToSet = newSet;
    }

    public boolean contains(SettingsKey key)
    {
        // Checks keySet, not keysToSet, so after moveAutofixesToKeysIfNeeded it answers for the
        // autofix flags.
        return keySet.contains(key);
    }

    public void clear()
    {
        keysToSet.clear();
        keySet.clear();
        autofixes.clear();
    }
}

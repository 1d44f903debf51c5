/*
 * Turns the config keys given on the command line into the set of warning types, each optionally
 * tied to a language, that a command should act on. getKeysToSet builds a base set from the
 * current suppression settings, then runs each key through an ordered chain of matchers on its own
 * copy of that base, and merges the per-key results. Each matcher either claims the key and
 * narrows or rebuilds the copy, or declines so the next one is tried. A key that no matcher claims
 * raises ProgArgException. The argsData flag showHidden decides which lists and category maps are
 * consulted throughout.
 */
package ru.lanbetor.svace.cmdline.config;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.settings.BoolPropI;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.settings.LangProp;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.Reliability;
import ru.lanbetor.svace.settings.SettingsKey;
import ru.lanbetor.svace.settings.Severity;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.SuppressionSettingsImpl;
import ru.lanbetor.svace.settings.WarnSituationType;
import ru.lanbetor.svace.settings.WarnTypeMutableProp;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.settings.WarnTypeUtils;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.containers.Multimap;

public class WarningFromArgsSelector {
    /**
     * Group keys may end with this marker; replaceSectionSuffix removes it, so "NAME_SECTION" and
     * "NAME" look up the same group.
     */
    private static final String SECTION_SUFFIX = "_SECTION";
    private final ArgsData argsData;

    public WarningFromArgsSelector(ArgsData argsData) {
        this.argsData = argsData;
    }

    /**
     * Returns the union of the selections made by each config key, or their intersection when
     * argsData.intersect is set. Example: keys matching {x,y} and {y,z} give {x,y,z}, or {y} when
     * intersecting.
     */
    public SettingKeyAndLangList getKeysToSet(SuppressionSettingsImpl curSupSettings) {
        SettingKeyAndLangList keysToSet = createKeysToSet(curSupSettings);

        // Stays null until the first config key; with none given (-f FILE --) the result is empty.
        SettingKeyAndLangList resSet = null;

        for (String arg : argsData.configKey) {
            // Each key filters a fresh copy of the base set, so one key's narrowing never leaks
            // into the next key's selection.
            SettingKeyAndLangList copy = keysToSet.copy();
            getKetsToSetForOneArg(copy, curSupSettings, arg);


            if (resSet == null) {
                resSet = copy;
            } else if (argsData.intersect) {
                resSet.intersect(copy);
            } else {
                resSet.join(copy);
            }
        }

        return resSet != null ? resSet : new SettingKeyAndLangList();
    }

    /**
     * The base set holds every warning type only with showHidden; otherwise it holds just the
     * visible ones.
     */
    private SettingKeyAndLangList createKeysToSet(SuppressionSettingsImpl curSupSettings) {
        SettingKeyAndLangList keysToSet = new SettingKeyAndLangList();
        if (argsData.showHidden) {
            keysToSet.addAll(curSupSettings.getWarningTypeList());
        } else {
            keysToSet.addAll(curSupSettings.getVisibleWarningTypeList());
        }
        return keysToSet;
    }

    /**
     * Matchers are tried in a fixed order and the first to claim the key wins, so the order
     * settles ambiguity: a string that is both a language and a group name is taken as a language.
     * ALL leaves the base copy untouched.
     */
    private void getKetsToSetForOneArg(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String
            arg) {
        if (arg.equals("ALL")) {
            return;
        }
        if (setIfHidden(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setIfAutofix(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setByLanguage(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setByReliability(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setBySeverity(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setBySituation(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setByTool(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (setByGroup(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (tryToSetToWarn(keysToSet, curSupSettings, arg)) {
            return;
        }
        if (tryToSetByWarnWildcard(keysToSet, curSupSettings, arg)) {
            return;
        }

        throw new ProgArgException("Error: Unknown key: '" + arg + "'");
    }


    private static boolean setIfHidden(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String
            arg) {
        if (arg.equals("HIDDEN")) {
            // HIDDEN keeps only the types that are in the full list but not in the visible list.
            Set<WarnTypePropI> visibleKeys = curSupSettings.getVisibleWarningTypeList();
            Set<WarnTypePropI> allKeys = curSupSettings.getWarningTypeList();
            allKeys.removeAll(visibleKeys);

            keysToSet.retainAll(allKeys);

            return true;
        }
        return false;
    }

    private boolean setIfAutofix(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        if (arg.equals("AUTOFIX")) {
            // AUTOFIX keeps the types that have an autofix property, marks them CXX, and attaches
            // the autofix properties taken from the same map used to filter them.
            Map<WarnTypePropI, BoolPropI> warns = curSupSettings.getWarningTypeListWithAutofix(argsData.showHidden);
            keysToSet.retainAll(warns.keySet());
            keysToSet.applyLangToAll(Language.CXX);
            keysToSet.addAutofixes(warns);

            return true;
        }
        return false;
    }

    private boolean setByLanguage(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        Language lang = SuppressionSettings.getLanguage(arg);
        if (lang != null) {
            selectOnlySpecified(keysToSet, curSupSettings::getWarningTypeListCategorizedByLanguage, lang);
            keysToSet.applyLangToAll(lang);
            return true;
        }
        return false;
    }

    /**
     * Unlike most matchers, reliability and severity rebuild the copy from the category map
     * instead of narrowing it. A type's value can be overridden per language, so the result has to
     * be split by language.
     */
    public boolean setByReliability(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        Reliability rel = SuppressionSettings.getReliability(arg);
        if (rel != null) {
            Set<WarnTypePropI> set;
            set = getOnlySpecified(curSupSettings::getWarningTypeListCategorizedByReliability, rel);
            setOnlySpecifiedWithLangProp(keysToSet, set, WarnTypeMutableProp::getReliability, LangProp::getReliability, rel);
            return true;
        }
        return false;
    }

    public boolean setBySeverity(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        Severity sev = SuppressionSettings.getSeverity(arg);
        if (sev != null) {
            Set<WarnTypePropI> set;
            set = getOnlySpecified(curSupSettings::getWarningTypeListCategorizedBySeverity, sev);
            setOnlySpecifiedWithLangProp(keysToSet, set, WarnTypeMutableProp::getSeverity, LangProp::getSeverity, sev);
            return true;
        }
        return false;
    }

    /**
     * Example: a type has main value A, languages CXX and L, and an override B for L. For key A,
     * the L override differs but does not match, so L is dropped from allLangs. The main value
     * matches and an override exists, so only (CXX, type) is added. For key B, (L, type) is added
     * and the main value does not match.
     */
    public <Key> void setOnlySpecifiedWithLangProp(SettingKeyAndLangList keysToSet, Set<WarnTypePropI>
            set, Function<WarnTypePropI, Key> mainFunc, Function<LangProp, Key> langFunc, Key key) {
        // The previous contents are discarded; the selection comes only from set.
        keysToSet.clear();
        for (WarnTypePropI prop : set) {
            Set<Language> allLangs = CollectionUtils.createHashSet(prop.getLangs());

            // Languages whose value differs from the main one are decided here, one by one. They
            // are removed from allLangs so the main value below cannot also claim them.
            for (LangProp langProp : getDifferLangProps(prop, mainFunc, langFunc)) {
                Key langVal = langFunc.apply(langProp);
                if (langVal == key) {
                    keysToSet.add(langProp.getLang(), prop);
                }
                allLangs.remove(langProp.getLang());
            }

            Key mainVal = mainFunc.apply(prop);
            if (mainVal == key) {
                // With no overrides the type is added without a language. With overrides it is
                // added only for the languages that inherit the main value.
                boolean isDiffer = isLangPropDiffer(prop, mainFunc, langFunc);
                if (isDiffer) {
                    for (Language lang : allLangs) {
                        keysToSet.add(lang, prop);
                    }
                } else {
                    keysToSet.add(prop);
                }
            }
        }
    }

    /**
     * Returns true exactly when getDifferLangProps would return a non-empty set. Values are
     * compared by identity, as in setOnlySpecifiedWithLangProp.
     */
    private static <Key> boolean isLangPropDiffer(WarnTypePropI prop, Function<WarnTypePropI, Key> mainFunc, Function<LangProp, Key> langFunc) {
        Key mainVal = mainFunc.apply(prop);
        for (LangProp langProp : prop.getLangProps()) {
            Key langVal = langFunc.apply(langProp);

            if (mainVal != langVal) {
                return true;
            }
        }
        return false;
    }

    private static <Key> Set<LangProp> getDifferLangProps(WarnTypePropI prop, Function<WarnTypePropI, Key> mainFunc, Function<LangProp, Key> langFunc) {
        Set<LangProp> resSet = CollectionUtils.createHashSet();
        Key mainVal = mainFunc.apply(prop);

        for (LangProp langProp : prop.getLangProps()) {
            Key langVal = langFunc.apply(langProp);

            if (mainVal != langVal) {
                resSet.add(langProp);
            }
        }
        return resSet;
    }

    private boolean setBySituation(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String
            arg) {
        WarnSituationType sit = SuppressionSettings.getSituation(arg);
        if (sit != null) {
            selectOnlySpecified(keysToSet, curSupSettings::getWarningTypeListCategorizedBySituation, sit);
            return true;
        }
        return false;
    }

    private boolean setByTool(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        DetectionTool tool = SuppressionSettings.getTool(arg);
        if (tool != null) {
            selectOnlySpecified(keysToSet, curSupSettings::getWarningTypeListCategorizedByTool, tool);
            return true;
        }
        return false;
    }

    private boolean setByGroup(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String arg) {
        // An exact warning name is left for tryToSetToWarn, so a group with the same name cannot
        // shadow a single warning.
        if (isWarningName(curSupSettings, arg)) {
            return false;
        }

        arg = replaceSectionSuffix(arg);

        Set<WarnTypePropI> warnings = curSupSettings.getWarningsByGorupName(arg,
                argsData.showHidden);
        // An empty group is treated as no match, so the key falls through to the warning and
        // wildcard matchers.
        if (!warnings.isEmpty()) {
            keysToSet.retainAll(warnings);
            return true;
        }
        return false;
    }

    private static String replaceSectionSuffix(String groupName) {
        if (groupName.endsWith(SECTION_SUFFIX)) {
            // replace removes every occurrence of the marker, not only the trailing one.
            return groupName.replace(SECTION_SUFFIX, "");
        }

        return groupName;
    }

    private static boolean isWarningName(SuppressionSettingsImpl curSupSettings, String arg) {
        if (curSupSettings.getKeyByName(arg) != null) {
            return true;
        }

        return false;
    }

    /**
     * func receives showHidden and returns types grouped by category; the types filed under key
     * are returned.
     */
    private <Key> Set<WarnTypePropI> getOnlySpecified(Function<Boolean, Multimap<Key, WarnTypePropI>> func,
                                                      Key key) {
        Multimap<Key, WarnTypePropI> map = func.apply(argsData.showHidden);
        Set<WarnTypePropI> set = map.getValueSet(key);
        return set;
    }

    private <Key> void selectOnlySpecified(SettingKeyAndLangList keysToSet, Function<Boolean,
            Multimap<Key, WarnTypePropI>> func, Key key) {
        Set<WarnTypePropI> set = getOnlySpecified(func, key);
        keysToSet.retainAll(set);
    }


    private boolean tryToSetToWarn(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings, String
            arg) {
        // The key may carry a language part. The checker part is converted from its field-name
        // form to a property name before the lookup.
        Pair<Language, String> res = WarnTypeUtils.splitToLangAndChecker(arg);
        String propName = curSupSettings.fieldNameToPropertyName(res.second());
        SettingsKey warn = curSupSettings.getKeyByName(propName);
        Language lang = res.first();

        // Naming a language that the warning type does not list is an error, not a fall-through.
        if (warn instanceof WarnTypePropI && lang != null && !((WarnTypePropI) warn).getLangs().contains(lang)) {
            throw new ProgArgException("Error: Language: '" + lang + "' is not supported by warning type '" +
                    warn + "' in key '" + arg + "'");
        }

        return applyWarnToSettings(keysToSet, curSupSettings, warn, lang, arg);
    }

    private boolean tryToSetByWarnWildcard(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings,
                                           String arg) {
        Pair<Language, String> res = WarnTypeUtils.splitToLangAndChecker(arg);
        Language lang = res.first();

        // Keys with a language part never match wildcards; the previous matcher has already tried
        // them and, reaching here, they end in the unknown-key error.
        if (lang != null) {
            return false;
        }

        Set<WarnTypePropI> warnings = curSupSettings.getWarningsByWildcard(arg,
                argsData.showHidden);

        if (!warnings.isEmpty()) {
            keysToSet.retainAll(warnings);

            return true;
        }

        return false;
    }


    private boolean applyWarnToSettings(SettingKeyAndLangList keysToSet, SuppressionSettingsImpl curSupSettings,
                                        SettingsKey warn, Language lang, String arg) {
        // No setting by this name, so the caller moves on to the wildcard matcher.
        if (warn == null) {
            return false;
        }

        // Naming a single setting replaces whatever the base copy held.
        keysToSet.clear();

        if (!(warn instanceof WarnTypePropI)) {
            // A setting that is not a warning type must be spelled exactly as the first config
            // key; any other spelling is reported as ambiguous.
            String key = argsData.configKey.get(0);
            // a non-warning option must match the first given key exactly
            if (!warn.toString().equals(key))
            {
                throw new ProgArgException("Error: Ambiquous keys: '" + key + "' and '" + warn.toString());
            }
            keysToSet.addSinleOption(curSupSettings, argsData);
        } else {
            // A top-secret type still at its default is reported as an unknown key, the same as a
            // name that does not exist.
            if (warn.isTopSecret() && warn.isDefault()) {
                throw new ProgArgException("Error: Unknown key: '" + arg + "'");
            }
            // lang is the optional language part of the key, so a key with a language selects the
            // warning only for that language.
            keysToSet.add(lang, warn);
        }
        return true;
    }
}

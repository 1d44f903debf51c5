package ru.lanbetor.svace.settings;

import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;

/**
 * Utility for parsing and handling warnings fields
 */
public class WarnTypeUtils {

    private WarnTypeUtils() {}

    /**
     * Holds every Language name except NONE, so a "NONE." prefix is never split off.
     */
    private static final Set<String> langPrefixes = CollectionUtils.createHashSet();

    static {
        for (Language lang : Language.values()) {
            if (!lang.equals(Language.NONE)) {
                langPrefixes.add(lang.name());
            }
        }
    }

    /**
     * Splits name to language prefix and checker name.
     * If the name has no known language prefix, the language is taken from SuppressionSettings
     * and the whole name is used as checker name.
     *
     * @param name name of warning, either with language prefix or without it
     * @return pair of language and checker name
     */
    public static Pair<Language, String> splitToLangAndChecker(String name) {
        int dotIdx = name.indexOf('.');
        // Splits at the first dot only, so "L.a.b" gives (L, "a.b"). A leading dot or no dot falls
        // through. The prefix must match an enum name exactly.
        if (dotIdx > 0) {
            String langPrefix = name.substring(0, dotIdx);
            if (langPrefixes.contains(langPrefix)) {
                String checker = name.substring(dotIdx + 1);
                return Pair.valueOf(Language.valueOf(langPrefix), checker);
            }
        }

        // Without a known prefix, the language comes from SuppressionSettings and the whole name
        // is kept.
        Language lang = SuppressionSettings.getLanguage(name);
        return Pair.valueOf(lang, name);
    }

    /**
     * Forms language-specific long name of warning
     * @param language language for which to form name
     * @param checkerName WarnTypeProp name for forming prefix
     * @return language-prefixed warning name
     */
    public static String formLangSpecificWarnName(Language language, String checkerName) {
        // Inverse of splitToLangAndChecker for any language other than NONE.
        return language.name() + "." + checkerName;
    }


}

/*
 * Contract for warning-type settings, with default helpers derived from getLangs, getVal(lang) and
 * getAutofixProp. createWithName builds a WarnTypeProp from specifiers through WarnTypeProp.create
 * and then assigns its name. The helpers answer whether a warning is enabled or supported for
 * languages, and whether it has autofix and has it turned on.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public interface WarnTypePropI extends WarnTypeMutableProp, SettingsKey, Comparable<WarnTypePropI> {

    static WarnTypePropI createWithName(String name, WarnTypePropSpecifier... parts) {
        WarnTypeProp res = WarnTypeProp.create(parts);
        res.setName(name);
        return res;
    }

    /**
     * True if the top-level value is Enabled, or if any supported language resolves to Enabled
     * through getVal(lang).
     */
    default boolean isEnabledForAnyLang() {
        if (isEnabled()) {
            return true;
        }
        for (Language lang: getLangs()) {
            if (getVal(lang) == WarnVisibilityType.Enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * A language outside getLangs gives false even when the top-level value is Enabled; the loop
     * only serves as a membership test.
     */
    default boolean isEnabledForLang(Language lang) {
        for (Language curLang: getLangs()) {
            if (curLang != lang) {
                continue;
            }
            if (getVal(lang) == WarnVisibilityType.Enabled) {
                return true;
            }
        }
        return false;
    }

    default boolean isSupportedForLang(Language lang) {
        return getLangs().contains(lang);
    }

    /**
     * print brief information about settings element
     *
     * @param stream stream for output info
     * @param config print configuration
     */
    @Override
    void shortPrintElement(PrintStream stream, SettingsPrintConfig config);

    /**
     * print brief information about settings element for specific language
     *
     * @param stream stream for output info
     * @param lang language for which print information
     * @param config print configuration
     */
    void shortPrintElement(PrintStream stream, Language lang, SettingsPrintConfig config);

    WarnVisibilityType setVal(Language lang, WarnVisibilityType val);

    WarnVisibilityType getVal(Language lang);

    boolean isSensitiveToCompileErrors();

    boolean loadVal(Language lang, String strVal);

    @Override
    boolean isHidden();

    @Override
    boolean isDefault();

    String getName();

    String getUserName();

    void setUserName(String name);

    String getInternalName();

    WarnSituationType getSituation();

    boolean supportedByDetectionTool(DetectionTool tool);

    boolean supportedByLanguage(Language lang);

    /**
     * False for an empty collection.
     */
    default boolean supportedByAnyLanguage(Collection<Language> langs) {
        for (Language lang: langs) {
            if (supportedByLanguage(lang)) {
                return true;
            }
        }
        return false;
    }

    Extension getExtension();

    EnumSet<Language> getLangs();

    Set<DetectionTool> getDetectionTools();

    Set<String> getOldNameSet();

    default boolean hasAutofix() {
        return getAutofixProp().isPresent();
    }

    /**
     * False when no autofix property exists; otherwise the property's isOn decides.
     */
    default boolean isAutofixEnabled() {
        if (!hasAutofix()) {
            return false;
        }
        return getAutofixProp().get().isOn();
    }

    Optional<BoolPropI> getAutofixProp();

    WarnVisibilityType getDefaultVal();

    Collection<LangProp> getLangProps();

    String getSectionGroupName();
}

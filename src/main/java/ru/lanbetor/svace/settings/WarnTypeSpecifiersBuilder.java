/*
 * Collects a warning type's properties in public mutable fields that start with defaults and are
 * set by WarnTypePropSpecifier objects, such as WarnVisibilityType.apply. convertToLangBuilder
 * seeds a per-language builder from the warning-wide values. completeForInternal first gives
 * default language properties the parent's visibility and then checks that a Hidden parent has
 * only Hidden languages.
 */
package ru.lanbetor.svace.settings;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Builder for warnings. Provides simplified form of settings.
 */
public class WarnTypeSpecifiersBuilder {
    /**
     * Defaults for fields that no specifier sets: enabled, quality situation, undefined severity,
     * unknown reliability, mature checker status and no tools.
     */
    public WarnVisibilityType visibility = WarnVisibilityType.Enabled;
    public WarnSituationType situation= WarnSituationType.Quality;
    public Severity severity = Severity.Undefined;
    public Reliability reliability = Reliability.Unknown;
    public WarnCheckerStatus checkerStatus = WarnCheckerStatus.Mature;
    public EnumSet<DetectionTool> tools = EnumSet.noneOf(DetectionTool.class);

    // Target languages selection.
    public EnumSet<Language> langs = EnumSet.noneOf(Language.class);
    // Languages derived from the given ones.
    public EnumSet<Language> derivedLangs = EnumSet.noneOf(Language.class);

    /**
     * List of language properties.
     */
    public List<LangProp> langProps = CollectionUtils.createLinkedList();

    public Extension extension = Extension.DEFAULT;
    public SensitiveToCompileErrors sensitiveToCompileErrors = SensitiveToCompileErrors.NonSensitive;
    public String[] description = new String[0];

    /**
     * Old (fallback) names of the checker
     */
    public final Set<String> oldNames = CollectionUtils.createLinkedHashSet();

    public String internalName = null;
    public BoolPropI autofixProp = null;

    /**
     * Copies only visibility, severity and reliability, so languages inherit these unless they
     * override them.
     */
    public LangPropSpecifiersBuilder convertToLangBuilder () {
        LangPropSpecifiersBuilder langBuilder = new LangPropSpecifiersBuilder();
        langBuilder.visibility = visibility;
        langBuilder.severity = severity;
        langBuilder.reliability = reliability;
        return langBuilder;
    }

    public void completeForConfig() {
    }

    public void completeForInternal() {
        // Order matters: default language properties take the parent's visibility first, so under
        // a Hidden parent they become Hidden and pass the check that follows.
        inheritParentVisibilityIfNotSetUp();
        checkHidden();
    }

    private void inheritParentVisibilityIfNotSetUp() {
        for (LangProp lp : langProps) {
            if (lp.isDefault()) {
                lp.setVal(this.visibility);
            }
        }
    }

    private void removeHiddenFromParent() {
        if (visibility.equals(WarnVisibilityType.Hidden)) {
            for (LangProp lp : langProps) {
                if (!lp.getVal().equals(WarnVisibilityType.Hidden)) {
                    visibility = WarnVisibilityType.Disabled;
                }
            }
        }
    }

    private void checkHidden() {
        if (visibility == WarnVisibilityType.Hidden) {
            for (LangProp lp : langProps) {
                // Any explicitly set non-Hidden language under a Hidden detector fails
                // checkStrict, with a message naming that language.
                ShorthandUtils.checkStrict(lp.getVal().equals(WarnVisibilityType.Hidden),
                        "Property for language '" + lp.getLang() + "' is not hidden while detector property is hidden");
            }
        }
    }
}

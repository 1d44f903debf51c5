/*
 * Holds the per-language visibility, severity and reliability of a warning type. These are built
 * by running LangPropSpecifiers over a builder whose unset fields stay null, and saturate later
 * fills those nulls from a fallback. Applying a LangProp to a warning-type builder adds it to the
 * language list after checking any entry for the same language. Only visibility changes
 * afterwards: setVal clears the default flag, and markDefault makes the current value the new
 * default.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.DebugSerializable;

public class LangProp implements WarnTypeMutableProp, WarnTypePropSpecifier, DebugSerializable {
    private static final long serialVersionUID = -7258441503950710482L;

    /** Creates language property for the given language from the specifiers. */
    public static LangProp create(Language lang, LangPropSpecifier ... specifierList) {
        LangPropSpecifiersBuilder builder = new LangPropSpecifiersBuilder();
        for (LangPropSpecifier spec: specifierList) {
            spec.apply(builder);
        }
        return new LangProp(lang, builder);
    }

    public static LangProp create(Language lang, Iterable<LangPropSpecifier> specifierList) {
        LangPropSpecifiersBuilder builder = new LangPropSpecifiersBuilder();
        for (LangPropSpecifier spec: specifierList) {
            spec.apply(builder);
        }
        return new LangProp(lang, builder);
    }

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        // Any existing entry for the same language is checked for the same reliability, severity
        // and current visibility, compared with ==.
        for (LangProp prop : warn.langProps)
            if (lang == prop.lang) {
                ShorthandUtils.checkStrict(reliability == prop.reliability && severity == prop.severity && value == prop.value,
                            "Adding conflicting warning type property for already existing language");
            }

        warn.langProps.add(this);
    }

    LangProp(Language lang, LangPropSpecifiersBuilder builder) {
        this.lang = lang;
        this.severity = builder.severity;
        this.reliability = builder.reliability;
        this.defValue = builder.visibility;
        this.value = builder.visibility;
    }

    /**
     * Values set here win, and nulls are taken from defProp. For example, a property with only
     * severity set, saturated with a default that has reliability and visibility, ends up with all
     * three. The result is a new object whose isDefault is true.
     */
    public LangProp saturate(LangProp defProp) {
        LangPropSpecifiersBuilder builder = new LangPropSpecifiersBuilder();
        builder.severity = this.severity == null ? defProp.severity : this.severity;
        builder.reliability = this.reliability == null ? defProp.reliability : this.reliability;
        builder.visibility = this.value == null ? defProp.value : this.value;
        return new LangProp(this.lang, builder);
    }

    public Language getLang() {
        return lang;
    }

    /**
     * Also false when the value is null, which happens when no visibility was specified.
     */
    @Override
    public boolean isEnabled() {
        if (getVal() == WarnVisibilityType.Enabled)
            return true;
        return false;
    }

    @Override
    public WarnVisibilityType getVal() {
        return value;
    }

    @Override
    public boolean isDefault() {
        return this.isDefault;
    }

    @Override
    public WarnVisibilityType setVal(WarnVisibilityType newValue) {
        final WarnVisibilityType prev = value;
        this.value = newValue;
        this.isDefault = false;
        return prev;
    }

    /**
     * isDefault reads this flag rather than comparing values, so it stays true until the next
     * setVal.
     */
    @Override
    public void markDefault() {
        this.defValue = value;
        this.isDefault = true;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public Reliability getReliability() {
        return reliability;
    }

    private final Language lang;
    private final Severity severity;
    private final Reliability reliability;
    private WarnVisibilityType defValue;
    private WarnVisibilityType value;
    private boolean isDefault = true;
}

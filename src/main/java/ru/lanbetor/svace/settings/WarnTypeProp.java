/*
 * Holds the settings of one warning type: language-independent defaults in defProps (tagged
 * Language.NONE) plus per-language overrides in langProps. Instances are built by applying
 * specifiers to a WarnTypeSpecifiersBuilder, completing it, then handing it to the private
 * constructor, and merge combines several instances into one the same way. Visibility can be set
 * for all languages at once, which also rewrites every override, or for one language, which
 * creates an override on first use. loadProperty reads the global key and then language-specific
 * keys from Properties, while equality, hashing and ordering depend only on the name.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.DebugSerializable;

/**
 *
 * Warning property class implementation.
 * This class describes the properties of a warning type.
 *
 *
 */
class WarnTypeProp extends Property implements WarnTypePropI, DebugSerializable {
    private static final long serialVersionUID = 7767660430789416736L;

    /*
     * constant properties (i.e. don't change from warning to warning)
     */
    private final WarnSituationType situation;
    /**
     * Source of getVal, getSeverity and getReliability; overrides are saturated against it in the
     * constructor and new overrides copy its current values.
     */
    private final LangProp defProps; // properties for all language :TODO change name of defProp
    /**
     * Per-language overrides; getVal(lang) and setVal(lang, ...) use the first entry whose
     * language matches, and setVal(lang, ...) appends one when none matches.
     */
    private final List<LangProp> langProps = CollectionUtils.createArrayList(); // language specific properties
    private final WarnCheckerStatus checkerStatus;
    private final EnumSet<DetectionTool> tools;
    private final EnumSet<Language> langs;
    private final Extension extension;
    private final Set<String> oldNames;
    private final BoolPropI autofixProp;
    private final SensitiveToCompileErrors sensitiveToCompileErrors;

    /*
     * mutable prop
     */
    private WarnVisibilityType defValue;
    /**
     * Cleared by every setValImpl call and set again only by markDefault or copy; while true,
     * storeVal writes "default" instead of the visibility.
     */
    private boolean isDefault = true;
    private boolean isTopSecret = false;

    // user defined name
    private String userName;

    // internal name
    private String internalName;

    /**
     * Specifiers are applied in argument order to a fresh builder, which is then finished with
     * completeForInternal.
     */
    public static WarnTypeProp create(WarnTypePropSpecifier... specifierList) {
        WarnTypeSpecifiersBuilder builder = new WarnTypeSpecifiersBuilder();
        for (WarnTypePropSpecifier spec : specifierList) {
            spec.apply(builder);
        }
        builder.completeForInternal();
        return new WarnTypeProp(builder);
    }

    /**
     * Same as create except the builder is finished with completeForConfig, which merge also uses.
     */
    public static WarnTypeProp createForConfig(Collection<WarnTypePropSpecifier> specifierList) {
        WarnTypeSpecifiersBuilder builder = new WarnTypeSpecifiersBuilder();
        for (WarnTypePropSpecifier spec : specifierList) {
            spec.apply(builder);
        }
        builder.completeForConfig();
        return new WarnTypeProp(builder);
    }

    /**
     * Returns mainWarnType itself when the list is empty; otherwise builds a new instance whose
     * defaults come from mainWarnType and whose descriptions, languages, tools and old names are
     * the union of all inputs. Autofix and internal name may come from at most one input, and a
     * second one fails the strict check.
     */
    public static WarnTypeProp merge(WarnTypeProp mainWarnType, Iterable<WarnTypeProp> warnTypePropList) {
        if (!warnTypePropList.iterator().hasNext()) {
            return mainWarnType;
        }
        WarnTypeSpecifiersBuilder builder = new WarnTypeSpecifiersBuilder();

        // Descriptions keep mainWarnType's first, then each merged type's in iteration order.
        List<String> descriptions = CollectionUtils.createArrayList(mainWarnType.getComment());
        EnumSet<Language> enumSet = EnumSet.copyOf(mainWarnType.langs);
        EnumSet<DetectionTool> detectionTools = EnumSet.copyOf(mainWarnType.tools);
        BoolPropI autoFix = mainWarnType.autofixProp;
        String internalName = mainWarnType.internalName;

        // Main's overrides go into the builder first, so the per-language loop below compares
        // merged types against them.
        for (LangProp prop : mainWarnType.langProps) {
            prop.apply(builder);
        }
        builder.oldNames.addAll(mainWarnType.oldNames);

        for (WarnTypeProp warnType : warnTypePropList) {
            descriptions.addAll(warnType.getComment());
            enumSet.addAll(warnType.langs);
            detectionTools.addAll(warnType.tools);

            if (warnType.autofixProp != null) {
                ShorthandUtils.checkStrict(autoFix == null,
                    "Duplicate autofix property for warning " + mainWarnType.name);
                autoFix = warnType.autofixProp;
            }
            builder.oldNames.addAll(warnType.oldNames);

            if (warnType.internalName != null && !warnType.internalName.isEmpty()) {
                ShorthandUtils.checkStrict(
                    internalName == null || internalName.isEmpty(),
                    "Duplicate field internalname for warning " + mainWarnType.name);
                internalName = warnType.internalName;
            }

            // A non-default extension on the main type is accepted only when every merged type
            // supports CSHARP.
            ShorthandUtils.checkStrict(
                mainWarnType.getExtension() == Extension.DEFAULT
                || warnType.supportedByLanguage(Language.CSHARP),
                "Warntype " + mainWarnType.name + " has non-default extension." +
                " Merging of extensions for multiple warntypes isn't supported");

            ShorthandUtils.checkStrict(
                warnType.situation == mainWarnType.situation,
                "Conflicting situations for warning " + mainWarnType.name + ": " +
                mainWarnType.situation + " and " + warnType.situation);

            // For each language of the merged type, an existing override must match its top-level
            // values exactly; otherwise an override is added only if those values differ from
            // main's. Example: main Enabled, merged type Disabled for JAVA with no JAVA override
            // yet gives a new JAVA override with Disabled.
            for (Language lang : warnType.langs) {
                LangProp mainProp = null;
                for (LangProp prop : builder.langProps) {
                    if (prop.getLang() == lang) {
                        mainProp = prop;
                        break;
                    }
                }
                if (mainProp != null) {
                    ShorthandUtils.checkStrict(
                        mainProp.getReliability() == warnType.getReliability() &&
                        mainProp.getSeverity() == warnType.getSeverity() &&
                        mainProp.getVal() == warnType.getVal(),
                        "Conflicting properties for warning type " + warnType.getUserName());
                } else {
                    if (mainWarnType.getReliability() == warnType.getReliability() &&
                        mainWarnType.getSeverity() == warnType.getSeverity() &&
                        mainWarnType.getVal() == warnType.getVal()) {
                        // Values equal to main's defaults need no override, since getVal(lang)
                        // falls back to them.
                        continue;
                    }
                    // we have new property for specific language
                    LangPropSpecifiersBuilder langPropBuilder = new LangPropSpecifiersBuilder();
                    langPropBuilder.visibility = warnType.getVal();
                    langPropBuilder.severity = warnType.getSeverity();
                    langPropBuilder.reliability = warnType.getReliability();
                    LangProp newProp = new LangProp(lang, langPropBuilder);
                    // Handed to the builder as main's overrides were above, so a later merged type
                    // with the same language is checked against this one.
                    newProp.apply(builder);
                }
            }
        }

        builder.description = descriptions.toArray(String[]::new);
        builder.langs = enumSet;
        builder.tools = detectionTools;
        builder.autofixProp = autoFix;

        // copy main warn type property
        builder.reliability = mainWarnType.getReliability();
        builder.severity = mainWarnType.getSeverity();
        builder.visibility = mainWarnType.getVal();
        builder.checkerStatus = mainWarnType.checkerStatus;
        builder.extension = mainWarnType.getExtension();
        builder.internalName = internalName;
        builder.situation = mainWarnType.situation;
        builder.sensitiveToCompileErrors = mainWarnType.sensitiveToCompileErrors;

        builder.completeForConfig();
        return new WarnTypeProp(builder);
    }

    /**
     * langs combines builder.langs, builder.derivedLangs and the language of every override, so
     * overrides always count as supported languages.
     */
    private WarnTypeProp(WarnTypeSpecifiersBuilder builder) {
        super(builder.description);

        defProps = new LangProp(Language.NONE, builder.convertToLangBuilder());
        defValue = builder.visibility;
        // Empty user name means none was set; getUserName then falls back to getName.
        userName = "";
        internalName = builder.internalName;
        situation = builder.situation;
        checkerStatus = builder.checkerStatus;

        tools = builder.tools;
        langs = EnumSet.copyOf(builder.langs);
        langs.addAll(builder.derivedLangs);
        sensitiveToCompileErrors = builder.sensitiveToCompileErrors;
        extension = builder.extension;
        // Empty old-name sets are replaced by the shared immutable empty set instead of keeping
        // the builder's set.
        if (builder.oldNames.isEmpty()) {
            oldNames = Collections.emptySet();
        } else {
            oldNames = builder.oldNames;
        }
        autofixProp = builder.autofixProp;

        for (LangProp prop : builder.langProps) {
            // Each stored override is the result of saturate against defProps, not the builder's
            // object.
            langProps.add(prop.saturate(defProps));
            langs.add(prop.getLang());
        }
    }

    @Override
    public String getUserName() {
        // Falls back to the property name until setUserName stores a non-empty value.
        if (userName.isEmpty()) {
            return getName();
        }
        return userName;
    }

    @Override
    public void setUserName(String name) {
        // The user name may be set once, or set again only to the same value; anything else fails
        // the check.
        ShorthandUtils.check(userName.isEmpty() || userName.equals(name));
        userName = name;
    }

    @Override
    public void copy(Property orig) {
        WarnTypeProp that = (WarnTypeProp) orig;
        defValue = that.defValue;
        defProps.setVal(that.getVal());
        isDefault = that.isDefault;
        userName = that.userName;
    }

    @Override
    public void markDefault() {
        defProps.markDefault();
        defValue = getVal();
        isDefault = true;
    }

    @Override
    public boolean isSensitiveToCompileErrors() {
        return sensitiveToCompileErrors.equals(SensitiveToCompileErrors.Sensitive);
    }

    @Override
    public Set<String> getAliasSet() {
        return Collections.singleton(getName());
    }

    @Override
    public void loadProperty(Properties props) {
        //TODO: includes reliability, severity and WarnCheckerStatus
        String res = props.getProperty(getName());
        if (res != null) {
            String val = parsePropertyFromString(res);
            boolean isSuccess = loadVal(val);
            ShorthandUtils.requireStrict(
                isSuccess,
                "Warning type " + name + " has invalid value '" + val + "'");
        }

        for (Language lang: langs) {
            res = props.getProperty(WarnTypeUtils.formLangSpecificWarnName(lang, getName()));
            if (res != null) {
                String val = parsePropertyFromString(res);
                boolean isSuccess = loadVal(lang, val);
                ShorthandUtils.requireStrict(
                    isSuccess,
                    "Warning type " + name + " has invalid value '" + val + "'");
            }
        }
    }

    public void loadPropertyFromString(Language lang, String propValueString) {
        //TODO: includes reliability, severity and WarnCheckerStatus
        propValueString = parsePropertyFromString(propValueString);
        boolean isSuccess = loadVal(lang, propValueString);
        ShorthandUtils.requireStrict(
            isSuccess,
            "Property " + name + " has invalid value '" + propValueString + "'");
    }

    @Override
    public boolean loadVal(String strVal) {
        if (strVal.equals("true")) {
            setVal(WarnVisibilityType.Enabled);
            return true;
        }
        if (strVal.equals("false")) {
            setVal(WarnVisibilityType.Disabled);
            return true;
        }
        if (strVal.equals("default")) {
            return true;
        }
        if (strVal.equals("hidden")) {
            setVal(WarnVisibilityType.Hidden);
            return true;
        }
        return false;
    }

    @Override
    public boolean loadVal(Language lang, String strVal) {
        if (strVal.equals("true")) {
            setVal(lang, WarnVisibilityType.Enabled);
            return true;
        }
        if (strVal.equals("false")) {
            setVal(lang, WarnVisibilityType.Disabled);
            return true;
        }
        if (strVal.equals("default")) {
            return true;
        }
        if (strVal.equals("hidden")) {
            setVal(lang, WarnVisibilityType.Hidden);
            return true;
        }
        return false;
    }

    @Override
    public String storeDefaultVal() {
        return defValue.toString();
    }

    @Override
    public String storeVal() {
        if (isDefault) {
            return "default";
        }
        return getVal().toString();
    }

    @Override
    public boolean isEnabled() {
        if (getVal() == WarnVisibilityType.Enabled) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHidden() {
        if (isTopSecret() || (getVal() == WarnVisibilityType.Hidden)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTopSecret() {
        // A TestingMessage situation makes the warning top secret whatever its visibility.
        if ((getVal() == WarnVisibilityType.TopSecret) || situation == WarnSituationType.TestingMessage) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDefault() {
        for (LangProp prop: langProps) {
            if (!prop.isDefault()) {
                return false;
            }
        }
        return isDefault;
    }

    @Override
    public WarnVisibilityType getVal() {
        return defProps.getVal();
    }

    @Override
    public WarnVisibilityType getDefaultVal() {
        return defValue;
    }

    @Override
    public WarnVisibilityType setVal(WarnVisibilityType newValue) {
        return setValImpl(newValue, /* forAllLanguage = */ true);
    }

    /**
     * reset value of warning, forAllLanguage==false mean that reset only default specifier
     */
    private WarnVisibilityType setValImpl(WarnVisibilityType newValue, boolean forAllLanguage) {
        if (forAllLanguage) {
            for (LangProp langProp : langProps) {
                langProp.setVal(newValue);
            }
        }
        isDefault = false;
        return defProps.setVal(newValue);
    }

    @Override
    public WarnVisibilityType getVal(Language lang) {
        for (LangProp langProp : langProps) {
            if (langProp.getLang().equals(lang)) {
                return langProp.getVal();
            }
        }

        WarnVisibilityType res = getVal();
        if (res.equals(WarnVisibilityType.Enabled) && !langs.contains(lang)) {
            return WarnVisibilityType.Disabled;
        }
        return res;
    }

    @Override
    public WarnVisibilityType setVal(Language lang, WarnVisibilityType val) {
        for (LangProp langProp : langProps) {
            if (langProp.getLang().equals(lang)) {
                return langProp.setVal(val);
            }
        }

        ShorthandUtils.checkStrict(langs.contains(lang),
                    "Language '" + lang + "' is not supported by warning type '" + getName() + "'");
        // create new lang prop with default property needed lang and setVal prop
        LangProp newProp = LangProp.create(lang, defProps.getReliability(), defProps.getSeverity(), defProps.getVal());
        langProps.add(newProp);
        return newProp.setVal(val);
    }

    @Override
    public WarnSituationType getSituation() {
        return situation;
    }

    @Override
    public Severity getSeverity() {
        return defProps.getSeverity();
    }

    @Override
    public Reliability getReliability() {
        return defProps.getReliability();
    }

    @Override
    public boolean supportedByDetectionTool(DetectionTool tool) {
        return tools.contains(tool);
    }

    @Override
    public boolean supportedByLanguage(Language lang) {
        return langs.contains(lang);
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

    @Override
    public EnumSet<Language> getLangs() {
        return langs;
    }

    @Override
    public Collection<LangProp> getLangProps() {
        return langProps;
    }

    @Override
    public Set<DetectionTool> getDetectionTools() {
        return tools;
    }

    @Override
    public Set<String> getOldNameSet() {
        return oldNames;
    }

    @Override
    public Optional<BoolPropI> getAutofixProp() {
        return Optional.ofNullable(autofixProp);
    }

    private WarnSectionI getGroup() {
        // May return null, which getSectionGroupName turns into an empty string.
        return CommonStaticScope.getSuppressionSettings().getSectionForWarningType(this);
    }

    @Override
    public String getSectionGroupName() {
        WarnSectionI group = getGroup();
        if (group == null) {
            return "";
        }
        return group.getGroupName();
    }

    @Override
    public void shortPrintElement(PrintStream stream, Language lang, SettingsPrintConfig config) {
        new WarnTypePropPrinter().shortPrintElement(this, stream, lang, config);
    }

    @Override
    public void shortPrintElement(PrintStream stream, SettingsPrintConfig config) {
        new WarnTypePropPrinter().shortPrintElement(this, stream, config);
    }

    @Override
    public void printElement(PrintStream stream, SettingsPrintConfig config) {
        new WarnTypePropPrinter().printElement(this, stream, config);
    }

    @Override
    public int compareTo(WarnTypePropI o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode() + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WarnTypeProp)) {
            return false;
        }
        WarnTypeProp prop = (WarnTypeProp) o;
        return getName().equals(prop.getName());
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public String possibleValuesHint() {
        // TODO: need move out from Property
        return "warning name";
    }

}

/*
 * Lists the analysis tools a warning type can be attributed to. Applying a tool to a
 * WarnTypeSpecifiersBuilder records the tool and, when the tool maps to a single language, adds
 * that language to the derived languages. apply first passes checkStrict a condition that holds
 * only for SvEng and SvaceCppSpecific, with a message naming the tool's XML extension file.
 * applyImpl skips that check, and DetectionToolForConfig calls it directly.
 */
package ru.lanbetor.svace.settings;

import java.util.Optional;

import ru.lanbetor.svace.util.ShorthandUtils;

public enum DetectionTool implements WarnTypePropSpecifier {
    SvEng, SvaceCppSpecific {
        @Override
        public String printableName() { return "SvCpp";}
    },
    CSA, SpotBugs, Goa, TagsJavac {
        @Override
        public String printableName() { return "Tags-javac";}
    },
    Roslyn, Kotlinc {
        public String printableName() { return "Kotlin compiler"; }
    };

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        checkTool();
        applyImpl(warn);
    }

    public void applyImpl(WarnTypeSpecifiersBuilder warn) {
        warn.tools.add(this);
        Optional<Language> lang = getSingleLang();
        if (lang.isPresent())
            warn.derivedLangs.add(lang.get());
    }

    private void checkTool() {
        // warning types of the following tools should be loaded from xml special extension files
        boolean should_not_be_declared_in_code = this == SvEng || this == SvaceCppSpecific;
        ShorthandUtils.checkStrict(should_not_be_declared_in_code, () -> {
            String file = getConfigFile();
            return "Warning type from external tool " + this + " added to SuppressionSettings.java." +
                   " Use " + file + " XML extension file instead";
        });
    }

    /**
     * Has a case for every constant except SvEng and SvaceCppSpecific. Those two reach the default
     * branch and throw IllegalArgumentException.
     */
    private String getConfigFile() {
        switch (this) {
            case CSA:
                return "warn-csa.xml";
            case SpotBugs:
                return "warn-spotbugs.xml";
            case Goa:
                return "warn-goa.xml";
            case TagsJavac:
                return "warn-tags-javac.xml";
            case Roslyn:
                return "warn-cscc.xml";
            case Kotlinc:
                return "warn-kotlinc.xml";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * SvEng is the only constant without a single language, so applying it adds no derived
     * language. SvaceCppSpecific and CSA both map to CXX.
     */
    private Optional<Language> getSingleLang() {
        switch (this) {
            case SvaceCppSpecific: return Optional.of(Language.CXX);
            case CSA: return Optional.of(Language.CXX);
            case SpotBugs: return Optional.of(Language.JAVA);
            case Goa: return Optional.of(Language.GO);
            case TagsJavac: return Optional.of(Language.JAVA);
            case Roslyn: return Optional.of(Language.CSHARP);
            case Kotlinc: return Optional.of(Language.KOTLIN);
            default: return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return name();
    }

    public String printableName() { return name(); }
}

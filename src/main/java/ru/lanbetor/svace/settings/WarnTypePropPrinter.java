/*
 * Writes warning settings to a PrintStream as properties-style text: "name = value" lines,
 * optionally preceded by "#" comment lines with situation, reliability, severity, group, tools,
 * CWEs and free-form comments. There are three entry points. The language-specific
 * shortPrintElement prints one language-prefixed line. The language-neutral shortPrintElement
 * prints the base line plus per-language overrides. printElement prints the fuller form with an
 * optional default-value suffix. The public methods share the private printWarnProps,
 * printComments and printLangProp helpers, and SettingsPrintConfig flags decide which parts
 * appear.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Responsible for printing information about warnings (~WarnTypeProp)
 */
public class WarnTypePropPrinter {
    /**
     * Prints warning key info to file in format:
     *   # key: value
     *   userName = visibleType
     *   ...
     */
    public void shortPrintElement (WarnTypePropI warn, PrintStream outputStream, Language language, SettingsPrintConfig config) {
        // Name is the language's name(), a dot and the user name, so user name X under a language
        // whose name() is C becomes C.X.
        String languageSpecificName = WarnTypeUtils.formLangSpecificWarnName(language, warn.getUserName());
        Collection<LangProp> langProps = warn.getLangProps();
        for (LangProp langProp : langProps) {
            // Only the first LangProp matching the language is used, and the return below ends the
            // method there. The fallback after the loop runs only when no LangProp matches.
            if (langProp.getLang().equals(language)) {
                WarnVisibilityType langSpecificOption = langProp.getVal();
                String optionString = langSpecificOption.toString();
                // A Hidden value is skipped unless config asks for hidden warnings, and then
                // nothing at all is printed for this warning, not even the header.
                if (config.printHiddenWarning || !langSpecificOption.equals(WarnVisibilityType.Hidden)) {
                    if (config.printKeyInfo) {
                        outputStream.println("# Situation: " + warn.getSituation().toString());
                        // Reliability and severity here come from the language's LangProp, not the
                        // warning-wide values that printWarnProps uses.
                        outputStream.println("# Reliability: " + langProp.getReliability().toString());
                        outputStream.println("# Severity: " + langProp.getSeverity().toString());
                        outputStream.println("# Group: " + warn.getSectionGroupName());
                        printComments(warn, outputStream);
                        outputStream.println("#");
                    }

                    outputStream.println(languageSpecificName + " = " + optionString);
               }

               return;
            }
        }
        // Fallback uses warning-level values, leaves out the language list (printLangs is false)
        // and prints warn.getVal().
        if (config.printKeyInfo) {
            printWarnProps(warn, false, outputStream, config);
        }

        outputStream.println(languageSpecificName + " = " + warn.getVal().toString());
    }

    /**
     * Prints warning key info to file in format:
     *   # key: value
     *   userName = visibleType
     *   ...
     */
    public void shortPrintElement (WarnTypePropI warn, PrintStream outputStream, SettingsPrintConfig config) {
        // In this language-neutral form the header also lists the available languages.
        if (config.printKeyInfo)
            printWarnProps(warn, true, outputStream, config);

        outputStream.println(warn.getUserName() + " = " + warn.getVal().toString());

        // Without key info, each language whose visibility string differs from storeVal() is
        // listed indented. With key info, printLangProp compares enum values against getVal()
        // instead and also reports differing reliability and severity.
        if (!config.printKeyInfo) {
            Collection<LangProp> langProps = warn.getLangProps();
            for (LangProp langProp : langProps) {
                String optionString = langProp.getVal().toString();
                if (!optionString.equals(warn.storeVal())) {
                    String fullName = WarnTypeUtils.formLangSpecificWarnName(langProp.getLang(), warn.getUserName());
                    outputStream.println("  " + fullName + " = " + optionString);
                }
            }
        } else {
            printLangProp(warn, outputStream, false);
        }
    }

    /**
     * Prints warning properties info as comment
     * @param warn warning
     * @param outputStream stream to print to
     */
    private void printWarnProps(WarnTypePropI warn, boolean printLangs, PrintStream outputStream, SettingsPrintConfig config) {
        outputStream.println("# Situation: " + warn.getSituation().toString());
        outputStream.println("# Reliability: " + warn.getReliability().toString());
        outputStream.println("# Severity: " + warn.getSeverity().toString());
        outputStream.println("# Group: " + warn.getSectionGroupName());
        if (printLangs) {
            printLanguages(warn, outputStream);
        }
        printDetectionTools(warn, outputStream);
        // The CWE line appears only when config enables it, unlike the detection-tools line, which
        // is always printed.
        if (config.printCWEInfo) {
            printCWE(warn, outputStream, config);
        }
        printComments(warn, outputStream);
        outputStream.println("#");
    }

    /**
     * Prints available languages
     * @param warn warning
     * @param outputStream stream to print to
     */
    private void printLanguages(WarnTypePropI warn, PrintStream outputStream) {
        String langsString = "";
        for (Language l : warn.getLangs()) {
            // Each language is preceded by a space, so an empty set yields just "# Available
            // languages:".
            langsString += " " + l;
        }
        outputStream.println("# Available languages:" + langsString);
    }

    /**
     * Prints used detection tools
     * @param warn warning
     * @param outputStream stream to print to
     */
    private void printDetectionTools(WarnTypePropI warn, PrintStream outputStream) {
        String toolsString = "";
        for (DetectionTool l : warn.getDetectionTools()) {
            toolsString += " " + l;
        }
        outputStream.println("# Detection tools:" + toolsString);
    }

    /**
     * Prints cwe which is related to warning
     * @param warn warning
     * @param outputStream stream to print to
     */
    private void printCWE(WarnTypePropI warn, PrintStream outputStream, SettingsPrintConfig config) {
        // An empty list prints "# CWEs: --"; a list [a, b] prints "# CWEs: a, b".
        List<String> cwes = config.getCWEForProp(warn);
        outputStream.print("# CWEs: ");
        if (cwes.isEmpty())
            outputStream.println("--");
        else {
            String list = cwes.stream().collect(Collectors.joining(", "));
            outputStream.println(list);
        }
    }

    /**
     * Prints comments
     * @param warn warning
     * @param outputStream stream to print to
     */
    private void printComments(WarnTypePropI warn, PrintStream outputStream) {
        if (warn.getComment().size() > 0) {
            // Each comment string becomes its own "# "-prefixed line; with no comments nothing is
            // printed.
            for (String comm : warn.getComment()) {
                outputStream.println("# " + comm);
            }
        }
    }

    /**
     * Prints not default options for languages (reliability, severity, if applicable - visibility)
     * @param warn warning
     * @param outputStream stream to print to
     * @param compactRepr whether to print reliability and severity on one line
     */
    private void printLangProp(WarnTypePropI warn, PrintStream outputStream, boolean compactRepr) {
        Collection<LangProp> langProps = warn.getLangProps();
        // With no language properties not even a header is printed.
        if (langProps.isEmpty()) {
            return;
        }

        for (LangProp langProp : langProps) {
            // The header is printed for every language even when nothing differs, so in compact
            // form it can be followed by a bare "#  " line.
            outputStream.println("# Languages properties for " + langProp.getLang() + ": ");
            if (compactRepr) {
                outputStream.print("#  ");

                // Tracks whether a comma is needed before Severity, giving "#   Reliability: R,
                // Severity: S" when both differ from the warning-wide values.
                boolean isReliabilitySet = false;
                if (!langProp.getReliability().equals(warn.getReliability())) {
                    outputStream.print( " Reliability: " + langProp.getReliability());
                    isReliabilitySet = true;
                }
                if (!langProp.getSeverity().equals(warn.getSeverity())) {
                    if (isReliabilitySet) {
                        outputStream.print(",");
                    }
                    outputStream.print(" Severity: " + langProp.getSeverity());
                }
                outputStream.println();
            } else {
                if (!langProp.getReliability().equals(warn.getReliability())){
                    outputStream.println("#   Reliability: " + langProp.getReliability());
                }
                if (!langProp.getSeverity().equals(warn.getSeverity())) {
                    outputStream.println("#   Severity: " + langProp.getSeverity());
                }
                // Non-compact form also emits an uncommented, indented name = value line for a
                // differing visibility.
                if (!langProp.getVal().equals(warn.getVal())) {
                    String fullName = WarnTypeUtils.formLangSpecificWarnName(langProp.getLang(), warn.getUserName());
                    outputStream.println("  " + fullName + " = " + langProp.getVal());
                }
            }
        }
    }

    /**
     * Prints warning with overriden props into file
     * @param warn warning
     * @param outputStream stream to print in
     * @param config print parameters
     */
    public void printElement(WarnTypePropI warn, PrintStream outputStream, SettingsPrintConfig config) {
        // A warning whose default is TopSecret is never printed, whatever the config. Hidden ones
        // are printed only when printHiddenWarning is set.
        if (warn.getDefaultVal() == WarnVisibilityType.TopSecret)
            return;
        if (warn.isHidden() && !config.printHiddenWarning)
            return;
        outputStream.println("# Severity: " + warn.getSeverity().toString() + ", Reliability: " + warn.getReliability().toString() + ".");

        printLangProp(warn, outputStream, true);

        printComments(warn, outputStream);
        outputStream.println("#");
        String answer = "";
        // With showDefaultValue, the base line reads, for example, "X = false  # (default: true)",
        // using WarnVisibilityType's string forms.
        if (config.showDefaultValue) {
            answer = "  # (default: " + warn.getDefaultVal().toString() + ")";
        }
        outputStream.println(warn.getUserName() + " = " + warn.storeVal() + answer);

        Collection<LangProp> langProps = warn.getLangProps();
        for (LangProp langProp : langProps) {
            String optionString = langProp.getVal().toString();
            // Overrides are compared as strings with storeVal(), and each is preceded by a blank
            // line. The final println separates this warning from the next.
            if (!optionString.equals(warn.storeVal())) {
                outputStream.println();
                String fullName = WarnTypeUtils.formLangSpecificWarnName(langProp.getLang(), warn.getUserName());
                outputStream.println(fullName + " = " + optionString);
            }
        }

        outputStream.println();
    }
}

/*
 * Reads a Svace results file, keeps only the warnings whose type is enabled by a warning settings
 * file, and writes them to a destination file. main first takes "-d" out of the arguments wherever
 * it appears, then expects exactly four positional arguments in order: mode, source, settings file
 * and destination. The settings are built before the results are loaded, and each project's
 * warning set is then replaced in place inside the loaded results. Those same results are then
 * saved, so the output keeps the source's project structure.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.WarningRecord;

public class RemoveDisabledResults {

    private static void printUsage(PrintStream out) {
        out.println("Usage: filter-svres --quiet|--verbose [-d] <src-file> <warn-settings-file> <dst-file>");
        out.println("Select from Svace results file <src-file> those issues that");
        out.println("are enabled in <warn-settings-file>, and save them in <dst-file>.");
        out.println("Note that user settings in ~/.svace/ still take effect before");
        out.println("the given settings file.");
        out.println("Option: -d - disable all warning types that are not mentioned in <warn-settings-file>.");
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        // Help is recognised only in the second position, e.g. "filter-svres --verbose --help",
        // which matches the hint printed on an argument-count error.
        if (args.length >= 2 && args[1].equals("--help")) {
            printUsage(System.out);
            System.exit(0);
            return;
        }

        boolean disableAll = false;

        List<String> argList = CollectionUtils.createArrayList();
        for (String arg : args) {
            if (arg.equals("-d")) {
                disableAll = true;
            } else {
                argList.add(arg);
            }
        }

        if (argList.size() != 4) {
            System.err.println("Error: incorrect number of arguments.");
            System.err.println("Try 'filter-svres --verbose --help' for more information.");
            System.exit(1);
            return;
        }

        // Any first argument other than "--quiet" turns on progress output, not just "--verbose".
        boolean isQuiet = "--quiet".equals(argList.get(0));

        File srcSvaceFile  = new File(argList.get(1));
        File settingsFile  = new File(argList.get(2));
        File dstSvaceFile  = new File(argList.get(3));

        // Apply warning settings file on top of config dir settings.
        SuppressionSettings settings = new SuppressionSettings();
        // disableAll runs before applyFile, so the file's entries are applied on top of an
        // all-disabled state rather than being replaced by it.
        if (disableAll) {
            settings.disableAll();
        }
        settings.applyFile(settingsFile);

        if (!isQuiet) {
            System.out.println("Loaded warning settings: " + settingsFile);
        }

        // Load Svace results
        MultiProjectsAnalysisResults srcResults = SvResFormatHelper.load(srcSvaceFile);
        if (!isQuiet) {
            System.out.println("Loaded as Svace results: " + srcSvaceFile);
        }

        // Filter warnings
        for (ProjectAnalysisResults proj : srcResults.resultList()) {
            // A linked set keeps the warnings in the order the project's own set yields them.
            Set<WarningRecord> enabledWarnings = CollectionUtils.createLinkedHashSet();
            for (WarningRecord rec : proj.getWarningSet()) {
                try {
                    if (settings.isEnabled(rec.getLang(), rec.getWarningClass().toString())) {
                        enabledWarnings.add(rec);
                    }
                } catch (IllegalArgumentException e) {
                    System.out.println("Unknown warning type: " + rec.getWarningClass().toString());
                }
            }
            // Warnings not added above, disabled or of unknown type, are dropped from this
            // project.
            proj.setWarningSet(enabledWarnings);
        }

        // Save the results
        if (!isQuiet) {
            System.out.println("Filtered the results, saving...");
        }
        SvResFormatHelper.save(dstSvaceFile, srcResults);
        if (!isQuiet) {
            System.out.println("Saved filtered results: " + dstSvaceFile);
        }
    }
}

/*
 * Compares two .svres result files and prints, one per line, the IDs of warnings in the first file
 * that also occur in the second, matched by warning class name and primary location. main turns
 * any exception into a message on System.err and exit status 1.
 */
package ru.lanbetor.svace.cmdline;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.warning.WarningRecord;

public class MatchSvres {

    public static void main(String[] args) {
        int result = 0;
        try {
            // Only an exception sets status 1; the value exceptionMain returns, including -1 for a
            // wrong argument count, is not passed to System.exit.
            exceptionMain(args);
        } catch (Exception e) {
            System.err.println("Error occured: " + e.getMessage());
            result = 1;
        }
        System.exit(result);
    }

    private static int exceptionMain(String []args) throws Exception {
        final PrintStream out = System.out;
        // '--help' anywhere in the arguments prints help and returns before the count check, e.g.
        // 'a.svres --help b.svres' prints only the help.
        if (Arrays.asList(args).indexOf("--help") >= 0) {
            printHelp(out);
            return 0;
        }
        if (args.length != 2) {
            out.println("Incorrect number of arguments, see help:");
            printHelp(out);
            return -1;
        }
        ProjectAnalysisResults res1 = SvResFormatHelper.load1(FileUtils.getFileAndCheckForExistance(args[0]));
        ProjectAnalysisResults res2 = SvResFormatHelper.load1(FileUtils.getFileAndCheckForExistance(args[1]));
        // LinkedHashSet keeps the order of the first file. retainAll asks the second file's set,
        // which compares by class name and primary location (file and line), so the printed IDs
        // come from the first file's records.
        Set<WarningRecord> common = new LinkedHashSet<>(res1.getWarningSet());
        // Because the comparator treats records with the same class name and location as equal,
        // several such records in the second file collapse to one; thenComparing requires the
        // primary location type to be Comparable.
        Set<WarningRecord> second = new TreeSet<>(Comparator.comparing((WarningRecord w) -> w.getWarningClass().getName())
                .thenComparing(WarningRecord::getPrimaryLocation));
        second.addAll(res2.getWarningSet());
        common.retainAll(second);
        for (WarningRecord warn : common) {
            out.println(warn.getId());
        }
        return 0;
    }

    private static void printHelp(PrintStream out) {
        out.println("DESCRIPTION");
        out.println("This tool is used to match warnings from two analysis results.");
        out.println("USAGE: svace match <in1.svres> <in2.svres>");
        out.println("OUTPUT: for common warning the tool prints list");
        out.println("        of warning identifiers from <in1.svres>");
    }
}

/*
 * Reads one or two svres result files and prints pipe-separated quality tables, one row per
 * warning type, grouped by warn class. main hands the arguments to exceptionMain, which turns
 * flags into fields and calls report for a single file or reportDiff for a new file followed by an
 * old file. Each per-type row adds into instance counters: the true/false totals, newStat and
 * oldStat, the severity change sums and statuses. The SUM row and the closing summary read those
 * counters, so they must come after all the rows, and one instance serves one run. Diff mode uses
 * WarningsMatching to find warnings present only in the new file or only in the old one, then
 * scores them by their evaluation status.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.matching.WarningsMatching;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.DevNullPrintStream;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class QualityReport {
    /**
     * Option flags set by exceptionMain: -e adds property columns, -c hides unchanged rows, -d is
     * passed to WarningsMatching, and -v prints each warning.
     */
    private boolean extended = false, compact = false, compareDetails = false, verbose = false;
    /**
     * Checker names from --only or -l. When it is empty, every type found in the files is
     * reported; when it is not, it is sorted in place and used as the row list itself.
     */
    private final List<String> checkerList = CollectionUtils.createArrayList();
    private final WarningTypeUtils utils = new WarningTypeUtils();
    /**
     * Running sums for single-file mode, filled by printTypeInfo and read once by printSum.
     */
    int totalTrueNum = 0, totalFalseNum = 0, totalScopeNum = 0, totalUnclearNum = 0, totalNum = 0;
    /**
     * Status counts for warnings found only in the new file (newStat) or only in the old file
     * (oldStat), summed over every type processed, including rows that compact mode hides.
     */
    private final TrueFalseStat newStat = new TrueFalseStat(), oldStat = new TrueFalseStat();
    private final PrintStream nullStream = new DevNullPrintStream();
    /**
     * Sums of each row's change value grouped by severity name, filled only in extended mode.
     */
    private int criticalChangesNum = 0, majorChangesNum = 0, minorChangesNum = 0;
    /**
     * Status label of every printed diff row, including the SUM row, later counted into the "Total
     * result" block.
     */
    private final List<String> statuses = CollectionUtils.createArrayList();

    public static void main(String[] args) {
        int result = 0;
        try {
            new QualityReport().exceptionMain(args);
        } catch (Exception e) {
            System.err.println("Error occured: " + e.getMessage());
            result = 1;
        }
        System.exit(result);
    }

    private void exceptionMain(String[] args) throws Exception {
        PrintStream out = System.out;
        // --help anywhere in the arguments wins before any other argument is parsed.
        if (Arrays.asList(args).indexOf("--help") >= 0) {
            printHelp(out);
            return;
        }
        List<String> otherArgs = CollectionUtils.createArrayList();
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            // Arguments not starting with a dash are file paths; their count later picks the mode.
            if (!arg.startsWith("-")) {
                otherArgs.add(arg);
            } else if (arg.equals("-e")) {
                extended = true;
            } else if (arg.equals("-c")) {
                compact = true;
            } else if (arg.equals("-d")) {
                compareDetails = true;
            } else if (arg.equals("-v")) {
                verbose = true;
            } else if (arg.equals("--only")) {
                ++i;
                if (i >= args.length) {
                    out.println("No argument with checker name, see help:");
                    printHelp(out);
                    return;
                }
                // This exclusivity check only tests whether the list is empty. So a second --only
                // is also rejected, while a -l file that enables nothing leaves the list empty and
                // lets --only follow.
                if (!checkerList.isEmpty()) {
                    out.println("Options --only and -l can't be used both, see help:");
                    printHelp(out);
                    return;
                }
                String checker = args[i];
                checkerList.add(checker);
            } else if (arg.equals("-l")) {
                ++i;
                if (i >= args.length) {
                    out.println("No argument with file path to checker list, see help:");
                    printHelp(out);
                    return;
                }
                if (!checkerList.isEmpty()) {
                    out.println("Options --only and -l can't be used both, see help:");
                    printHelp(out);
                    return;
                }
                String path = args[i];
                File settingsFile = new File(path);
                SuppressionSettings settings = new SuppressionSettings();
                // Everything is disabled before the file is applied, so only the types the file
                // enables end up in checkerList.
                settings.disableAll();
                settings.applyFile(settingsFile);
                for (WarnTypePropI prop : settings.getWarningTypeList()) {
                    if (prop.isEnabled()) {
                        checkerList.add(prop.getName());
                    }
                }
            } else {
                out.println("Unknown option '" + arg +"', see help:");
                printHelp(out);
                return;
            }
        }
        if (otherArgs.size() == 1) {
            report(out, FileUtils.getFileAndCheckForExistance(otherArgs.get(0)));
        } else if (otherArgs.size() == 2) {
            reportDiff(out, FileUtils.getFileAndCheckForExistance(otherArgs.get(0)),
                    FileUtils.getFileAndCheckForExistance(otherArgs.get(1)));
        } else {
            out.println("Incorrect arguments number, see help:");
            printHelp(out);
        }
    }

    private void report(PrintStream out, File file) throws Exception {
        if (!compact) {
            out.println("Loading file...");
        }
        // The "Total number" line counts all warnings in the file, even when checkerList restricts
        // which rows are printed.
        Multimap<String, Warning> warnsByType = loadSvResAndSplitByType(file);
        out.println("Total number of warnings: " + warnsByType.allValueSet().size());
        out.println("Quality results: ");
        out.println("Checker" + (extended ? "|Severity|Reliability" : "") + "|Total|True|Won't fix|False|Unclear|TP rate");
        // Sorting works in place, so a non-empty checkerList is reordered.
        List<String> types = checkerList.isEmpty() ? CollectionUtils.createArrayList(warnsByType.keySet()) : checkerList;
        Collections.sort(types);
        for (String type : types) {
            printTypeInfo(out, type, warnsByType);
        }
        printSum(out);
    }

    private void reportDiff(PrintStream out, File newFile, File oldFile) throws Exception {
        if (!compact) {
            out.println("Loading 1st file...");
        }
        // The first path is the new result and the second is the old one; reportDiff treats
        // warnings only in the first as new and warnings only in the second as removed.
        Multimap<String, Warning> warnsByType1 = loadSvResAndSplitByType(newFile);
        if (!compact) {
            out.println("Loading 2nd file...");
        }
        Multimap<String, Warning> warnsByType2 = loadSvResAndSplitByType(oldFile);
        out.println("Total number of new warnings: " + warnsByType1.allValueSet().size());
        out.println("Total number of old warnings: " + warnsByType2.allValueSet().size());
        out.println("Quality of differences: ");
        out.println("Here True includes 'Won't fix' and False includes Unclear.");
        if (extended) {
            out.print("Checker|Severity|Tool|Engine");
        } else {
            out.print("Checker");
        }
        out.print("|Old total|Total|New total|New True|New False|Removed Total|True|False|Change|Change %|Status");
        if (extended) {
            out.println("|Total diff|TD%");
        } else {
            out.println();
        }
        List<String> typeList = CollectionUtils.createArrayList();
        if (checkerList.isEmpty()) {
            Set<String> types = CollectionUtils.createHashSet(warnsByType1.keySet());
            types.addAll(warnsByType2.keySet());
            typeList.addAll(types);
        } else {
            // A filter list takes the place of the union of types, so types missing from both
            // files still get a row.
            typeList = checkerList;
        }
        Collections.sort(typeList);
        int filteredNew = 0, filteredOld = 0;
        for (String type : typeList) {
            printDiffTypeInfo(out, type, warnsByType1, warnsByType2);
            // filteredNew and filteredOld count only the listed types, so the SUM row's totals
            // follow the filter while the header totals do not.
            filteredNew += warnsByType1.getValueSet(type).size();
            filteredOld += warnsByType2.getValueSet(type).size();
        }
        printDiffSum(out, filteredNew, filteredOld);
        out.println();
        out.println("Total result: ");
        if (extended) {
            out.println("CRITICAL|" + criticalChangesNum);
            out.println("MAJOR|" + majorChangesNum);
            out.println("MINOR|" + minorChangesNum);
            out.println();
        }
        int muchBetterNum = 0, betterNum = 0, sameNum = 0, worseNum = 0, muchWorseNum = 0;
        // Rows skipped in compact mode never add a status, so unchanged types hidden by -c are
        // missing from these counts; the SUM row's own status is included.
        for (String status : statuses) {
            switch (status) {
                case "Much better": ++muchBetterNum; break;
                case "Better": ++betterNum; break;
                case "Same": ++sameNum; break;
                case "Worse": ++worseNum; break;
                case "Much worse": ++muchWorseNum; break;
            }
        }
        out.println("Much better|" + muchBetterNum);
        out.println("Better|" + betterNum);
        out.println("Same|" + sameNum);
        out.println("Worse|" + worseNum);
        out.println("Much worse|" + muchWorseNum);
        out.println();
        TrueFalseStat diff = new TrueFalseStat();
        diff.add(newStat);
        diff.sub(oldStat);
        // approximate scales each marked count up to the full number of differing warnings, so the
        // second column estimates totals as if unmarked warnings were split like the marked ones.
        TrueFalseStat aproximatedNew = newStat.approximate();
        TrueFalseStat aproximatedOld = oldStat.approximate();
        TrueFalseStat aproximatedDiff = new TrueFalseStat();
        aproximatedDiff.add(aproximatedNew);
        aproximatedDiff.sub(aproximatedOld);
        out.println("True diff|" + diff.trueNum + "|approximated| " + aproximatedDiff.trueNum);
        out.println("Scope diff|" + diff.scopeNum + "|approximated| " + aproximatedDiff.scopeNum);
        out.println("False diff|" + diff.falseNum + "|approximated| " + aproximatedDiff.falseNum);
        out.println("Unclear diff|" + diff.unclearNum + "|approximated| " + aproximatedDiff.unclearNum);
        out.println("Total diff|" + diff.totalDiffNum);
    }

    /**
     *  Loads an svres file and groups its warnings by type
     */
    public static Multimap<String, Warning> loadSvResAndSplitByType(File file) throws ClassNotFoundException, IOException {
        ProjectResult pr = SvResHelpers.readSingleSvRes(file);
        return splitByType(pr);
    }

    private void printTypeInfo(PrintStream out, String type, Multimap<String, Warning> warnsByType) {
        out.print(type);
        out.print("|");
        if (extended) {
            String severity = "", reliability = "";
            // Severity and reliability come from the global suppression settings; a type unknown
            // to them leaves both columns empty.
            WarnTypePropI warn = CommonStaticScope.getSuppressionSettings().getWarningProperty(type);
            if (warn != null) {
                severity = warn.getSeverity().toString();
                reliability = warn.getReliability().toString();
            }
            out.print(severity);
            out.print("|");
            out.print(reliability);
            out.print("|");
        }
        Set<Warning> warns = warnsByType.getValueSet(type);
        out.print(warns.size());
        out.print("|");
        int trueNum = 0, falseNum = 0, scopeNum = 0, unclearNum = 0;
        // Total counts every warning of the type, but statuses outside the four cases below add to
        // no column, so Total can exceed the sum of the status columns.
        totalNum += warns.size();
        for (Warning warn : warns) {
            String statusText = warn.getStatus();
            EvalWarningStatus status = EvalWarningStatus.fromString(statusText);
            switch (status) {
                case Bug: ++falseNum; ++totalFalseNum; break;
                case Goal: ++trueNum; ++totalTrueNum; break;
                case Scope: ++scopeNum; ++totalScopeNum; break;
                case Unclear: ++unclearNum; ++totalUnclearNum; break;
            }
        }
        out.print(trueNum);
        out.print("|");
        out.print(scopeNum);
        out.print("|");
        out.print(falseNum);
        out.print("|");
        out.print(unclearNum);
        out.print("|");
        // True Positive Rate (TPR) does not take into account default settings (won't fix is true here)
        int markedNum = trueNum + scopeNum + falseNum + unclearNum;
        String percentString = "-";
        if (markedNum > 0) {
            int trueAndScopeNum = trueNum + scopeNum;
            percentString = (trueAndScopeNum * 100 / markedNum) + "." +
                    (trueAndScopeNum * 1000 / markedNum) % 10; // one digit after point
        }
        out.println(percentString);
        if (verbose) {
            for (Warning warn : warns) {
                printVerbose(out, "warn", warn);
            }
        }
    }

    private void printSum(PrintStream out) {
        out.print("SUM");
        out.print("|");
        if (extended) {
            out.print(" ");
            out.print("|");
            out.print(" ");
            out.print("|");
        }
        out.print(totalNum);
        out.print("|");
        out.print(totalTrueNum);
        out.print("|");
        out.print(totalScopeNum);
        out.print("|");
        out.print(totalFalseNum);
        out.print("|");
        out.print(totalUnclearNum);
        out.print("|");
        // Same integer formula as the per-type rate, applied to the totals summed over all printed
        // types.
        int markedNum = totalTrueNum + totalFalseNum + totalScopeNum + totalUnclearNum;
        String percentString = "-";
        if (markedNum > 0) {
            int trueAndScopeNum = totalTrueNum + totalScopeNum;
            percentString = (trueAndScopeNum * 100 / markedNum) + "." +
                    (trueAndScopeNum * 1000 / markedNum) % 10; // one digit after point
        }
        out.println(percentString);
    }

    /**
     * Prints one warning as a pipe-separated record under the type row; newOrOld labels it warn,
     * new or removed.
     */
    private static void printVerbose(PrintStream out, String newOrOld, Warning warn) {
        out.print("|");
        out.print(newOrOld);
        out.print("|");
        out.print(warn.getWarnClass());
        out.print("|");
        out.print(getStatus(warn.getStatus()));
        out.print("|");
        out.print(warn.getFile());
        out.print("|");
        out.print(warn.getLine());
        out.print("|");
        out.print(removeNewLine(warn.getComment()));
        out.print("|'");
        out.print(warn.getMsg());
        out.println("'|");
    }

    /**
     * Maps a raw status string to a report label; a Default status becomes an empty field and
     * unknown values pass through unchanged.
     */
    private static String getStatus(String value) {
        switch(value) {
            case "Bug":
                return "False positive";
            case "Goal":
                return "True positive";
            case "Scope":
                return "Won't fix";
            case "Unclear":
                return "Unclear";
            case "Default":
                return "";
            default:
                return value;
        }
    }
    
    private static String removeNewLine(String text) {
        // Each run of CR/LF characters becomes one space, so a multi-line comment keeps the
        // verbose record on one line.
        return text.replaceAll("[\\r\\n]+", " ");
    }

    private void printDiffTypeInfo(PrintStream out, String type, Multimap<String, Warning> warnsByType1,
                                   Multimap<String, Warning> warnsByType2) {
        Set<Warning> warns1 = warnsByType1.getValueSet(type);
        Set<Warning> warns2 = warnsByType2.getValueSet(type);
        // compareDetails changes how WarningsMatching pairs warnings and so changes which warnings
        // land in only1 (new) and only2 (removed).
        WarningsMatching matcher = new WarningsMatching(warns1, warns2, compareDetails);
        int newWarnings = warns1.size();
        int oldWarnings = warns2.size();
        Set<Warning> only1 = matcher.getOnly1Set();
        Set<Warning> only2 = matcher.getOnly2Set();
        if (verbose) {
            for (Warning warn : only1) {
                printVerbose(out, "new", warn);
            }
            for (Warning warn : only2) {
                printVerbose(out, "removed", warn);
            }
        }
        // These calls only count statuses; their printed cells go to nullStream, not to the
        // report, and the real cells are printed later from the returned stats.
        TrueFalseStat stat1 = printDiffHelper(nullStream, only1);
        TrueFalseStat stat2 = printDiffHelper(nullStream, only2);
        newStat.add(stat1);
        oldStat.add(stat2);
        int changes1 = stat1.getProgress(), changes2 = stat2.getProgress();
        // A positive value means improvement. With TrueAndFalse, new warnings of 5 true, 1 won't
        // fix and 2 false give 4, and removed warnings of 1 true and 3 false give -2, so
        // totalChanges = 4 - (-2) = 6: losing false positives counts as a gain.
        int totalChanges = changes1 - changes2;
        // The stats were already added to newStat/oldStat above, so hidden rows still count toward
        // the SUM row.
        if (compact && totalChanges == 0 && newWarnings == oldWarnings) {
            return;
        }
        out.print(type);
        out.print("|");
        if (extended) {
            String severity = "", necessity = "", tool = "";
            WarnTypePropI warn = CommonStaticScope.getSuppressionSettings().getWarningProperty(type);
            if (warn != null) {
                Set<DetectionTool> tools = warn.getDetectionTools();
                // Either Svace engine tool is shown as SvEng, CSA comes next, and any other tool
                // set prints as its toString form.
                if (tools.contains(DetectionTool.SvEng) || tools.contains(DetectionTool.SvaceCppSpecific)) {
                    tool = "SvEng";
                } else if (tools.contains(DetectionTool.CSA)) {
                    tool = "CSA";
                } else {
                    tool = tools.toString();
                }
                severity = warn.getSeverity().toString();
                necessity = warn.getReliability().toString();
            }
            out.print(severity);
            out.print("|");
            out.print(necessity);
            out.print("|");
            out.print(tool);
            out.print("|");
        }
        out.print(oldWarnings);
        out.print("|");
        out.print(newWarnings);
        out.print("|");
        printDiffHelper(out, stat1);
        printDiffHelper(out, stat2);
        // changeDiff is the change in tenths of a percent of the old count. Example: totalChanges
        // -1 and 40 old warnings give -1000/40 = -25, printed "-2.5%". For -1 over 200 the result
        // is -5, where -5/10 is 0, so the explicit minus sign yields "-0.5%".
        int changeDiff = oldWarnings == 0 ? 0 : (totalChanges * 1000 / oldWarnings);
        out.print(totalChanges);
        out.print("|");
        out.print((changeDiff < 0 && changeDiff > -10 ? "-" : "") + (changeDiff / 10) + "." + Math.abs(changeDiff % 10));
        out.print("%|");
        // status receives whole percent, truncated toward zero, plus the raw change.
        String status = status(changeDiff / 10, totalChanges);
        statuses.add(status);
        out.print(status);
        if (extended) {
            String severity = utils.getTypeSeverity(type);
            switch (severity) {
                // Severity names outside these three add nothing to the summary.
                case "CRITICAL": criticalChangesNum += totalChanges; break;
                case "MAJOR": majorChangesNum += totalChanges; break;
                case "MINOR": minorChangesNum += totalChanges; break;
            }
            // Counts differing warnings in both directions, whatever their status.
            int totalDiff = only1.size() + only2.size();
            out.print("|");
            out.print(totalDiff);
            out.print("|");
        }
        out.println();
    }

    private void printDiffSum(PrintStream out, int newWarnings, int oldWarnings) {
        // Uses the accumulated stats over every processed type, hidden rows included, with the
        // filtered warning counts passed in by reportDiff.
        int changes1 = newStat.getProgress(), changes2 = oldStat.getProgress();
        int totalChanges = changes1 - changes2;
        if (compact && totalChanges == 0 && newWarnings == oldWarnings) {
            return;
        }
        out.print("SUM");
        out.print("|");
        if (extended) {
            out.print(" ");
            out.print("|");
            out.print(" ");
            out.print("|");
        }
        out.print(oldWarnings);
        out.print("|");
        out.print(newWarnings);
        out.print("|");
        printDiffHelper(out, newStat);
        printDiffHelper(out, oldStat);
        int changeDiff = oldWarnings == 0 ? 0 : (totalChanges * 1000 / oldWarnings);
        out.print(totalChanges);
        out.print("|");
        out.print((changeDiff < 0 && changeDiff > -10 ? "-" : "") + (changeDiff / 10) + "." + Math.abs(changeDiff % 10));
        out.print("%|");
        String status = status(changeDiff / 10, totalChanges);
        statuses.add(status);
        out.print(status);
        if (extended) {
            out.print("|");
            out.print(" ");
            out.print("|");
        }
        out.println();
    }

    /**
     * Changes under 1% either way count as Same, as does any zero change. Above 5% they count as
     * Much better or Much worse. Example: -2.5% gives changeDiff -2, which is neither below -5 nor
     * above -1, so the result is Worse.
     */
    private static String status(int changeDiff, int totalChanges) {
        if (totalChanges == 0) {
            return "Same";
        } else if (totalChanges > 0) {
            if (changeDiff < 1) {
                return "Same";
            } else if (changeDiff > 5) {
                return "Much better";
            } else {
                return "Better";
            }
        } else {
            if (changeDiff < -5) {
                return "Much worse";
            } else if (changeDiff > -1) {
                return "Same";
            } else {
                return "Worse";
            }
        }
    }

    /**
     * Warnings whose status matches none of the four cases count only in totalDiffNum.
     */
    private static TrueFalseStat printDiffHelper(PrintStream out, Set<Warning> warnSet) {
        TrueFalseStat stat = new TrueFalseStat();
        for (Warning warn : warnSet) {
            String statusText = warn.getStatus();
            EvalWarningStatus status = EvalWarningStatus.fromString(statusText);
            switch (status) {
                case Bug: ++stat.falseNum; break;
                case Goal: ++stat.trueNum; break;
                case Scope: ++stat.scopeNum; break;
                case Unclear: ++stat.unclearNum; break;
            }
        }
        stat.totalDiffNum = warnSet.size();
        printDiffHelper(out, stat);
        return stat;
    }

    private static void printDiffHelper(PrintStream out, TrueFalseStat stat) {
        // The mode picks how won't-fix warnings are grouped in the printed cells: with true
        // (TrueAndFalse), in their own column (TrueScopeFalse), or with false (ScopeAsFalse).
        switch (diffType) {
            case TrueAndFalse:
                out.print(stat.totalDiffNum);
                out.print("|");
                out.print(stat.trueAndScopeNum());
                out.print("|");
                out.print(stat.falseAndUnclearNum());
                out.print("|");
                break;
            case TrueScopeFalse:
                out.print(stat.totalDiffNum);
                out.print("|");
                out.print(stat.trueNum);
                out.print("|");
                out.print(stat.scopeNum);
                out.print("|");
                out.print(stat.falseAndUnclearNum());
                out.print("|");
                break;
            case ScopeAsFalse:
                out.print(stat.totalDiffNum);
                out.print("|");
                out.print(stat.trueNum);
                out.print("|");
                out.print(stat.scopeNum + stat.falseAndUnclearNum());
                out.print("|");
                break;
        }
    }

    /**
     * Counts warnings by evaluation status; totalDiffNum is the size of the warning set, including
     * unmarked ones.
     */
    static class TrueFalseStat {
        public int trueNum = 0, scopeNum = 0, falseNum = 0, unclearNum = 0, totalDiffNum = 0;

        /**
         * Score is good minus bad. Only ScopeAsFalse counts won't-fix as bad; the other modes
         * count it as good.
         */
        public int getProgress() {
            if (diffType.equals(DiffType.ScopeAsFalse)) {
                return trueNum - (scopeNum + falseAndUnclearNum());
            } else {
                return trueAndScopeNum() - falseAndUnclearNum();
            }
        }

        public int trueAndScopeNum() {
            return trueNum + scopeNum;
        }

        public int falseAndUnclearNum() {
            return falseNum + unclearNum;
        }

        public void add(TrueFalseStat other) {
            this.trueNum += other.trueNum;
            this.scopeNum += other.scopeNum;
            this.falseNum += other.falseNum;
            this.unclearNum += other.unclearNum;
            this.totalDiffNum += other.totalDiffNum;
        }

        /**
         * Fields may go negative; reportDiff uses this to get new minus removed.
         */
        public void sub(TrueFalseStat other) {
            this.trueNum -= other.trueNum;
            this.scopeNum -= other.scopeNum;
            this.falseNum -= other.falseNum;
            this.unclearNum -= other.unclearNum;
            this.totalDiffNum -= other.totalDiffNum;
        }

        /**
         * Example: 2 true and 2 false among 10 differing warnings give 2*10/4 = 5 of each. Integer
         * division truncates each field, and with no marked warnings every field is zero.
         */
        public TrueFalseStat approximate() {
            TrueFalseStat stat = new TrueFalseStat();
            int marked = trueNum + scopeNum + falseNum + unclearNum;
            if (marked != 0) {
                stat.trueNum = (trueNum * totalDiffNum / marked);
                stat.scopeNum = (scopeNum * totalDiffNum / marked);
                stat.falseNum = (falseNum * totalDiffNum / marked);
                stat.unclearNum = (unclearNum * totalDiffNum / marked);
            }
            return stat;
        }
    }

    enum DiffType {
        TrueAndFalse, TrueScopeFalse, ScopeAsFalse
    }

    /**
     * Read by printDiffHelper and getProgress; shared by all instances because it is static.
     */
    private static DiffType diffType = DiffType.TrueAndFalse;

    /**
     * splitByType: groups warnings by their type
     */
    public static Multimap<String, Warning> splitByType(ProjectResult pr) {
        // Each warning is stored under its warn class, the key that every row lookup uses.
        Multimap<String, Warning> res = Multimap.createInstance();
        Iterator<Warning> it = pr.warningIterator();
        while (it.hasNext()) {
            Warning warn = it.next();
            String type = warn.getWarnClass();
            res.put(type, warn);
        }
        return res;
    }

    private static void printHelp(PrintStream out) {
        // Mode 1 matches report and Mode 2 matches reportDiff; the options listed match the flags
        // parsed in exceptionMain.
        out.println("Mode 1");
        out.println("Input: file.svres");
        out.println("Output: for warnings in svres file print a report about quality (number of true/false positives) for each warning type.");
        out.println("Mode 2");
        out.println("Input: new.svres old.svres");
        out.println("Output: report about quality for differences in files.");
        out.println("Option -e - (extended) print report with checker type properties (category/severity).");
        out.println("Option -c - (compact) omit some results.");
        out.println("Option -l file - path to file with checker list.");
        out.println("Option -d details - compare details too.");
        out.println("Option -v verbose - print new/removed warnings.");
        out.println("Option --only checker - check for only 1 checker.");
    }
}

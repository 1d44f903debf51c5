/*
 * Command-line tool that loads two svres result files and compares their warnings location by
 * location. splitByLines groups each file's warnings under a key of source location and warning
 * class. The union of keys is walked once: keys present on one side only count as unique, and keys
 * with exactly one warning per side are compared by function, details, and message or message
 * template id. Keys with several warnings on either side are only counted as ignored. Options -d
 * and -d2 print each difference as text or as '|'-separated rows, -l limits the comparison to
 * checkers enabled in a settings file, and the run ends with per-class and overall totals.
 */
package ru.lanbetor.svace.cmdline;

import static ru.lanbetor.svace.util.CollectionUtils.createArrayList;
import static ru.lanbetor.svace.util.CollectionUtils.createHashMap;
import static ru.lanbetor.svace.util.CollectionUtils.createHashSet;
import static ru.lanbetor.svace.util.CollectionUtils.createLinkedHashSet;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.location.SourceOnlyLocation;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.containers.Multimap;

public class CompareDetails {
    /**
     * Warning classes enabled by the -l settings files; while empty, filterByType keeps every
     * warning.
     */
    private final Set<String> checkerList = createHashSet();
    /**
     * Set by -t: compare message template ids instead of message texts, except for the tools
     * excluded in the comparison loop.
     */
    private boolean compareMti = false;
    private static final boolean removeAsterics = true;

    /**
     * The process exits with 1 only when an exception escapes; otherwise it exits with 0, whatever
     * exceptionMain returns.
     */
    public static void main(String[] args) {
        int result = 0;
        try {
            new CompareDetails().exceptionMain(args);
        } catch (Exception e) {
            System.err.println("Error occured: " + e.getMessage());
            result = 1;
        }
        System.exit(result);
    }

    private int exceptionMain(String[] args) throws Exception {
        final PrintStream out = System.out;
        // "--help" anywhere in the arguments is handled before any other argument is checked.
        if (Arrays.asList(args).indexOf("--help") >= 0) {
            printHelp(out);
            return 0;
        }
        List<String> otherArgs = createArrayList();
        boolean detailed = false;
        boolean detailedCsv = false;

        // An argument starting with '-' must be a known option; every other argument is taken as a
        // file path, and exactly two are required.
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg.startsWith("-")) {
                if (arg.equals("-d")) {
                    detailed = true;
                } else if (arg.equals("-t")) {
                    compareMti = true;
                } else if (arg.equals("-d2")) {
                    detailedCsv = true;
                } else if (arg.equals("-l")) {
                    i++;
                    if (i >= args.length) {
                        out.println("No argument with file path to checker list, see help:");
                        printHelp(out);
                        return 0;
                    }
                    final String path = args[i];
                    File settingsFile = new File(path);
                    // All checkers are disabled first, so after the file is applied only those it
                    // enables are added. Repeated -l options add to the same checkerList.
                    SuppressionSettings settings = new SuppressionSettings();
                    settings.disableAll();
                    settings.applyFile(settingsFile);
                    for (WarnTypePropI prop : settings.getWarningTypeList()) {
                        if (prop.isEnabled()) {
                            checkerList.add(prop.getName());
                        }
                    }
                } else {
                    out.println("Unknown option '" + arg + "', see help:");
                    printHelp(out);
                    return -1;
                }
            } else {
                otherArgs.add(arg);
            }
        }

        if (otherArgs.size() != 2) {
            out.println("Incorrect number of arguments, see help:");
            printHelp(out);
            return -1;
        }

        out.println("Loading 1st file...");
        List<ProjectResult> pr1 = SvResHelpers.readMultiProjSvres(FileUtils.getFileAndCheckForExistance(otherArgs.get(0)));
        out.println("Loading 2nd file...");
        List<ProjectResult> pr2 = SvResHelpers.readMultiProjSvres(FileUtils.getFileAndCheckForExistance(otherArgs.get(1)));

        out.println("Starting compare...");
        // Keys pair a location with a warning class, so warnings of different classes on the same
        // line are compared separately.
        final Multimap<NonNullPair<SourceLocation, String>, Warning> warnSet1 = splitByLines(pr1);
        final Multimap<NonNullPair<SourceLocation, String>, Warning> warnSet2 = splitByLines(pr2);
        pr1 = null; //clear memory
        pr2 = null; //clear memory
        // The insertion-ordered set lists the first file's keys first, then keys found only in the
        // second; this order drives the detailed output.
        Set<NonNullPair<SourceLocation, String>> locsAndTypes = createLinkedHashSet();
        locsAndTypes.addAll(warnSet1.keySet());
        locsAndTypes.addAll(warnSet2.keySet());

        // The line counters count keys, and the warning counters count individual warnings.
        int totalLines = 0;
        int only1stLines = 0;
        int only2ndLines = 0;
        int only1stWarns = 0;
        int only2ndWarns = 0;
        int funcDiffs = 0;
        int detailDiffs = 0;
        int mtiDiffs = 0;
        int messageDiffs = 0;
        int numberOfDiffs = 0;
        int numberOfIgnored = 0;
        int numberSameWarnings = 0;
        int totalWarnings1 = 0;
        int totalWarnings2 = 0;

        // While true, a function name of "--" in the first file is never counted as a function
        // difference.
        final boolean ignoreEmptyProcIn1st = true;

        final Map<String, Integer> totalTypeNums = createHashMap();
        final Map<String, Integer> diffTypeNums = createHashMap();

        for (NonNullPair<SourceLocation, String> pair : locsAndTypes) {
            final Set<Warning> warns1 = filterByType(warnSet1.getValueSet(pair));
            final Set<Warning> warns2 = filterByType(warnSet2.getValueSet(pair));
            // A line whose warnings the checker list filters out on both sides is not counted.
            if (warns1.isEmpty() && warns2.isEmpty()) {
                continue;
            }
            totalLines++;
            totalWarnings1 += warns1.size();
            totalWarnings2 += warns2.size();
            // When only one side has warnings, the line is unique to that side and none of its
            // warnings are compared.
            if (warns2.isEmpty()) {
                only1stLines++;
                only1stWarns += warns1.size();
                continue;
            }
            if (warns1.isEmpty()) {
                only2ndLines++;
                only2ndWarns += warns2.size();
                continue;
            }

            // Only one-to-one lines are compared; e.g. 2 warnings against 1 adds 3 to
            // numberOfIgnored and nothing to the per-class tables.
            if ((warns1.size() == 1) && (warns2.size() == 1)) {
                final SourceLocation loc = pair.first();
                String lineDesc = pair.second() + " at " + loc.toShortString();
                Warning warn1 = warns1.iterator().next();
                Warning warn2 = warns2.iterator().next();
                boolean isDiffer = false;
                // Template ids are skipped for the TagsJavac and CSA tools, judged by the first
                // file's warning, so those warnings fall back to message comparison.
                boolean useMti = compareMti;
                if (warn1.getTool().equals("TagsJavac")) {
                    useMti = false;
                }
                if (warn1.getTool().equals("CSA")) {
                    useMti = false;
                }
                if ((!warn1.getFunction().equals(warn2.getFunction())) && (!ignoreEmptyProcIn1st || (!warn1.getFunction().equals("--")))) {
                    funcDiffs++;
                    isDiffer = true;
                    if (detailed) {
                        out.println("DIFF for " + lineDesc + ":");
                        out.println("FUNC1: " + warn1.getFunction());
                        out.println("FUNC2: " + warn2.getFunction());
                    }
                    if (detailedCsv) {
                        printDiff(out, warn1, "FUNC", warn1.getFunction(), warn2.getFunction());
                    }

                }
                // Details that differ only in '*' and '&' characters count as equal.
                if (!warn1.getDetails().equals(warn2.getDetails())) {
                    String details1 = warn1.getDetails();
                    String details2 = warn2.getDetails();

                    if (!filterAsterics(details1).equals(filterAsterics(details2))) {
                        detailDiffs++;
                        isDiffer = true;
                        if (detailed) {
                            out.println("DIFF for " + lineDesc + ":");
                            out.println("DETAILS1: " + details1);
                            out.println("DETAILS2: " + details2);
                        }
                        if (detailedCsv) {
                            printDiff(out, warn1, "DETAILS", details1, details2);
                        }
                    }
                }
                String msg1 = warn1.getMsg();
                String msg2 = warn2.getMsg();
                // Messages are compared only when template ids are not. They count as different
                // only after filter removes bracketed groups and '*'/'&', e.g. "value (int) lost"
                // and "value (long) lost" both become "value lost".
                if (!useMti && !msg1.equals(msg2)) {
                    if (!filter(msg1).equals(filter(msg2))) {
                        messageDiffs++;
                        isDiffer = true;
                        if (detailed) {
                            out.println("DIFF for " + lineDesc + ":");
                            out.println("MESSAGE1: " + warn1.getMsg());
                            out.println("MESSAGE2: " + warn2.getMsg());
                        }
                        if (detailedCsv) {
                            printDiff(out, warn1, "MSG", msg1, msg2);
                        }
                    }
                }
                if (useMti) {
                    String mti1 = warn1.getMessageTemplateId();
                    String mti2 = warn2.getMessageTemplateId();
                    if (!mti1.equals(mti2)) {
                        mtiDiffs++;
                        isDiffer = true;
                        if (detailed) {
                            out.println("DIFF for " + lineDesc + ":");
                            out.println("MTI1: " + mti1);
                            out.println("MTI2: " + mti2);
                        }
                        if (detailedCsv) {
                            printDiff(out, warn1, "MTI", mti1, mti2);
                        }
                    }
                }
                // The warning class is part of the key, so both warnings share it; the per-class
                // tables count compared lines only.
                String type = warn1.getWarnClass();
                // A line counts once in numberOfDiffs however many of its fields differ, while
                // each field has its own counter.
                if (isDiffer) {
                    numberOfDiffs++;
                    inc(diffTypeNums, type);
                } else {
                    numberSameWarnings++;
                }
                inc(totalTypeNums, type);
            } else {
                numberOfIgnored += warns1.size() + warns2.size();
            }
        }

        out.println("Difference by types:");
        List<String> sortedByDiffNumber = createArrayList(totalTypeNums.keySet());
        // Ascending by difference count, so the classes with the most differences print last; a
        // class missing from diffTypeNums sorts as 0.
        Collections.sort(sortedByDiffNumber, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Integer diff1 = diffTypeNums.get(o1);
                Integer diff2 = diffTypeNums.get(o2);
                if (diff1 == null) {
                    diff1 = 0;
                }
                if (diff2 == null) {
                    diff2 = 0;
                }
                return diff1 - diff2;
            }
        });
        for (String type : sortedByDiffNumber) {
            Integer totalNum = totalTypeNums.get(type);
            Integer difNum = diffTypeNums.get(type);
            if (difNum == null) {
                difNum = 0;
            }
            // Classes with no differences are listed only in detailed mode.
            if (difNum == 0 && !detailed) {
                continue;
            }
            out.println(type + ": " + difNum + "/" + totalNum);
        }

        out.println();
        out.println("Summary of compare:");
        out.println("Number of unique lines for both projects: " + totalLines);
        out.println("Number of unique lines only in 1st project: " + only1stLines);
        out.println("Number of unique lines only in 2nd project: " + only2ndLines);
        out.println("");
        out.println("Number of warning in 1st project: " + totalWarnings1);
        out.println("Number of warning in 2nd project: " + totalWarnings2);
        out.println("Number of unique warning in 1st project: " + only1stWarns);
        out.println("Number of unique warning in 2nd project: " + only2ndWarns);
        out.println("Number of ignored warnings: " + numberOfIgnored);
        out.println("");
        out.println("Number of procedure difference: " + funcDiffs);
        out.println("Number of details difference: " + detailDiffs);
        if (compareMti) {
            out.println("Number of mti difference: " + mtiDiffs);
        }
        out.println("Number of message difference: " + messageDiffs);
        out.println("Number of warning difference: " + numberOfDiffs);
        out.println("Number of same warnings: " + numberSameWarnings);
        if (numberOfDiffs + numberSameWarnings > 0) {
            // The share is kept in hundredths of a percent and printed with two decimals. 3 diffs
            // and 397 same give 750, shown as "7.50". 1 diff and 4999 same give 2, whose remainder
            // below 10 gets a zero: "0.02".
            int percent = numberOfDiffs * 10000 / (numberOfDiffs + numberSameWarnings);
            String percentStr = (percent / 100) + ".";
            if (percent % 100 < 10) {
                percentStr += "0";
            }
            percentStr += (percent % 100);
            out.println("Percent of warning differences: " + percentStr);
        }

        return 0;
    }

    /**
     * One '|'-delimited row per differing field: kind, warning class, file, line, then the value
     * from each file.
     */
    private void printDiff(PrintStream out, Warning warn, final String diffType, String val1, String val2) {
        out.print("|raw|");
        out.print(diffType);
        out.print("|");
        out.print(warn.getWarnClass());
        out.print("|");
        out.print(warn.getFile());
        out.print("|");
        out.print(warn.getLine());
        out.print("|");
        out.print(val1);
        out.print("|");
        out.print(val2);
        out.print("|");
        out.println();
    }


    /**
     * Returns the input set itself when no checker list is given or the set is empty; otherwise it
     * builds a new set of the warnings whose class is in checkerList.
     */
    private Set<Warning> filterByType(Set<Warning> warnings) {
        if (checkerList.isEmpty() || warnings.isEmpty()) {
            return warnings;
        }

        final Set<Warning> res = createHashSet();
        for (Warning warn : warnings) {
            final String warnType = warn.getWarnClass();
            if (checkerList.contains(warnType)) {
                res.add(warn);
            }
        }

        return res;
    }

    private static void inc(Map<String, Integer> map, final String type) {
        Integer val = map.get(type);
        if (val == null) {
            map.put(type, 1);
        } else {
            val += 1;
            map.put(type, val);
        }
    }

    /**
     * Each key combines a location built from the warning's file and line with its warning class.
     * Warnings from all project results in one svres file go into the same multimap.
     */
    private static Multimap<NonNullPair<SourceLocation, String>, Warning> splitByLines(List<ProjectResult> projectResults) {
        Multimap<NonNullPair<SourceLocation, String>, Warning> res = Multimap.createInstance();
        for (ProjectResult pr : projectResults) {
            Iterator<Warning> it = pr.warningIterator();
            while (it.hasNext()) {
                final Warning warn = it.next();
                final String file = warn.getFile();
                final int line = warn.getLine();
                final SourceLocation loc = SourceOnlyLocation.createFor(file, line, false);
                final String type = warn.getWarnClass();
                res.put(NonNullPair.<SourceLocation, String>valueOf(loc, type), warn);
            }
        }
        return res;
    }

    /**
     * Normalises a message: bracketed groups are removed first, then '*' and '&'.
     */
    private static String filter(String str) {
        return filterAsterics(filterBrackets(str));
    }

    private static String filterAsterics(String str) {
        return str.replace("*", "").replace("&", "");
    }

    /**
     * Copies the text outside "(...)" groups, also dropping the character just before each '(';
     * e.g. "value (int) lost" gives "value" plus " lost". The first ')' closes a group, so nesting
     * is not tracked. If no group was closed, or the last closed group ends the string, the input
     * is returned unchanged.
     */
    private static String filterBrackets(String str) {
        boolean bracket = false;
        int lastPos = 0;
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < str.length(); i++) {
            if (!bracket && str.charAt(i) == '(') {
                bracket = true;
                // Text before a group is copied up to i - 1, which excludes the character in front
                // of '('; a '(' at index 0 or 1 copies nothing.
                if (i != 0 && lastPos < i - 1) {
                    sb.append(str.substring(lastPos, i - 1));
                }
            } else if (bracket && str.charAt(i) == ')') {
                bracket = false;
                lastPos = i + 1;
            }
        }
        if (lastPos > 0 && lastPos < str.length()) {
            sb.append(str.substring(lastPos));
            return sb.toString();
        }
        return str;
    }

    private static void printHelp(PrintStream out) {
        out.println("Input: 1.svres 2.svres");
        out.println("Output: for warnings on the same location. It prints differences in details, procedures and messages.");
        out.println("Options:");
        out.println("-d - detailed report.");
        out.println("-d2 - detailed report with csv format.");
        out.println("-t - compare message template ids.");
        out.println("Option -l file - path to file with checker list.");
    }


}

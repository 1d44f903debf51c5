/*
 * Renders a comparator result as plain text, one block per checker: a compact stats line, then
 * missing warnings, three matched sections of decreasing strictness, then extra warnings grouped
 * by the checker that produced them. The constructor's flags decide whether individual warnings,
 * true/false-positive stats and full location paths appear. print drives the output and calls
 * printMatching for each non-empty matched section. makeStatsLine and printWarning format the
 * shared pieces and follow those flags. All text goes to the stream owned by the base class.
 */
package ru.lanbetor.svace.cmdline.formatters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorCheckerResult;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorResult;
import ru.lanbetor.svace.util.comparator.BothData;
import ru.lanbetor.svace.util.comparator.CheckerBothData;
import ru.lanbetor.svace.util.comparator.CheckersExtraData;
import ru.lanbetor.svace.warning.WarningRecord;

public class PlainFormatter extends ResultFormatter  {

    /**
     * When set, each counted warning is listed under its heading; otherwise only the counts are
     * printed.
     */
    private final boolean printWarns;
    private final boolean showStats;
    private final boolean fullPaths;

    public PlainFormatter(String config, File output) throws FileNotFoundException {
        super(output);
        // Config is a colon-separated list of words, so "warns:stats" turns on the first two flags
        // and unknown words are ignored; a null or empty config leaves every flag off.
        if (config != null && ! config.isEmpty()) {
            final String[] flagArray = config.split(":");
            final List<String> flags = new ArrayList<>();
            for (String flag : flagArray) {
                flags.add(flag);
            }
            printWarns = flags.indexOf("warns") >= 0;
            showStats = flags.indexOf("stats") >= 0;
            fullPaths = flags.indexOf("fullpaths") >= 0;
        } else {
            printWarns = false;
            showStats = false;
            fullPaths = false;
        }
    }

    @Override
    public void print(AdvancedSvresComparatorResult result) {
        for (AdvancedSvresComparatorCheckerResult chRes : result) {
            out.println(chRes.checker + ":");

            int missingNum = chRes.missingTotal;
            int bothNumPessimistic = chRes.pessimisticData.bothTotal;
            int bothNumMiddle = chRes.middleData.bothTotal;
            int bothNumOptimistic = chRes.optimisticData.bothTotal;
            int extraNum = chRes.extraTotal;

            // Signs match the section markers: minus for missing, "==", "~=" and "~~" for the
            // three matching levels, plus for extra, e.g. "# Stats: -3/==10/~=2/~~0/+5".
            out.println("# Stats: -"+ missingNum + "/==" + bothNumPessimistic + "/~=" + bothNumMiddle + "/~~" + bothNumOptimistic + "/+" + extraNum);

            // Missing:
            if (missingNum != 0) {
                String stats = makeStatsLine(chRes.missingTotal, chRes.missingTruePositive, chRes.missingFalsePositive);
                out.println("# MISSING: " + missingNum + stats);
                if (printWarns) {
                    for (WarningRecord wr : chRes.missed) {
                        printWarning(wr, out);
                        out.println();
                    }
                }
            }

            // Both:
            if (bothNumPessimistic != 0) {
                printMatching(out, chRes.pessimisticData, "BOTH HAVE (Pessimistic approach)", "==");
            }
            if (bothNumMiddle != 0) {
                printMatching(out, chRes.middleData, "BOTH ALSO HAVE (Half-Pessimistic approach)", "~=");
            }
            if (bothNumOptimistic != 0) {
                printMatching(out, chRes.optimisticData, "BOTH ALSO HAVE (Optimistic approach)", "~~");
            }

            // Extra:
            if (extraNum != 0) {
                // The separator is printed only when some earlier section was printed, so a block
                // with only extras starts straight with its heading.
                if ((missingNum + bothNumPessimistic + bothNumMiddle + bothNumOptimistic) != 0) {
                    out.println("# ---------------");
                }
                out.println("# EXTRA: " + extraNum);
                ArrayList<CheckersExtraData> extraCheckers = new ArrayList<>(chRes.extra.values());
                // Sorts by descending warning count, so the checkers with the most extra warnings
                // are listed first.
                Collections.sort(extraCheckers, new Comparator<CheckersExtraData>() {
                    @Override
                    public int compare(CheckersExtraData o1, CheckersExtraData o2) {
                        return o2.warns.size() - o1.warns.size();
                    }
                });
                for (CheckersExtraData comparedChecker : extraCheckers) {
                    // Checker got extra warnings:
                    String checkerStats = makeStatsLine(comparedChecker.total, comparedChecker.truePositive, comparedChecker.falsePositive);
                    out.println(comparedChecker.checker + " " + comparedChecker.warns.size() + checkerStats);
                    if (printWarns) {
                        for (WarningRecord wr : comparedChecker.warns) {
                            printWarning(wr, out);
                            out.println();
                        }
                    }
                }
            }

            // Stop:
            out.println("\n####################\n");
        }
    }


    /**
     * Prints a separator and the section heading with its total, then each checker ordered by
     * descending pair count. With warns enabled, each pair appears as both warnings joined by the
     * compSign marker, e.g. "A  <==>  B".
     */
    private void printMatching(PrintStream out, BothData data, String TAG, String compSign) {
        out.println("# ---------------");
        String stats = makeStatsLine(data.bothTotal, data.bothTruePositive, data.bothFalsePositive);
        out.println("# " + TAG +": " + data.bothTotal + stats);
        ArrayList<CheckerBothData> bothCheckers = new ArrayList<>(data.getData());
        Collections.sort(bothCheckers, new Comparator<CheckerBothData>() {
            @Override
            public int compare(CheckerBothData o1, CheckerBothData o2) {
                return o2.pairs.size() - o1.pairs.size();
            }
        });
        for (CheckerBothData chr : bothCheckers) {
            String checkerStats = makeStatsLine(chr.getTotalNumber(), chr.getTrueNumber(), chr.getFalseNumber());
            out.println(chr.checker + " " + chr.pairs.size() + checkerStats);
            if (printWarns) {
                for (Pair<WarningRecord, WarningRecord> wr : chr.pairs) {
                    printWarning(wr.first(), out);
                    out.print("  <" + compSign + ">  ");
                    printWarning(wr.second(), out);
                    out.println();
                }
            }
        }
    }

    /**
     * Returns an empty suffix when stats are off. The rate uses integer division, so 2 true and 1
     * false gives 66%, and when no warning is classified it gives 0 instead of dividing by zero.
     */
    private String makeStatsLine(int total, int tpos, int fpos) {
        if (!showStats) {
            return "";
        } else {
            return String.format(" (%d true, %d false: %d%% true-positive rate)",
                    tpos, fpos, tpos + fpos > 0 ? tpos * 100 / (tpos + fpos) : 0);
        }
    }

    /**
     * Prints the warning class and primary location with no line break, so callers add the pair
     * marker or newline; fullPaths selects toCompleteString over toString.
     */
    public final void printWarning(WarningRecord wr, PrintStream out) {
        out.print(wr.getWarningClass() + " " +
                (fullPaths ? wr.getPrimaryLocation().toCompleteString() : wr.getPrimaryLocation().toString()));
    }

}

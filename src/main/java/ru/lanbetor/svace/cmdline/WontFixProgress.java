/*
 * Compares manual warning classifications from a semicolon-separated file against the warnings in
 * an svres file, and optionally against a newer svres file. Positional arguments fill baseFile,
 * the old svres and the new svres in that order. doAll loads each svres grouped by checker, then
 * readDataFile sorts the data rows into four Data buckets (won't fix, false positive, undecided,
 * confirmed) and records every checker it meets. For each bucket, compare prints one row per
 * recorded checker with the bucket's entry count and an overlap estimate against each svres.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.containers.Multimap;

public class WontFixProgress extends CommandLineInterface {
    private File baseFile = null;
    private File svresFile = null;
    private File newSvresFile = null;

    private final boolean showNumInSvRes = false;

    public static void main(String[] args) {
        final WontFixProgress opts = new WontFixProgress();

        boolean ok = opts.parseCmdLine(args);
        if (!ok)
            System.exit(-1);

        try {
            opts.doAll(System.out);
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    public WontFixProgress() {
        super(500, 500, "Usage: base.csv old.svres new.svres" + "\n");
        addHelp(System.out, lists("-h", "-help", "--help"));
        addFreeOption(new OneArgOption() {
            @Override
            public void apply(String arg) {
                // Positional arguments fill the three files in order, and a fourth prints help and
                // exits with -1. With only two arguments newSvresFile stays null, and doAll then
                // skips the new-svres column.
                if (baseFile == null)
                    baseFile = new File(arg);
                else if (svresFile == null)
                    svresFile = new File(arg);
                else if (newSvresFile == null)
                    newSvresFile = new File(arg);
                else {
                    System.out.println("Problem: wrong format of the command.");
                    printHelp(System.err);
                    System.exit(-1);
                }
            }
        });
    }

    public void doAll(PrintStream out) throws ClassNotFoundException, IOException {
        out.println("Loading svres file...");
        // Unlike the new svres, the old svres is read unconditionally.
        ProjectResult pr1 = SvResHelpers.readSingleSvRes(svresFile);
        Multimap<String, Warning> warnsByType = QualityReport.splitByType(pr1);

        Multimap<String, Warning> newWarnsByType = null;
        if (newSvresFile != null) {
            out.println("Loading new svres file...");
            ProjectResult pr2 = SvResHelpers.readSingleSvRes(newSvresFile);
            newWarnsByType = QualityReport.splitByType(pr2);
        }

        out.println("Loading warnings file...");
        // This must run before the compare calls, because it fills the four Data buckets and
        // checkersSet that they read.
        readDataFile(out);

        out.println();
        out.println("Compare wont'f warnings.");
        compare(out, "won't fix", uselessData, warnsByType, newWarnsByType);

        out.println();
        out.println("Compare false warnings.");
        compare(out, "false", falseData, warnsByType, newWarnsByType);

        out.println();
        out.println("Compare undecided warnings.");
        compare(out, "undecided", undecidedData, warnsByType, newWarnsByType);

        out.println();
        out.println("Compare true warnings.");
        compare(out, "true", trueData, warnsByType, newWarnsByType);
    }

    /**
     * Holds the data-file entries of one classification, keyed by checker, with each entry stored
     * as a (file, WGID) pair.
     */
    private static class Data {
        private final Multimap<String, NonNullPair<String, String>> dataByChecker = Multimap.createInstance();

        public void add(String checker, String file, String WGID, int num) {
            // a group of several warnings is stored as separate entries with numbered ids
            if (num != 1) {
                for(int i = 0; i < num; ++i) {
                    // For example, WGID w12 with num 3 adds w12-1, w12-2 and w12-3 through the num
                    // == 1 path. A num of 0 or less adds nothing, because the loop never runs.
                    final String newWGID = WGID + "-" + (i + 1);
                    add(checker, file, newWGID, 1);
                }
                return;
            }

            // Values are held per checker as a set, so a repeated (file, WGID) pair under the same
            // checker counts once.
            dataByChecker.put(checker, NonNullPair.valueOf(file, WGID));
        }

        public int getSum() {
            // Counts the distinct entries over all checkers of this bucket.
            return dataByChecker.allValueSet().size();
        }
    }

    private final Data uselessData = new Data();
    private final Data falseData = new Data();
    private final Data undecidedData = new Data();
    private final Data trueData = new Data();

    /**
     * Holds the checkers from any recognised row in any bucket. compare prints a row for each of
     * them in every category, even where that bucket has no entries for the checker.
     */
    private final Set<String> checkersSet = CollectionUtils.createHashSet();

    private void readDataFile(PrintStream out) {
        try (BufferedReader reader = new BufferedReader(new FileReader(baseFile))) {
            String line;
            while(( line = reader.readLine() ) != null) {
                // Only rows that split into exactly 11 fields are used: column 0 is WGID, 1 is the
                // checker, 3 is the count, 5 is the file and 8 is the classification. String.split
                // drops trailing empty fields, so a row ending in empty columns is skipped.
                String[] parsed = line.split(";");
                if (parsed.length == 11) {
                    String checker = parsed[1];
                    try {
                        String WGID = parsed[0];
                        // A non-numeric count column throws here, and the empty catch below skips
                        // that row.
                        int num = Integer.parseInt(parsed[3]);
                        String file = parsed[5];
                        String classification = parsed[8];
                        // Classifications match by substring, and the first match in this order
                        // wins. Rows with any other classification are ignored and their checker
                        // is not recorded.
                        if (classification.contains("Won't fix")) {
                            uselessData.add(checker, file, WGID, num);
                            checkersSet.add(checker);
                        } else if (classification.contains("False positive")) {
                            falseData.add(checker, file, WGID, num);
                            checkersSet.add(checker);
                        } else if (classification.contains("Undecided")) {
                            undecidedData.add(checker, file, WGID, num);
                            checkersSet.add(checker);
                        } else if (classification.contains("Confirmed")) {
                            trueData.add(checker, file, WGID, num);
                            checkersSet.add(checker);
                        }
                    } catch (NumberFormatException nfe) {}
                }
            }
        } catch (IOException ex) {
            // A read error is only printed to stderr. Rows read before it are kept, and the totals
            // below still print.
            System.err.println(ex.getMessage());
        }

        out.println("Number of ignored warnings in data base: " + uselessData.getSum());
        out.println("Number of false warnings in data base: " + falseData.getSum());
        out.println("Number of undecided warnings in data base: " + undecidedData.getSum());
        out.println("Number of confirmed warnings in data base: " + trueData.getSum());
    }

    private void compare(PrintStream out, String category,
            Data data, Multimap<String, Warning> warnsByType,
            Multimap<String, Warning> newWarnsByType) {
        // Sorting gives every category table the same alphabetical row order.
        List<String> checkers = CollectionUtils.createArrayList(checkersSet);
        Collections.sort(checkers);

        int intersection;

        // The header gains a column when a new svres was loaded, matching the extra
        // newIntersection value printed on each row.
        if (newWarnsByType == null)
            out.println("checker|category|file num|intersection");
        else
            out.println("checker|category|data num|intersection|new intersection");
        for(String checker : checkers) {
            final Set<NonNullPair<String, String>> checkerData = data.dataByChecker.getValueSet(checker);
            int dataNum = checkerData.size();
            final Set<Warning> warnings = warnsByType.getValueSet(checker);
            intersection = intersection(checkerData, warnings);

            out.print(checker);
            out.print("|");
            out.print(category);
            out.print("|");
            out.print(dataNum);
            out.print("|");
            out.print(intersection);

            if (newWarnsByType != null) {
                Set<Warning> newWarnings = newWarnsByType.getValueSet(checker);
                int newIntersection = intersection(checkerData, newWarnings);
                out.print("|");
                out.print(newIntersection);
            }
            out.println();
        }
    }

    /**
     * Estimates overlap by file rather than by warning identity: each file name contributes
     * min(entries in data, warnings in svres). For example, 3 data entries for a.c and 2 warnings
     * in dir/a.c contribute 2.
     */
    private int intersection(Set<NonNullPair<String, String>> checkerData, Set<Warning> warnings) {
        Multimap<String, String> file2wgid = Multimap.createInstance();
        for (NonNullPair<String, String> pair : checkerData) {
            file2wgid.put(pair.first(), pair.second());
        }

        Multimap<String, Integer> file2id = Multimap.createInstance();
        int id = 0;
        for (Warning warn : warnings) {
            // Only the base name of the warning path is kept, so it must equal the data file
            // column exactly. Same-named files in different directories are pooled together.
            final File file = new File(warn.getFile());
            final String fileName = file.getName();
            // A running counter gives each warning a distinct value, so the size of each value set
            // equals that file's warning count.
            file2id.put(fileName, id);
            id++;
        }

        int num = 0;
        // Only files present in the data are visited, so svres files without data entries add
        // nothing.
        for (String file : file2wgid.keySet()) {
            int numInDb = file2wgid.getValueSet(file).size();
            int numInSvres = file2id.getValueSet(file).size();
            num += Math.min(numInDb, numInSvres);
        }
        return num;
    }
}

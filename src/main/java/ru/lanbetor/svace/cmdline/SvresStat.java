/*
 * Prints, as delimiter-separated rows, how each checker's warnings in one svres file are spread
 * over source files. The constructor registers the options: a single positional file, a --limit
 * threshold and a --delimiter string. parseCmdLine stores these in the fields before doIt runs.
 * doIt loads the warnings grouped by checker, prints a header row and a TOTAL row, then groups
 * each checker's warnings by file. It prints one row per file whose count exceeds the limit, with
 * the largest groups first.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.containers.Multimap;

public class SvresStat extends CommandLineInterface {
    private File file = null;

    /**
     * The threshold is exclusive: a file row is printed only when its count is strictly greater
     * than limit. The default of 0 prints every file with at least one warning.
     */
    private int limit = 0;
    private String delimiter = "|";

    public SvresStat() {
        super(500, 500, "Collect statistics about warnings in svres files." +
                "Usage: svres-stat file.svres" + "\n");
        addHelp(System.out, lists("-h", "-help", "--help"));
        addFreeOption(new OneArgOption() {
            @Override
            public void apply(String arg) {
                // Only the first positional argument is accepted. A second one prints help and
                // exits with -1.
                if (file == null)
                    file = new File(arg);
                else {
                    System.out.println("Problem: wrong format of the command.");
                    printHelp(System.err);
                    System.exit(-1);
                }
            }
        });
        add1Arg(lists("-l", "--limit"), "",
                "path to saving results. If not specified stdandart output will be used.",
                new OneArgOption() {
            @Override
            public void apply(String path) {
                // A non-numeric limit makes Integer.parseInt throw NumberFormatException.
                limit = Integer.parseInt(path);
            }
        });
        add1Arg(lists("-d", "--delimiter"), "",
                "Delmiter in output format.",
                new OneArgOption() {
            @Override
            public void apply(String delimiter) {
                SvresStat.this.delimiter = delimiter;
            }
        });
    }

    public static void main(String[] args) {
        final SvresStat opts = new SvresStat();

        boolean ok = opts.parseCmdLine(args);
        // A parse failure exits with -1 before any file is read.
        if (!ok)
            System.exit(-1);

        try {
            opts.doIt(System.out);
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    public void doIt(PrintStream out) throws ClassNotFoundException, IOException {
        out.println("Loading svres file...");
        // doIt relies on parseCmdLine having set file from the positional argument.
        Multimap<String, Warning> warnsByType = QualityReport.loadSvResAndSplitByType(file);

        printLegend(out);
        printTotal(out, warnsByType);
        for(String checker : warnsByType.keySet()) {
            statForChecker(out, checker, warnsByType.getValueSet(checker));
        }
    }

    private void printLegend(PrintStream out) {
        out.print("checker");
        out.print(delimiter);
        out.print("size");
        out.print(delimiter);
        out.print("percent");
        out.print(delimiter);
        out.println("file");
    }

    private void printTotal(PrintStream out, Multimap<String, Warning> warnsByType) {
        out.print("TOTAL");
        out.print(delimiter);
        // The TOTAL row counts distinct warnings over all checkers via allValueSet. Its percent
        // column is the fixed text 100 and its file column is *.
        out.print(warnsByType.allValueSet().size());
        out.print(delimiter);
        out.print("100");
        out.print(delimiter);
        out.println("*");
    }

    private void statForChecker(PrintStream out, String checkerName, Set<Warning> warnings) {
        Multimap<String, Warning> warnsByFile = Multimap.createInstance();
        for(Warning warn : warnings) {
            warnsByFile.put(warn.getFile(), warn);
        }

        List<String> sortedByNumber = new ArrayList<>(warnsByFile.keySet());
        // Rows are ordered by descending warning count, with ties broken by ascending file name.
        // For example, a.c=3, b.c=5, c.c=3 prints b.c, a.c, c.c.
        Collections.sort(sortedByNumber, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int size1 = warnsByFile.getValueSet(o1).size();
                int size2 = warnsByFile.getValueSet(o2).size();

                if (size1 > size2)
                    return -1;
                if (size2 > size1)
                    return 1;
                return o1.compareTo(o2);
            }
        });

        // Every file key holds at least one of this checker's warnings, so totalSize is nonzero
        // whenever the loop prints and the division below is defined.
        int totalSize = warnings.size();

        for(String fileName : sortedByNumber) {
            int size = warnsByFile.getValueSet(fileName).size();
            if (size > limit) {
                // The percentage is relative to this checker's total, not the whole file, and
                // integer division truncates it. For example, 1 of 3 warnings gives 100/3 = 33.
                int percent = size * 100 / totalSize;
                out.print(checkerName);
                out.print(delimiter);
                out.print(size);
                out.print(delimiter);
                out.print(percent);
                out.print(delimiter);
                out.println(fileName);
            }
        }

    }

}

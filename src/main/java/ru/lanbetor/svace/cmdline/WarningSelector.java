/*
 * Writes a new svres holding a chosen subset of an input svres's warnings. Selection is either by
 * explicit numeric ids, or, when the third argument is -i, every warning whose locations span more
 * than one source file. The input is loaded with SvResFormatHelper.load1. Matching WarningRecords
 * are kept in encounter order in a LinkedHashSet, then saved as a single-project
 * MultiProjectsAnalysisResults with the original project name and source dir. The exit status is 0
 * on success, 1 when an id is not found or an exception occurs, and -1 when too few arguments are
 * given.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

public class WarningSelector {
    public static void main(String[] args) {
        int result = 0;
        try {
            // The return value of exceptionMain becomes the process exit status.
            result = exceptionMain(args);
        } catch (Exception e) {
            System.err.println("Error occured: " + e.getMessage());
            result = 1;
        }
        System.exit(result);
    }

    private static int exceptionMain(String[] args) throws ClassNotFoundException, IOException {
        PrintStream out = System.out;
        if (Arrays.asList(args).indexOf("--help") >= 0) {
            printHelp(out);
            return 0;
        }

        // The command needs an input, an output, and either -i or at least one id.
        if (args.length < 3) {
            out.println("Incorrect number of arguments, see help:");
            printHelp(out);
            return -1;
        }

        // The input must already exist. The output is only a path here and is written at the very
        // end, so nothing is written if an id check fails.
        File svresIn = FileUtils.getFileAndCheckForExistance(args[0]);
        File svresOut = new File(args[1]);

        boolean selectInterprocedure = false;
        // Only an exact -i in the third position switches modes. An -i anywhere else reaches
        // Long.parseLong, which throws, and main then exits with 1.
        if (args[2].equals("-i"))
            selectInterprocedure = true;
        Set<Long> ids = null;
        if (!selectInterprocedure) {
            ids = CollectionUtils.createLinkedHashSet();
            // Ids start at args[2], and duplicates collapse in the set. For example, in out 7 12 7
            // yields ids {7, 12}.
            for(int i = 2; i < args.length; ++i) {
                ids.add(Long.parseLong(args[i]));
            }
        }

        ProjectAnalysisResults inRes;
        inRes = SvResFormatHelper.load1(svresIn);

        Set<WarningRecord> warningSet = CollectionUtils.createLinkedHashSet();

        for (WarningRecord warn : inRes.getWarningSet()) {
            long id = warn.getId();
            if (selectInterprocedure) {
                // a warning is interprocedural if its locations span more than one source file
                SourceLocation first = null;
                // Each location is compared only with the first one, and the warning is added at
                // the first differing source file. A warning with zero or one location is never
                // selected.
                for (RoleLocationPair pair : warn.getAllLocations()) {
                    SourceLocation location = pair.getLocation();
                    if (first == null)
                        first = location;
                    else if (!first.getSourceFile().equals(location.getSourceFile())) {
                        warningSet.add(warn);
                        break;
                    }
                }
            } else {
                // Removing each found id leaves behind only the ids never seen, and the check
                // after the loop reports those. If two records share an id, only the first is
                // kept.
                if (ids.contains(id)) {
                    ids.remove(id);
                    warningSet.add(warn);
                }
            }
        }

        // A single unmatched id fails the whole run with status 1 before anything is saved.
        if (!selectInterprocedure && !ids.isEmpty()) {
            System.err.println("Could not find warnings with identifiers: " + ids);
            return 1;
        }

        ProjectAnalysisResults outRes = new ProjectAnalysisResults(inRes.getProjectName(),
                inRes.getProjectSrcDir(), warningSet);

        MultiProjectsAnalysisResults results = new MultiProjectsAnalysisResults(outRes);

        SvResFormatHelper.save(svresOut, results);
        return 0;
    }

    private static void printHelp(PrintStream out) {
        out.println( "DESCRIPTION");
        out.println( "This tool is used to pick particular warnings and write them to result svres.");
        out.println( "USAGE1: svace warning-selector <in.svres> <out.svres> <warn-id1> ...");
        out.println( "OUTPUT: <out.svres> with selected warnings");
        out.println( "USAGE2: svace warning-selector <in.svres> <out.svres> -i");
        out.println( "OUTPUT: <out.svres> with iterprocedure warnings");
    }
}

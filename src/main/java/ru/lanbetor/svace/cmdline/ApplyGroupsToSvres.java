/*
 * Rewrites an svres analysis-results file in place by passing each warning of each project through
 * a Groups object built from a groups file. Both files are checked first, then the results are
 * loaded and every warning is replaced by the output of g.apply. The rebuilt results overwrite the
 * input file, and any failure prints a message and the usage text.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.warning.WarningRecord;

public class ApplyGroupsToSvres {


    public static void main(String[] args) {
        try {
            if (args.length != 2) {
                // An empty ParseException marks a wrong argument count; the catch prints only the
                // usage text for it.
                throw new ParseException("",0);
            } else {
                String svresFileName = args[0];
                String groupFileName = args[1];

                // The groups file is checked before the svres file, so when both are missing only
                // the groups message appears.
                File gFile = new File(groupFileName);
                if (!gFile.isFile()) {
                    throw new RuntimeException("Group information file not found");
                }

                File sFile = new File(svresFileName);
                if (!sFile.isFile()) {
                    throw new RuntimeException("Input analysis results file not found");
                }

                Groups g = new Groups(gFile);

                MultiProjectsAnalysisResults res = SvResFormatHelper.load(sFile);

                List<ProjectAnalysisResults> convertedProjs = new LinkedList<>();

                for (ProjectAnalysisResults prj : res.resultList()) {
                    // Warnings are gathered in a HashSet, so records that g.apply makes equal
                    // collapse into one.
                    Set<WarningRecord> recs = new HashSet<>();
                    for (WarningRecord old : prj.getWarningSet()) {
                        recs.add(g.apply(old));
                    }
                    // Name, source directory, related slice and creation date are carried over
                    // unchanged; only the warning set differs.
                    ProjectAnalysisResults newPrj = new ProjectAnalysisResults(prj.getProjectName(),prj.getProjectSrcDir(),recs,prj.relatedSlice,prj.creationDate);
                    convertedProjs.add(newPrj);
                }

                SvResFormatHelper.save(sFile, new MultiProjectsAnalysisResults(convertedProjs));
            }
        } catch (Exception e) {
            // Other errors print their message, plus a stack trace when the message is null so the
            // cause is still shown.
            if (! (e instanceof ParseException)) {
                System.err.println("Error occured: " + e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
            usage();
        }
    }

    public static void usage() {
        System.out.println("Svres groupping tool. Applies warning groupping information obtained from external source. Mostly developed for temporary use while no warning grouping algorithm is developed for analyzer core.Given svres file will be overriden with resulting svres file.");
        System.out.println("\nUSAGE:\n\tsvace group-warnings SVRES-FILE GROUPS-FILE");
        System.out.println("\nFORMAT:\n\tGROUPS-FILE must be in a following format:");
        System.out.println("\n\tGROUP_ID CHECKER LINE FILE");
    }
}

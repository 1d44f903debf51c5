/*
 * Copies review verdicts, a status and a comment, from warnings in a base results file onto
 * matching warnings in a destination results file. The constructor registers options with
 * CommandLineInterface, parseCmdLine fills the file fields and the optional checker list, and
 * transfer then does the work. transfer groups both files' warnings by type and runs
 * WarningsMatching per type, replacing each matched destination warning in resultSet. It writes
 * one project built from the destination's name and source directory, to the -o path or over the
 * destination file. The counters add up across all types and are printed once at the end.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.matching.WarningsMatching;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class ReviewRebase extends CommandLineInterface {
    private File baseFile = null;
    private File dstFile = null;
    private File outFile = null;

    /**
     * When true, the "Loading ..." progress lines are not printed; the summary is printed either
     * way.
     */
    private boolean compact = false;  // compact output.

    /**
     * Filled by -l with the names of enabled warning types; when non-empty, only these types are
     * processed and written out.
     */
    private final List<String> checkerList = CollectionUtils.createArrayList();

    /**
     * Collects the output warnings across all processed types.
     */
    private final Set<Warning> resultSet = CollectionUtils.createHashSet();

    /**
     * Review counts added up across all types: total transferred, and per status Goal, Scope, Bug
     * and Unclear.
     */
    private int transferedNum = 0;
    private int trueNum = 0;
    private int scopeNum = 0;
    private int bugNum = 0;
    private int unclearNum = 0;

    public static void main(String[] args) {
        ReviewRebase opts = new ReviewRebase();
        boolean ok = opts.parseCmdLine(args);

        if (! ok) {
            System.exit(-1);
        }

        try {
            opts.transfer(System.out);
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    public ReviewRebase() {
        super(500, 500,
              "Tool for transfer review results between svres files.",
              "Usage: review-rebase base.svres dst.svres\n" +
              "Usage: review-rebase base.svres second.svres -o dst.svres");

        // help
        addHelp(System.out, lists("-h", "-help", "--help"));

        // list of checkers
        add1Arg(lists("-l", "--checker-list"), "",
                "path to file with checker list. ",
                new OneArgOption() {
                    @Override
                    public void apply(String path) {
                        File settingsFile = new File(path);

                        // Apply warning settings file on top of config dir settings.
                        SuppressionSettings settings = new SuppressionSettings();
                        // Starting from an all-disabled state makes the list hold only the types
                        // the file leaves enabled after it is applied.
                        settings.disableAll();
                        try {
                            settings.applyFile(settingsFile);
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                            System.exit(-1);
                        }

                        for (WarnTypePropI prop : settings.getWarningTypeList()) {
                            if (prop.isEnabled()) {
                                checkerList.add(prop.getName());
                            }
                        }
                    }
                });

        // path to saving destination file
        add1Arg(lists("-o", "--out"), "",
                "path to saving results. If not specified dst file will be used.",
                new OneArgOption() {
                    @Override
                    public void apply(String path) {
                        outFile = new File(path);
                    }
                });


        // positional arguments
        addFreeOption(new OneArgOption() {
            // The first free argument is the base file and the second is the destination; a third
            // one is rejected and ends the program.
            public void apply(String arg) {
                if (baseFile == null) {
                    baseFile = new File(arg);
                } else if (dstFile == null) {
                    dstFile = new File(arg);
                } else {
                    System.out.println("Problem: wrong format of the command.");
                    printHelp(System.err);
                    System.exit(-1);
                }
            }
        });
    }

    public void transfer(PrintStream out) throws ClassNotFoundException, IOException {
        if (!compact) {
            out.println("Loading base file...");
        }
        Multimap<String, Warning> warnsByType1 = QualityReport.loadSvResAndSplitByType(baseFile);

        if (!compact) {
            out.println("Loading destination file...");
        }
        // The destination is read as a whole ProjectResult because its project name and source
        // directory are reused for the output.
        ProjectResult pr2 = SvResHelpers.readSingleSvRes(dstFile);
        Multimap<String, Warning> warnsByType2 = QualityReport.splitByType(pr2);

        // type list
        List<String> typeList = CollectionUtils.createArrayList();
        // With no checker list, every type found in either file is processed.
        if (checkerList.isEmpty()) {
            Set<String> types = CollectionUtils.createHashSet(warnsByType1.keySet());
            types.addAll(warnsByType2.keySet());
            typeList.addAll(types);
        } else {
            // This aliases checkerList itself, so the sort below reorders that field.
            typeList = checkerList;
        }
        Collections.sort(typeList);

        for (String type : typeList) {
            transfer(type, warnsByType1, warnsByType2);
        }

        out.println("Saving destination file...");
        out.println("Rebased review number: " + transferedNum);
        out.println("True number: " + trueNum);
        out.println("Scope number: " + scopeNum);
        out.println("Bug number: " + bugNum);
        out.println("Unclear number: " + unclearNum);

        // "Size in" counts all destination warnings, so when -l limits the types, warnings of
        // other types are missing from "Size out".
        out.println("Size in: " + warnsByType2.totalSize());
        out.println("Size out: " + resultSet.size());

        ProjectResult res = new ProjectResult(pr2.getProjectName(),  pr2.getProjectSrcDir(),
                                              resultSet);

        // Without -o, the destination file is overwritten with the rebased results.
        SvResHelpers.writeSingleSvres((outFile != null) ? outFile : dstFile,
                                      res);
    }

    /**
     * Handles one warning type: matches base warnings against destination warnings of that type
     * and carries reviewed statuses across.
     */
    private void transfer(String checker,
                          Multimap<String, Warning> warnsByType1,
                          Multimap<String, Warning> warnsByType2) {

        final Set<Warning> set1 = warnsByType1.getValueSet(checker);
        final Set<Warning> set2 = warnsByType2.getValueSet(checker);

        // Asks the matcher to compare warning details as well when pairing warnings.
        final boolean compareDetails = true;
        final WarningsMatching matcher = new WarningsMatching(set1, set2, compareDetails);

        final String DEF_STRING = EvalWarningStatus.toString(EvalWarningStatus.Default);

        // Every destination warning of this type goes into the result first, and matched, reviewed
        // ones are swapped below.
        resultSet.addAll(set2);
        for (NonNullPair<Warning, Warning> pair : matcher.getCommonPairs()) {
            Warning warn1 = pair.first();
            Warning warn2 = pair.second();
            // Base warnings still in the default status ("" or "Default") carry no review and
            // transfer nothing.
            if (!warn1.getStatus().isEmpty() && !warn1.getStatus().equals(DEF_STRING)) {
                transferedNum++;
                // A status outside the four counted cases still counts toward transferedNum but
                // toward no category.
                EvalWarningStatus status = EvalWarningStatus.fromString(warn1.getStatus());

                switch (status) {
                case Goal:
                    trueNum++;  break;
                case Scope:
                    scopeNum++; break;
                case Bug:
                    bugNum++; break;
                case Unclear:
                    unclearNum++; break;
                default:
                    break;
                }

                // The warning returned by setStatus is what gets stored, so warn2 is removed first
                // to keep its unreviewed form out of the result.
                resultSet.remove(warn2);
                Warning newWarn = warn2.setStatus(warn1.getStatus());
                // An empty base comment leaves the destination warning's own comment as it was.
                if (!warn1.getComment().isEmpty()) {
                    newWarn = newWarn.setComment(warn1.getComment());
                }
                resultSet.add(newWarn);
            }
        }
    }
}

/*
 * Splits a single-project results file into one file per tool that reported the warnings, written
 * next to the input. The constructor registers help, a single positional input path and the -by
 * option, and parseCmdLine applies them before split runs. split loads the file, groups the
 * warnings by their tool through splitByTool and prints the group sizes. It then moves the SvCpp
 * group under SvEng and writes each group as its own project file with the original project name
 * and source directory.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.containers.Multimap;

public class SplitSvresBy extends CommandLineInterface {
    private File origFile = null;

    public SplitSvresBy() {
        super(500, 500,
              "Tool for splitting  svres.",
              "Usage: split-svres -by tool orig.svres\n");

        // help
        addHelp(System.out, lists("-h", "-help", "--help"));

        // positional arguments
        addFreeOption(new OneArgOption() {
            public void apply(String arg) {
                if (origFile == null) {
                    origFile = new File(arg);
                } else {
                    System.out.println("Problem: wrong format of the command.");
                    printHelp(System.err);
                    System.exit(-1);
                }
            }
        });

        // what to split
        add1Arg(lists("-by", "--by"), "",
                "how to split, possible values: tool", new OneArgOption() {
                // Only the value is checked: "tool" is the one accepted value and nothing is
                // stored, since splitting by tool is the only mode split performs.
                public void apply(String arg) {
                    switch (arg) {
                        case "tool":
                            break;
                        default:
                            System.out.println("Problem: unknown parameter of -by.");
                            printHelp(System.err);
                            System.exit(-1);
                    }
                }
            });
    }

    public static void main(String[] args) {
        SplitSvresBy opts = new SplitSvresBy();
        boolean ok = opts.parseCmdLine(args);

        if (! ok) {
            System.exit(-1);
        }

        try {
            opts.split(System.out);
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    private void split(PrintStream out) throws IOException, ClassNotFoundException {
        // origFile is null when no positional argument was given.
        if (origFile == null) {
            System.out.println("Problem: no input svres file.");
            printHelp(System.err);
            System.exit(-1);
        }

        // Load svres
        out.println("Loading svres file...");
        ProjectResult pr = SvResHelpers.readSingleSvRes(origFile);

        Multimap<String, Warning> warnings = splitByTool(pr);

        // print size of each part
        out.print("Found follow tools: ");
        boolean hasSvCpp = false;
        String svCppName = "SvCpp";
        for (String tool : warnings.keySet()) {
            int num = warnings.getValueSet(tool).size();
            // Counts are printed before the SvCpp merge, so SvCpp still shows up here as a
            // separate tool.
            out.println(tool + ": " + num + " warnings.");
            if (tool.equals(svCppName)) {
                hasSvCpp = true;
            }
        }
        out.println();

        if (hasSvCpp) {
            out.println("Tool " + svCppName + " is part of SvEng.");
            out.println();
            // The SvCpp set is fetched before its key is removed, then put under "SvEng", so those
            // warnings go into the SvEng file instead of an SvCpp file.
            Set<Warning> svCppSet = warnings.getValueSet(svCppName);
            warnings.removeKey(svCppName);
            warnings.putAll("SvEng", svCppSet);
        }

        String name = origFile.getName();
        // E.g. "app.svres" with tool "SvEng" gives "app-SvEng.svres"; a name without the suffix is
        // used whole, as in "app.res-SvEng.svres".
        if (name.endsWith(".svres")) {
            name = name.substring(0, name.length() - ".svres".length());
        }

        for (String tool : warnings.keySet()) {
            String newName = name + "-" + tool + ".svres";
            // For an input given as a bare file name, getParent is null and File treats the new
            // name as relative to the working directory.
            File outFile = new File(origFile.getParent(), newName);

            out.println("Saving result for tool '" + tool + "' to file '" + newName + "'...");

            ProjectResult res = new ProjectResult(pr.getProjectName(),  pr.getProjectSrcDir(),
                                                  warnings.getValueSet(tool));

            SvResHelpers.writeSingleSvres(outFile, res);
        }
    }

    /**
     * Groups every warning of the project under the value of its getTool, one key per distinct
     * tool.
     */
    public static Multimap<String, Warning> splitByTool(ProjectResult pr) {
        Multimap<String, Warning> res = Multimap.createInstance();

        Iterator<Warning> it = pr.warningIterator();
        while (it.hasNext()) {
            Warning warn = it.next();
            String tool = warn.getTool();
            res.put(tool, warn);
        }

        return res;
    }
}

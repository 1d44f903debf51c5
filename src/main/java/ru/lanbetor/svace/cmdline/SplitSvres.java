/*
 * Splits a composite Svace results file into one results file per project, named after the project
 * and placed in a target directory. It takes exactly two arguments, or a lone "--help", checks
 * that the source exists, loads it, and saves each project on its own.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;

public class SplitSvres {

    private static void printUsage(PrintStream out) {
        out.println("Usage: split-svres <src-file> <target-dir>");
        out.println("Split a composite Svace results file <src-file> into files");
        out.println("for individual projects, and place them in <target-dir>.");
        out.println("The new files are named by the names of the projects.");
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        if (args.length == 1 && args[0].equals("--help")) {
            printUsage(System.out);
            System.exit(0);
            return;
        }

        if (args.length != 2) {
            System.err.println("Error: incorrect number of arguments.");
            System.err.println("Try 'split-svres --help' for more information.");
            System.exit(1);
            return;
        }

        // Load source file
        File srcFile = new File(args[0]);
        // The line is left open so the following error, or the "Loaded" message, finishes it.
        System.out.print("Loading " + srcFile + "... ");
        if (srcFile.isFile() == false) {
            System.err.println("Error: given file does not exist.");
            System.exit(1);
            return;
        }

        MultiProjectsAnalysisResults srcResults = SvResFormatHelper.load(srcFile);
        System.out.println("Loaded " + srcFile);

        // Save to separate files
        File dstDir = new File(args[1]);
        // Creates the target directory, including missing parents, if it is not there yet.
        dstDir.mkdirs();

        for (ProjectAnalysisResults res : srcResults.resultList()) {
            // E.g. a project named "core" is saved as <target-dir>/core.svres.
            File dstFile = new File(dstDir, res.getProjectName() + ".svres");
            // Each project is wrapped in its own MultiProjectsAnalysisResults so every output file
            // keeps the same composite format as the input.
            SvResFormatHelper.save(dstFile, new MultiProjectsAnalysisResults(res));
            System.out.println("Saved " + dstFile);
        }
    }
}

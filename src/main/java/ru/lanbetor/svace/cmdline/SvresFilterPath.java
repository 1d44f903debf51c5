/*
 * Copies an svres file, keeping only the warnings whose file path starts with one of the given
 * prefixes. The prefixes come first on the command line, followed by the input svres and then the
 * output svres. The input is read into a ProjectResult and its warnings are scanned once. The
 * matching warnings are wrapped in a new ProjectResult with the original project name and source
 * dir, and that result is written out. Any exception ends the process with exit status 1.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.FileUtils;

public class SvresFilterPath {
    /**
     * Exit status is 0 whenever exceptionMain returns, including after printing help for --help or
     * for too few arguments.
     */
    public static void main(String[] args) {
        int result = 0;
        try {
            exceptionMain(args);
        } catch (Exception e) {
            System.err.println("Error occured: " + e.getMessage());
            result = 1;
        }
        System.exit(result);
    }

    private static void exceptionMain(String[] args) throws Exception {
        PrintStream out = System.out;
        if (Arrays.asList(args).indexOf("--help") >= 0) {
            printHelp(out);
            return;
        }

        if (args.length < 3) {
            out.println("Incorrect number of arguments, see help:");
            printHelp(out);
            return;
        }

        Set<String> filters = CollectionUtils.createHashSet();
        // The last two positions are fixed and everything before them is a prefix. For example, a/
        // b/ in.svres out.svres gives inSvresIndex 2, with prefixes a/ and b/.
        int inSvresIndex = args.length - 2;
        for (int i = 0; i < inSvresIndex; ++i) {
            filters.add(args[i]);
            out.println("Filter: " + args[i]);
        }

        out.println("Loading svres file...");
        ProjectResult pr = SvResHelpers.readSingleSvRes(FileUtils.getFileAndCheckForExistance(args[inSvresIndex]));

        Set<Warning> outSet = CollectionUtils.createHashSet();
        Iterator<Warning> it = pr.warningIterator();
        // filteredNum counts the warnings that matched no prefix, which are the dropped ones.
        // totalNum counts every warning read.
        int filteredNum = 0, totalNum = 0;
        while(it.hasNext()) {
            totalNum++;
            Warning warn = it.next();
            String path = warn.getFile();
            boolean match = false;
            for(String filter : filters) {
                // This is a plain string prefix test with no path normalization, so the prefix src
                // matches both src/x.c and srcgen/y.c.
                if (path.startsWith(filter)) {
                    match = true;
                    break;
                }
            }
            if (match)
                outSet.add(warn);
            else
                filteredNum++;
        }

        out.println("Original warnings number: " + totalNum);
        out.println("Filtered warnings number: " + filteredNum);

        ProjectResult filteredResult = new ProjectResult(pr.getProjectName(), pr.getProjectSrcDir(), outSet);
        File outFile = new File(args[args.length-1]);
        SvResHelpers.writeSingleSvres(outFile, filteredResult);
    }

    private static void printHelp(PrintStream out) {
        out.println( "Input: path1 path2 ... in.svres out.svres");
        out.println( "Filter warnings in in.svres by path to out.svres.");
    }
}

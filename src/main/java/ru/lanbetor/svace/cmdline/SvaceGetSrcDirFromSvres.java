/*
 * Prints the source directory of the only project recorded in the .svres file named by the first
 * argument. The process exits with code 1 when that path is not a regular file, when the results
 * hold no project, or when they hold more than one.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResResults;

public class SvaceGetSrcDirFromSvres {

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        File svresFile = new File(args[0]);

        if (!svresFile.isFile()) {
            System.err.println("Error: .svres file doesn't exist: '" + svresFile+"'");
            System.exit(1);
            return;
        }

        SvResResults res = new SvResAPI().readFile(svresFile);

        // The iterator is checked twice, before and after taking the first project, so exactly one
        // project is accepted.
        Iterator<ProjectResult> it = res.projectIterator();
        if (!it.hasNext()) {
            System.err.println("Error: .svres file must only contain results for a single project;");
            System.err.println(" instead it doesn bot contain any results.");
            System.exit(1);
            return;
        }
        ProjectResult proj = it.next();
        if (it.hasNext()) {
            System.err.println("Error: .svres file must only contain results for a single project.");
            System.exit(1);
            return;
        }
        // Printed through File.toString, so the path appears as stored in the results.
        File srcPath = proj.getProjectSrcDir();

        System.out.println(srcPath);
    }

}

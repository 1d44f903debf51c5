/*
 * Builds, when constructed, a case-insensitive index from bare file names to the canonical files
 * found under a root directory, by walking it breadth-first. Directories that contain a
 * "svace-dir.version" file, and version-control and ".svace-dir" folders, add nothing.
 * findFilename then answers lookups by lower-cased name.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.containers.Multimap;

public class FilenameIndex {

    // Maps lower-cased file names to their canonical files

    private Multimap<String, File> name2path;

    public FilenameIndex(File dir) {

        name2path = Multimap.createInstance();

        // The warning for unreadable directories is printed only in debug mode, and at most once
        // per index.
        boolean showWarning = CommonStaticScope.isDebugMode();

        // Holds canonical absolute paths, so a directory reached through symlinks or by several
        // routes is queued only once, and link cycles end.
        Set<File> addedDirs = CollectionUtils.createLinkedHashSet();
        LinkedList<File> front = CollectionUtils.createLinkedList();
        front.add(dir);
        while (!front.isEmpty()) {
            File curr = front.removeFirst();
            File[] fileList = curr.listFiles();
            // A null listing, as for an unreadable directory, skips that directory and goes on
            // with the rest of the queue.
            if (fileList == null) {
                if (showWarning) {
                    SvLog.error.println("While indexing source code files,");
                    SvLog.error.println("   couldn't get the list of files in the directory:");
                    SvLog.error.println("   " + curr);
                    SvLog.error.println("   Possibly an access rights issue; make sure Svace");
                    SvLog.error.println("   has the necessary access rights.");
                    showWarning = false;
                }
                continue;
            }
            boolean svacefolder = false;
            for (File subitem : curr.listFiles()) {
                if (subitem.isFile() && subitem.getName().equals("svace-dir.version")) {
                    svacefolder = true;
                    break;
                }
            }

            // A marked directory is skipped whole: neither its files nor its subdirectories are
            // indexed.
            if (!svacefolder) {
                for (File subitem : curr.listFiles()) {
                    if (subitem.isFile()) {
                        String name = subitem.getName();
                        try {
                            subitem = subitem.getCanonicalFile();
                        } catch(IOException e) {
                            String text = "An error occurred while indexing source file '" + name + "'.";
                            CommonSvLogUtils.writeExceptionToErrLog(text, e);
                            continue;
                        }
                        // The key comes from the entry's own name, not the canonical target, so a
                        // link "A.h" to "b.h" is stored under "a.h".
                        name2path.put(name.toLowerCase(), subitem);
                    } else {
                        try {
                            if (subitem.getName().equals(".git") ||
                                subitem.getName().equals(".svn") ||
                                subitem.getName().equals(".repo") ||
                                subitem.getName().equals(".svace-dir")) {
                                continue;
                            }
                            // Duplicates are checked on the resolved path, but the original entry
                            // is what gets queued and listed.
                            File absPath = FileUtils.getCanonicalFileEx(subitem).getAbsoluteFile();
                            if (!addedDirs.contains(absPath)) {
                                addedDirs.add(absPath);
                                front.addLast(subitem);
                            }
                        } catch(IOException e) {
                            String text = "An error occurred while indexing source directory '" + subitem.getName() + "'.";
                            CommonSvLogUtils.writeExceptionToErrLog(text, e);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * The query is lower-cased as the keys are, so "Foo.H" finds every indexed file named "foo.h"
     * in any case.
     */
    public Set<File> findFilename(String filename) {
        return name2path.getValueSet(filename.toLowerCase());
    }
}

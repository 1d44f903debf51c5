/*
 * Names the results directory and annotations prefix, and spreads an id into nested two- and
 * four-character subdirectories.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;

public class CommonSerializationUtils {

    public static final String PROC_RESULTS_DIR = "proc-results";
    public static final String ANNOT_PREFIX = "svace-annotations";

    private static File addSubdirsToIdHelper(String id, int len1, int len2){
        String subDir = id.substring(0, len1);
        File dir = new File(subDir);

        if (id.length() < len2){
            return new File(dir, id);
        }

        String subSubDir = id.substring(len1, len2);
        dir = new File(dir, subSubDir);
        return new File(dir, id);
    }

    /**
     * "abcdefghij" becomes ab/cd/abcd/efgh/abcdefghij, with the platform separator. A short id
     * gets fewer levels: "abc" gives ab/abc, and "abcde" gives ab/cd/abcd/abcde. An id of fewer
     * than two characters is returned unchanged.
     */
    public static String addSubdirsToId(String id){
        if (id.length() < 2) return id;

        final File file = addSubdirsToIdHelper(id, 2, 4);
        String name = file.getName();
        if (name.length() < 4) return file.getPath();
        final String nameWithSubDirs = addSubdirsToIdHelper(name, 4, 8).getPath();
        return new File(file.getParent(), nameWithSubDirs).getPath();
    }
}

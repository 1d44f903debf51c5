package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FilenameFilter;

public class SpotBugsResultsFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // SpotBugs writes its results as XML files.
        return new File(dir, name).isFile() && name.endsWith(".xml");
    }

}

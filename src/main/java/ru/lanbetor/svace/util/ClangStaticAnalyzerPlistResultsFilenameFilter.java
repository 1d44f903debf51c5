package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FilenameFilter;

public class ClangStaticAnalyzerPlistResultsFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // Accepts only ".plist" names that are regular files.
        return new File(dir, name).isFile() && name.endsWith(".plist");
    }

}

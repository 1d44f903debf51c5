/*
 * Accepts files that have a .class extension and start with the four bytes in CLASS_HEADER,
 * delegating both checks to FileUtils.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FilenameFilter;

public class JavaClassFilter implements FilenameFilter {

    private static final byte[] CLASS_HEADER =
            {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};

    @Override
    public boolean accept(File dir, String name) {
        return FileUtils.acceptFileWithExtAndHeader(dir, name, CLASS_HEADER, ".class");
    }

}

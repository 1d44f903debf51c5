/*
 * Walks the given directory, or the current one, and deletes each regular file whose path text
 * contains shared/data and whose first five lines match the five header patterns in order. doAll
 * checks the arguments, picks the folder, and streams Files.walk through filter and then apply.
 * apply updates the instance counters num and fileSize, which doAll prints once the walk ends.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Remove Server SvRes files in current(or given) directory (and subdirectories);
 */
public class SvaceServerCleaner {
    int num = 0;
    long fileSize = 0;

    /**
     * Line i of a file must match regexps[i] as a whole line, since String.matches anchors both
     * ends; leading spaces are allowed, and anything may follow each tag.
     */
    private static String[] regexps = {
        " *<object-stream>.*",
        " *<SvResVersion>.*Svace results format</SvResVersion>",
        " *<SvResResults>.*",
        " *<results>.*",
        " *<SvResProjResults>.*"
    };

    public static void main(String[] args) {
        new SvaceServerCleaner().doAll(args);
    }

    public void doAll(String[] args) {
        if (args.length > 1) {
            printHelp();
            return;
        }
        final File folder = defineFolder(args);
        if (!folder.exists()) {
            System.out.println("Directory '" + folder.getPath() + "' doesn't exits");
            return;
        }
        try {
            traverse(folder);
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.out.println("Error of getting absolute path for folder '" + folder.getPath() + "'.");
        }
        System.out.println(num+" files were removed.");
        System.out.println("Total file size of removed files is "+fileSize+" bytes.");
    }

    private void traverse(File folder) throws IOException {
        Files.walk(Paths.get(folder.getAbsolutePath()))
            .filter(SvaceServerCleaner::filter)
            .forEach(this::apply);
    }

    private static boolean filter(Path path) {
        if (!Files.isRegularFile(path))
            return false;
        final File file = path.toFile();
        // The check is on the path string, so only paths written with a forward slash between
        // shared and data pass; files elsewhere are never opened.
        if (!file.getPath().contains("shared/data"))
            return false;
        return isSvResFile(file);
    }

    private void apply(Path path) {
        // The heading is printed only before the first file is handled.
        if (num == 0)
            System.out.println("Removed files:");
        ++num;
        final File file = path.toFile();
        // The size is read and added before the delete is tried, so num and fileSize also include
        // files whose deletion fails.
        final long fileSize = file.length();
        this.fileSize += fileSize;
        if (file.delete())
            System.out.println(path);
        else
            System.err.println("Error of deleting file: " + path);
    }

    /**
     * Reads at most five lines. A file with fewer lines, an unreadable file, or any line that does
     * not match gives false, so such files are kept.
     */
    private static boolean isSvResFile(File file) {
        try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
            for (int i = 0; i < regexps.length; ++i) {
                final String line = br.readLine();
                if (line == null)
                    return false;
                final String regexp = regexps[i];
                if (!line.matches(regexp))
                    return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * doAll has already rejected more than one argument, so zero arguments means the current
     * directory.
     */
    private File defineFolder(String[] args) {
        if (args.length == 1)
            return new File(args[0]);
        else
            return new File(".");
    }

    void printHelp() {
        System.out.println("Clean svres files from svace server directory.");
        System.out.println("");
        System.out.println("Usage: cleaner");
        System.out.println("Usage: cleaner <dir>");
    }

}

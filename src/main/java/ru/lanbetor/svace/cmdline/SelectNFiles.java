/*
 * For each folder given, collects the files accepted by a name filter, orders them by path hash,
 * and either prints the last N of them or deletes all the others ("rm" mode). parseArgs reads "-n
 * <number>" for N, the word "rm" for remove mode, and anything else as a folder. Both modes use
 * the same ordering, so the files printed in normal mode are the ones rm mode would keep. Each
 * folder is handled on its own, so N applies per folder.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.HashUtils;

public class SelectNFiles {

    private final Set<File> srcFolders = CollectionUtils.createHashSet();
    /**
     * Stays 0 unless "-n" is given, and doAll does nothing while it is 0.
     */
    private int N = 0;
    private boolean rmMode = false;

    public static void main(String[] args) {
        try {
            SelectNFiles tool = new SelectNFiles();
            tool.parseArgs(args);
            tool.doAll();
        } catch (Throwable e) {
            System.err.println("Error occured: ");
            e.printStackTrace(System.err);
        }
    }

    private void parseArgs(String[] args) throws FileNotFoundException {
        boolean setNMode = false;

        for (String arg: args) {
            if (arg.equals("-n")) {
                setNMode = true;
            } else if (arg.equals("rm")){
                rmMode = true;
                System.out.println("Remove mode is set");
            } else if (setNMode) {
                // The value must directly follow "-n"; the flag is cleared so later arguments are
                // read as folders again.
                N = Integer.parseInt(arg);
                setNMode = false;
            } else {
                File file = new File(arg);
                srcFolders.add(file);
            }
        }
    }

    public void doAll() throws IOException, ClassNotFoundException {
        if (N == 0) {
            return;
        }

        for (File folder : srcFolders) {
            // Collecting one folder at a time keeps the N limit separate for each folder.
            Set<Path> files = collectFiles(Collections.singleton(folder));

            if (rmMode) {
                // E.g. 10 matching files with N = 3 gives 7, so the first 7 in hash order are
                // deleted and 3 remain; with N or fewer files nothing is deleted.
                int removeNumber = files.size() - N;

                if (removeNumber > 0) {
                    files
                        .stream()
                        .sorted(SelectNFiles::compare)
                        .limit(removeNumber)
                        .forEach(path -> {
                            File file = path.toFile();
                            file.delete();
                        });
                }
            } else {
                List<Path> list = files
                                    .stream()
                                    .sorted(SelectNFiles::compare)
                                    .skip(Math.max(0, files.size() - N))
                                    .collect(CollectionUtils.toList());

                list.forEach(System.out::println);
            }
        }
    }

    /**
     * Orders paths only by their hash codes, combined with HashUtils.normalizedSub, so the order
     * is repeatable for the same paths but does not follow names.
     */
    private static int compare(Path p1, Path p2) {
        int h1 = p1.hashCode();
        int h2 = p2.hashCode();

        return HashUtils.normalizedSub(h1, h2);
    }

    /**
     * Accepts names that start with "CWE", contain neither "_wchar_t_" nor "_good", and end in
     * .java, .c or .cpp. C and C++ names whose base ends in b to f are refused, so
     * "CWE121_x_01a.c" passes while "CWE121_x_01b.c" does not.
     */
    private static boolean isSourceFile(Path path) {
        String str = path.getFileName().toString();

        if (!str.startsWith("CWE")) {
            return false;
        }

        if (str.contains("_wchar_t_")) {
            return false;
        } else if (str.contains("_good")) {
            return false;
        }

        if (str.endsWith("b.c") || str.endsWith("b.cpp")) {
            return false;
        } else if (str.endsWith("c.c") || str.endsWith("c.cpp")) {
            return false;
        } else if (str.endsWith("d.c") || str.endsWith("d.cpp")) {
            return false;
        } else if (str.endsWith("e.c") || str.endsWith("e.cpp")) {
            return false;
        } else if (str.endsWith("f.c") || str.endsWith("f.cpp")) {
            return false;
        }

        if (str.endsWith(".java") || str.endsWith(".c") || str.endsWith(".cpp") ) {
            return true;
        }

        return false;
    }

    private static Set<Path> collectFiles(Set<File> folders) throws IOException {
        Set<Path> files = CollectionUtils.createHashSet();

        for (File folder : folders) {
            // Files.walk visits the whole subtree; directories fail the name filter because of the
            // extension check. Paths come out absolute because the walk starts from the absolute
            // folder path.
            try (Stream<Path> paths = Files.walk(Path.of(folder.getAbsolutePath()))) {
                paths
                    .filter(SelectNFiles::isSourceFile)
                    .forEach( path -> { files.add(path); } );
            }
        }

        return files;
    }
}

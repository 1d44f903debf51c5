/*
 * Finds the .java, .c and .cpp files under the given folders that no warning in the given result
 * files refers to. parseArgs sorts the arguments into the fields below, and doAll reads those
 * fields, so parseArgs must run first. doAll walks the folders, collects the file path of every
 * warning, and subtracts these paths from the walked files. It then either prints the remaining
 * files or, with -o, writes them as a result file that holds one placeholder warning per file.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;

public class NoWarningMarker {
    
    private final SvResAPI api = new SvResAPI();
    private final Set<File> svResFiles = CollectionUtils.createHashSet();
    private final Set<File> srcFolders = CollectionUtils.createHashSet();
    
    /**
     * Stays null unless -o gives a path. In that case doAll prints the file list instead of
     * writing a result file.
     */
    private File outFile = null;
    
    
    public static void main(String[] args) {
        try {
            NoWarningMarker tool = new NoWarningMarker();
            tool.parseArgs(args);
            tool.doAll();
        } catch (Throwable e) {
            System.err.println("Error occured: ");
            e.printStackTrace(System.err);
        }
    }

    /**
     * "-o" makes the next argument the output file, and a later -o replaces an earlier one. Other
     * existing paths ending in ".svres" are read as result files, and all remaining ones as source
     * folders. A path that does not exist raises FileNotFoundException, but the output path is not
     * checked.
     */
    private void parseArgs(String[] args) throws FileNotFoundException {
        boolean outFileMode = false;
        
        for (String arg : args) {
            if (arg.equals("-o")) {
                outFileMode = true;
            } else {
                File file = new File(arg);
                if (outFileMode) {
                    outFile = file;
                    outFileMode = false;
                } else {
                    boolean svresFile = arg.endsWith(".svres");
                    if (file.exists()) {
                        if (svresFile) {
                            svResFiles.add(file);
                        } else {
                            srcFolders.add(file);
                        }
                    } else {
                        throw new FileNotFoundException();
                    }
                }
            }
        }
    }
    
    public void doAll() throws IOException, ClassNotFoundException {
        Set<Path> files = collectFiles(srcFolders);
        // Taken before the subtraction, so the first message reports every source file found.
        int origSize = files.size();
        Set<Path> emittedForFiles = collectUsedFiles();

        // Paths are matched by Path equality. The walked paths are absolute, while warning paths
        // are used exactly as written in the results, so a file counts as covered only when the
        // two paths are the same.
        files.removeAll(emittedForFiles);
        if (outFile != null) {
            createSvRes(files);
        }
        System.out.println("Found " + origSize + " source files.");
        System.out.println("For " + files.size() + " files no any warning is generated.");
        if (outFile == null) {
            printFiles(files);
        }
    }
    
    private void printFiles(Set<Path> files) {
        files.stream().forEach(System.out::println);    
    }
    
    private static boolean isSourceFile(Path path) {
        String fileName = path.getFileName().toString();
        // The suffix match is case-sensitive, so "A.JAVA" or "x.cc" is not counted as a source
        // file.
        if (fileName.endsWith(".java") || fileName.endsWith(".c") || fileName.endsWith(".cpp")) {
            return true;
        } else {
            return false;
        }
    }
    private static Set<Path> collectFiles(Set<File> folders)
            throws IOException {
        Set<Path> files = CollectionUtils.createHashSet();
        for (final File folder : folders) {
            // Files.walk recurses into subfolders and yields a regular file itself if one is
            // given. Try-with-resources closes the directory stream.
            try (Stream<Path> paths = Files.walk(Path.of(folder.getAbsolutePath()))) {
                paths.filter(NoWarningMarker::isSourceFile)
                        .forEach(path -> files.add(path));
            }
        }
        return files;
    }

    private Set<Path> collectUsedFiles() throws ClassNotFoundException, IOException {
        Set<Path> files = CollectionUtils.createHashSet();
        for (File file : svResFiles) {
            SvResReader reader = api.getReaderForFile(file);
            // Loads the file before its projects are iterated below.
            reader.load();
            fillUsedFiles(reader, files);
        }
        return files;
    }
    
    private static void fillUsedFiles(SvResReader reader, Set<Path> files) 
    throws ClassNotFoundException, IOException {
        Iterator<ProjectResult> prIt = reader.projectIterator();
        while(prIt.hasNext()) {
            ProjectResult pr = prIt.next();
            Iterator<Warning> warnIt = pr.warningIterator();
            while(warnIt.hasNext()) {
                Warning warn = warnIt.next();
                files.add(Path.of(warn.getFile()));
            }
        }
    }
    
    private void createSvRes(Set<Path> files) throws IOException {
        SvResBuilder builder = api.createSvResBuilder();
        SvResBuilder.ProjectBuilder prBuilder = builder.addProject("no-warnings", new File(""));
        for (Path file : files) {
            SvResBuilder.WarningBuilder warnBuilder = prBuilder.addWarning("NO_WARNING_FILE",
                    1, file.toString(), "No warning is emitted for file.");
            warnBuilder.addTrace("file").addLoc(file.toString(), 1, 0, false, "No warning is emitted for file.").build();
            warnBuilder.build();
        }
        prBuilder.build();
        // Saved in the current result format version.
        SvResResults svRes = builder.build(SvResVersion.curVersion());
        api.saveFile(outFile, svRes);
        System.out.println("Results are written to out file '" + outFile + "'.");
    }
    
}

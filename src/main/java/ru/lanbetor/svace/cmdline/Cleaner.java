/*
 * Trims an analysis data storage directory to a size limit by deleting the oldest per-procedure
 * data. Each file under proc-results is paired with the file of the same name under
 * svace-annotations, and the pairs are sorted newest first. Sizes are summed from the newest until
 * the total passes the limit, and the entry that crosses it is deleted together with all older
 * ones. A negative limit, the default when -m is absent, deletes every entry.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.ProgressUtils;

public class Cleaner {

    private static final String TOOL_NAME = "clean";

    private static final String annotPrefix = "svace-annotations";
    private static final String procResults = "proc-results";

    /**
     * Converts the megabyte limit into bytes.
     */
    private static final long MEGABYTE = 1024L * 1024L;


    /**
     * One procedure's stored data: a result file and an optional annotation file sharing a file
     * name, which serves as the hash.
     */
    private static class ProcAnalysisData {

        private final String hash;
        private final File annotation;
        private final File result;
        private final long lastModified;

        /**
         * The result file's timestamp is read on every path, so result must not be null;
         * lastModified is the later of the two files' times.
         */
        public ProcAnalysisData(File annotation, File result) {
            this.hash = annotation != null ? annotation.getName() : result.getName();
            this.annotation = annotation;
            this.result = result;

            if (this.annotation != null && this.annotation.lastModified() >= this.result.lastModified()) {
                this.lastModified = this.annotation.lastModified();
            } else {
                this.lastModified = this.result.lastModified();
            }
        }

        public long lastModified() {
            return this.lastModified;
        }

        /**
         * A failure is rethrown carrying only the hash, which the caller prints as the entry whose
         * size could not be read.
         */
        public long size() throws IOException {
            try {
                return sizeImpl(this.annotation) + sizeImpl(this.result);
            } catch (IOException e) {
                throw new IOException(this.hash);
            }
        }

        /**
         * walkFileTree on a regular file visits just that file, so this returns a file's length as
         * well as a directory's total; the AtomicLong is a mutable counter the anonymous visitor
         * can update.
         */
        private static long sizeImpl(File dir) throws IOException {
            if (dir == null) {
                return 0L;
            }
            final AtomicLong size = new AtomicLong(0);
            Path folder = Paths.get(dir.getAbsolutePath());
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    size.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }
            });

            return size.get();
        }

        public void delete() {
            if (this.annotation != null) {
                FileUtils.deleteFile(this.annotation);
            }
            if (this.result != null) {
                FileUtils.deleteFile(this.result);
            }
        }

        public String getHash() {
            return this.hash;
        }
    }

    private static class CleanerParsedParams {
        public String storagePath;
        public Double memLimitMB;
        private boolean shouldExit;

        public CleanerParsedParams() {
            this.shouldExit = false;
            this.storagePath = null;
            this.memLimitMB = null;
        }

        public void setExit(boolean status) {
            this.shouldExit = status;
        }

        public boolean shouldExit() {
            return this.shouldExit;
        }

        /**
         * Double.valueOf(null) throws NullPointerException, which is how a trailing -m with no
         * value is detected; both failures set shouldExit.
         */
        public void initLimit(String string) {
            try {
                this.memLimitMB = Double.valueOf(string);
            } catch (NumberFormatException e) {
                SvLog.console.println("Unrecognizable memory limit value is passed. Please, correct a mistake.");
                this.shouldExit = true;
            } catch (NullPointerException e) {
                SvLog.console.println("Problem detected: it seems that '-m' key is specified, but no value is passed.");
                this.shouldExit = true;
            }
        }
    }

    public static void main(String[] args) {
        new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args) throws Exception {
                Cleaner.entryPoint(args);
            }
        }.mainTemplate(args, TOOL_NAME);
    }

    private static CleanerParsedParams parseParams(String[] args) {
        CleanerParsedParams params = new CleanerParsedParams();
        // Two options with values need at most four arguments; more are rejected before any
        // parsing.
        if (args.length > 4) {
            SvLog.console.println("Wrong arguments number.");
            showHelp();
            params.setExit(true);
            return params;
        }


        for (int idx = 0; idx < args.length; idx++) {
            // Help is printed but parsing continues, so a missing -d still ends the run
            // afterwards.
            if (args[idx].equals("help") || args[idx].equals("-h")) {
                showHelp();
            } else if (args[idx].equals("--dir") || args[idx].equals("-d")) {
                // A flag in last position gets a null value instead of reading past the array.
                String value = (idx < args.length - 1) ? args[++idx] : null;
                params.storagePath = value;
            } else if (args[idx].equals("--memory-limit") || args[idx].equals("-m")) {
                String value = (idx < args.length - 1) ? args[++idx] : null;
                params.initLimit(value);
            } else {
                SvLog.console.println("Unknown option '" + args[idx] + "' is passed. Read help "
                        + "to know what options is available now. Terminating.");
                params.setExit(true);
                return params;
            }
        }

        if (params.storagePath == null) {
            SvLog.console.println("Analysis data storage path is not specified. Terminating");
            params.setExit(true);
        }
        // An absent limit becomes -1.0, which entryPoint turns into a negative byte count meaning
        // delete everything.
        if (params.memLimitMB == null) {
            params.memLimitMB = -1.0;
        }

        return params;
    }

    private static List<File> getFilesRecursively(File dir) throws IOException {
        return FileUtils.enumerateFilesRec(dir,
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Only regular files are accepted as entries.
                        File toAccept = new File(dir, name);
                        if (toAccept.isFile()) {
                            return true;
                        }
                        return false;
                    }
                });
    }

    private static void entryPoint(String[] args) throws IOException {
        CleanerParsedParams params = parseParams(args);
        if (params.shouldExit()) {
            return;
        }

        File analysisStorageDir = new File(params.storagePath);
        if (!analysisStorageDir.isDirectory()) {
            SvLog.console.println(analysisStorageDir + " is not a directory");
            return;
        }
        // Example: 1.5 MB gives 1572864 bytes, while the default -1.0 gives -1048576 and skips the
        // size loop.
        long memLimit = (long) (params.memLimitMB * MEGABYTE);

        File annotDir = new File(analysisStorageDir, annotPrefix);

        // let's enumerate all annotations
        List<File> annotList = getFilesRecursively(annotDir);

        // Annotations are indexed by file name, so of two with the same name in different
        // subdirectories the later one enumerated wins. Annotations with no matching result file
        // never enter the list and are not deleted.
        Map<String, File> procHashToFile = CollectionUtils.createHashMap();
        for (File annot : annotList) {
            procHashToFile.put(annot.getName(), annot);
        }

        File procResDir = new File(analysisStorageDir, procResults);

        List<File> procResList = getFilesRecursively(procResDir);

        // let's create a list of procedures and sort it by modifications timestamp
        List<ProcAnalysisData> sorted = CollectionUtils.createArrayList();
        for (File procResFile : procResList) {
            String procHash = procResFile.getName();
            File annotFile = procHashToFile.get(procHash);
            ProcAnalysisData pad = new ProcAnalysisData(annotFile, procResFile);
            sorted.add(pad);
        }


        if (sorted.size() == 0) {
            SvLog.console.println("Nothing to be deleted");
            return;
        }


        // Descending timestamps put the newest entries first; Collections.sort is stable, so equal
        // timestamps keep enumeration order.
        Collections.sort(sorted, new Comparator<ProcAnalysisData>() {
            @Override
            public int compare(ProcAnalysisData first, ProcAnalysisData second) {
                if (first.lastModified() > second.lastModified()) {
                    return -1;
                } else if (first.lastModified() < second.lastModified()) {
                    return 1;
                }

                return 0;
            }
        });

        // if we are here, sorted list contains something
        int i = 0;
        // Adds sizes from the newest entry until the total exceeds the limit; i ends one past the
        // last entry counted. If a size cannot be read, counting stops with the total so far.
        if (memLimit >= 0) {
            // invariant: memCounter equals the sum of sizes of the first i entries
            long memCounter = 0;
            try {
                // Each counted entry's hash is printed as it is summed. i is incremented before
                // size() runs, so a failing entry still advances i without adding to memCounter.
                // Example with a 10 MB limit and three 4 MB entries: totals 4, 8, then 12, and the
                // loop stops with i = 3.
                while (i < sorted.size() && memCounter <= memLimit) {
                    SvLog.console.println(sorted.get(i).getHash());
                    memCounter = memCounter + sorted.get(i++).size();
                }
            } catch (IOException e) {
                SvLog.console.println("Problem occure while finding size of " + e.getMessage());
            }

            // If the whole total fits, or counting stopped early while still within the limit,
            // nothing is deleted.
            if (memCounter <= memLimit) {
                SvLog.console.println("Memory use is under limit.");
                return;
            }
        }

        // we have to remove sorted from the position i - 1 to the end of the list
        int i1;
		// Starting at i - 1 also deletes the entry that pushed the total over the limit; in the
		// example above i1 is 2, leaving 8 MB. With a non-empty list and a limit of zero or more
		// the loop runs at least once, so i is 0 only for a negative limit and then every entry is
		// deleted.
		if (i != 0) {
            i1 = i - 1;
        } else {
            i1 = i;
        }
		int j = i1;
        // The full delete list goes to the minor log before anything is removed.
        SvLog.minor.println("Hashes of procedures data to delete");
        while (j < sorted.size()) {
            SvLog.minor.println(sorted.get(j++).getHash());
        }

        int count = 0;
        int numToDel = sorted.size() - i1;
        SvLog.console.println("Deleting...");

        // Progress is reported before each deletion, and the final call after the loop shows
        // numToDel of numToDel.
        for (; i1 < sorted.size(); ++i1) {
            ProgressUtils.showCurProgress(count++, numToDel);
            ProcAnalysisData data = sorted.get(i1);
            data.delete();
        }

        ProgressUtils.showCurProgress(numToDel, numToDel);
        SvLog.console.println();
    }

    private static void showHelp() {
        PrintStream out = SvLog.console;
        out.println("svace cleaner --dir|-d DIR [ --memory-limit|-m LIMIT ]");
        out.println();
        out.println("Clean svace analysis data storage.");
        out.println();
        out.println("Options:");
        out.println("  --dir, -d DIR\t\t\t: Analysis data storage directory to clean.");
        out.println("  --memory-limit, -m LIMIT\t: Acceptable storage size.");
        out.println("               \t\t\t  The tool will leave as much procedure analysis data,");
        out.println("               \t\t\t  as it possible to satisfy the limit deleting old one first.");
        out.println("               \t\t\t  If not set or value '-1' is passed, deletes all stored data.");
        out.println();
    }
}

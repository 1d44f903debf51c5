/*
 * Runs the svres report, diff, review-copy and file-maintenance tools of the cmdline package on
 * small svres files built in makeInput, and checks what they print or write. makeInput writes
 * three one-line C sources and two single-project svres files over them. The old file has five
 * warnings carrying review statuses and comments; the new file has four unreviewed warnings, three
 * of them also in old and one, DIVISION_BY_ZERO at a.c:44, only in new. Helpers capture standard
 * output, read a result back as a map keyed by file name and line, and reach a private
 * exceptionMain or entryPoint by reflection where main can't be called.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;

/**
 * The report, review and file tools of the cmdline package, each run through its main (or the
 * method main calls, where main always ends the process).
 */
public class SvresReportToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set fresh by makeInput before each test; some tests rewrite newFile in place.
     */
    private File src, oldFile, newFile;

    @Before
    public void makeInput() throws Exception {
        src = tmp.newFolder("src");
        // c.c gets no warning in either svres file, which the NoWarningMarker test depends on.
        for (String name : new String[] {"a.c", "b.c", "c.c"}) {
            Files.writeString(new File(src, name).toPath(), "int x;\n");
        }
        // a.c:10, a.c:20 and b.c:5 appear in both files with the same class and message; a.c:30
        // and b.c:50 are only in old, and a.c:44 is only in new.
        oldFile = svres("old.svres", new String[][] {
            {"DEREF_OF_NULL", "a.c", "10", "p is null", "Goal", "real bug"},
            {"DEREF_OF_NULL", "a.c", "20", "q is null", "Bug", "unreachable"},
            {"DEREF_OF_NULL", "a.c", "30", "r is null", "Unclear", "?"},
            {"MEMORY_LEAK", "b.c", "5", "leak of buf", "Scope", ""},
            {"MEMORY_LEAK", "b.c", "50", "leak of x", "", ""}});
        newFile = svres("new.svres", new String[][] {
            {"DEREF_OF_NULL", "a.c", "10", "p is null", "", ""},
            {"DEREF_OF_NULL", "a.c", "20", "q is null", "", ""},
            {"MEMORY_LEAK", "b.c", "5", "leak of buf", "", ""},
            {"DIVISION_BY_ZERO", "a.c", "44", "division by zero", "", ""}});
    }

    private File svres(String name, String[][] rows) throws Exception {
        return svres(name, new String[] {"proj"}, rows);
    }

    /** The rows of each project in turn; each row: class, file under src, line, message, status, comment. */
    private File svres(String name, String[] projects, String[][]... rowsOfProjects) throws Exception {
        SvResAPI api = new SvResAPI();
        SvResBuilder builder = api.createSvResBuilder();
        // rowsOfProjects[i] holds the rows of projects[i]; passing fewer row arrays than projects
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < projects.length; i++) {
            SvResBuilder.ProjectBuilder pr = builder.addProject(projects[i], src);
            for (String[] r : rowsOfProjects[i]) {
                String path = new File(src, r[1]).getPath();
                int line = Integer.parseInt(r[2]);
                // Every warning gets the function foo and one trace with a single location at
                // column 1 of its own line.
                pr.addWarning(r[0], line, path, r[3]).setFunc("foo").setStatus(r[4]).setComment(r[5])
                        .addTrace("trace").addLoc(path, line, 1, false, "here").build().build();
            }
            pr.build();
        }
        File file = new File(tmp.getRoot(), name);
        // Saved in the current svres version.
        api.saveFile(file, builder.build(SvResVersion.curVersion()));
        return file;
    }

    /** Warnings of a single-project svres by "file:line", file given by its name. */
    private static Map<String, Warning> warnings(File file) throws Exception {
        // The keys are 'name:line' in a TreeMap, so keySet prints them sorted, as in [a.c:30,
        // b.c:50]. Two warnings with the same file name and line keep only the one read last.
        Map<String, Warning> res = new TreeMap<>();
        Iterator<Warning> it = SvResHelpers.readSingleSvRes(file).warningIterator();
        while (it.hasNext()) {
            Warning warn = it.next();
            res.put(new File(warn.getFile()).getName() + ":" + warn.getLine(), warn);
        }
        return res;
    }

    private interface Run {
        void run() throws Exception;
    }

    private static String stdout(Run run) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The run's output is buffered and System.out is restored even when the run throws; both
        // the writing and the decoding use the platform default charset.
        System.setOut(new PrintStream(buf, true));
        try {
            run.run();
        } finally {
            System.setOut(saved);
        }
        return buf.toString();
    }

    /** For tools whose main always calls System.exit. */
    private static Object callPrivate(Class<?> cls, Object target, String method, String... args)
            throws Exception {
        // getDeclaredMethod finds the method only on cls itself, and setAccessible allows calling
        // a private one. The cast to Object passes args as the single String[] parameter instead
        // of spreading it as varargs. target is null for a static method, and an exception thrown
        // inside arrives wrapped in InvocationTargetException.
        Method m = cls.getDeclaredMethod(method, String[].class);
        m.setAccessible(true);
        return m.invoke(target, (Object) args);
    }

    private String p(File file) {
        return file.getPath();
    }

    @Test
    public void svresStatCountsPerCheckerAndFile() throws Exception {
        String out = stdout(() -> SvresStat.main(new String[] {p(oldFile)}));
        // 5 is the number of warnings in old; the next line expects 3 DEREF_OF_NULL warnings, all
        // in a.c.
        assertTrue(out, out.contains("TOTAL|5|100|*"));
        assertTrue(out, out.contains("DEREF_OF_NULL|3|100|" + new File(src, "a.c").getPath()));
    }

    @Test
    public void diffSvresWritesWarningsOnlyInFirstFile() throws Exception {
        File out = new File(tmp.getRoot(), "diff.svres");
        // The output keeps the warnings of the first file that have no match in the second: a.c:30
        // and b.c:50.
        DiffSvres.main(new String[] {p(oldFile), p(newFile), "-o", p(out)});
        assertEquals("[a.c:30, b.c:50]", warnings(out).keySet().toString());
    }

    @Test
    public void mergeOfOneProjectKeepsSharedWarningsOnceInOrder() throws Exception {
        StringBuilder merged = new StringBuilder();
        // The merged order is old's five warnings, then only a.c:44 from new; the three shared
        // warnings aren't repeated.
        SvResHelpers.readSingleSvRes(SvResHelpers.mergeSameProjSvres(oldFile, newFile)).warningIterator()
                .forEachRemaining(warn -> merged.append(new File(warn.getFile()).getName() + ":" + warn.getLine() + " "));
        assertEquals("a.c:10 a.c:20 a.c:30 b.c:5 b.c:50 a.c:44 ", merged.toString());
    }

    @Test
    public void diffSvresIgnoreKeepsWarningsWithEmptyStatus() throws Exception {
        // With -i and no -o the diff is printed as rows. The unreviewed b.c:50 is kept, while
        // a.c:30, reviewed as Unclear, is left out.
        String out = stdout(() -> DiffSvres.main(new String[] {p(oldFile), p(newFile), "-i"}));
        assertTrue(out, out.contains("b.c|50||"));
        assertFalse(out, out.contains("|30|"));
    }

    @Test
    public void reviewRebaseCopiesReviewsAndUnreviewedBaseKeepsThem() throws Exception {
        File out = new File(tmp.getRoot(), "rebased.svres");
        // Reviews of matched warnings in old are copied onto new: a.c:10 gets Goal and its
        // comment, b.c:5 gets Scope, and a.c:44, which is only in new, stays unreviewed.
        ReviewRebase.main(new String[] {p(oldFile), p(newFile), "-o", p(out)});
        Map<String, Warning> res = warnings(out);
        assertEquals("Goal", res.get("a.c:10").getStatus());
        assertEquals("real bug", res.get("a.c:10").getComment());
        assertEquals("Scope", res.get("b.c:5").getStatus());
        assertEquals("", res.get("a.c:44").getStatus());

        // the new file's warnings carry status "": nothing of them is a review to copy
        File out2 = new File(tmp.getRoot(), "rebased2.svres");
        // With the arguments reversed, out serves as the base, and a.c:10 keeps Goal in out2
        // because the unreviewed input has nothing to overwrite it with.
        String log = stdout(() -> ReviewRebase.main(new String[] {p(newFile), p(out), "-o", p(out2)}));
        assertTrue(log, log.contains("Rebased review number: 0"));
        assertEquals("Goal", warnings(out2).get("a.c:10").getStatus());
    }

    @Test
    public void copySvresStatusCopiesStatusesOfMatchedWarnings() throws Exception {
        // Rewrites newFile in place, giving its warnings the statuses and comments of their
        // matches in oldFile.
        CopySvresStatus.main(new String[] {p(oldFile), p(newFile)});
        Map<String, Warning> res = warnings(newFile);
        assertEquals("Goal", res.get("a.c:10").getStatus());
        assertEquals("real bug", res.get("a.c:10").getComment());
        assertEquals("Bug", res.get("a.c:20").getStatus());
        // The unmatched warning ends with status Default rather than the empty status it was built
        // with.
        assertEquals("Default", res.get("a.c:44").getStatus());

        // a project and a later one named as its version: each gets the statuses of its own
        String[] projects = {"proj", "proj-1.2"};
        String[] unmarked = {"DEREF_OF_NULL", "a.c", "10", "p is null", "", ""};
        String[] goal = {"DEREF_OF_NULL", "a.c", "10", "p is null", "Goal", ""};
        String[] bug = {"DEREF_OF_NULL", "a.c", "10", "p is null", "Bug", ""};
        // Both projects hold the same warning, so only the project names tell them apart: proj
        // takes Goal from proj, and proj-1.2 takes Bug from proj-1.2.
        File two = svres("two.svres", projects, new String[][] {unmarked}, new String[][] {unmarked});
        File twoOld = svres("two-old.svres", projects, new String[][] {goal}, new String[][] {bug});
        CopySvresStatus.main(new String[] {p(twoOld), p(two)});
        // The assertions rely on projectIterator giving the projects in the order they were built,
        // proj first.
        Iterator<ProjectResult> it = new SvResAPI().readFile(two).projectIterator();
        assertEquals("Goal", it.next().warningIterator().next().getStatus());
        assertEquals("Bug", it.next().warningIterator().next().getStatus());
    }

    @Test
    public void qualityReportOfOneFileAndOfNewAgainstOld() throws Exception {
        // This exceptionMain is called on a QualityReport instance, passed as the reflection
        // target.
        String one = stdout(() -> callPrivate(QualityReport.class, new QualityReport(), "exceptionMain",
                p(oldFile)));
        assertTrue(one, one.contains("SUM|5|1|1|1|1|50.0"));
        String extended = stdout(() -> callPrivate(QualityReport.class, new QualityReport(), "exceptionMain",
                "-e", p(oldFile)));
        assertTrue(extended, extended.contains("Checker|Severity|Reliability|Total|"));
        // With two files, the report compares the first (new) with the second (old); the
        // MEMORY_LEAK row is expected to end with Same.
        String diff = stdout(() -> callPrivate(QualityReport.class, new QualityReport(), "exceptionMain",
                p(newFile), p(oldFile)));
        assertTrue(diff, diff.contains("MEMORY_LEAK|2|1|0|0|0|1|0|0|0|0.0%|Same"));
    }

    @Test
    public void compareDetailsCountsOnlyListedCheckers() throws Exception {
        File list = tmp.newFile("list.txt");
        // Only MEMORY_LEAK is listed. Old has it at b.c:5 and b.c:50 and new at b.c:5, giving 2
        // unique lines overall, 1 only in old and 1 that is the same in both.
        Files.writeString(list.toPath(), "MEMORY_LEAK=true\n");
        String out = stdout(() -> callPrivate(CompareDetails.class, new CompareDetails(), "exceptionMain",
                "-l", p(list), p(oldFile), p(newFile)));
        assertTrue(out, out.contains("Number of unique lines for both projects: 2"));
        assertTrue(out, out.contains("Number of unique lines only in 1st project: 1"));
        assertTrue(out, out.contains("Number of same warnings: 1"));
    }

    @Test
    public void wontFixProgressIntersectsBaseByFileName() throws Exception {
        File base = tmp.newFile("base.csv");
        // One MEMORY_LEAK row for b.c marked Won't fix and one DEREF_OF_NULL row for a.c marked
        // Confirmed.
        Files.writeString(base.toPath(), "W1;MEMORY_LEAK;;2;;b.c;;;Won't fix;;x\n"
                + "W2;DEREF_OF_NULL;;1;;a.c;;;Confirmed;;x\n");
        String out = stdout(() -> WontFixProgress.main(new String[] {p(base), p(oldFile), p(newFile)}));
        assertTrue(out, out.contains("MEMORY_LEAK|won't fix|2|2|1"));
        assertTrue(out, out.contains("DEREF_OF_NULL|true|1|1|1"));
    }

    @Test
    public void srcDirOfSvresIsPrinted() throws Exception {
        String out = stdout(() -> SvaceGetSrcDirFromSvres.main(new String[] {p(oldFile)}));
        // The printed path is the source directory that the svres file was built with.
        assertEquals(src.getPath(), out.trim());
    }

    @Test
    public void noWarningMarkerWritesFilesWithoutWarningsWithTraces() throws Exception {
        File out = new File(tmp.getRoot(), "nowarn.svres");
        NoWarningMarker.main(new String[] {p(src), p(oldFile), "-o", p(out)});
        Map<String, Warning> res = warnings(out);
        assertEquals("[c.c:1]", res.keySet().toString());
        assertEquals(1, res.get("c.c:1").getTraces().size());
    }

    @Test
    public void selectNFilesRmKeepsNTestFilesPerFolder() throws Exception {
        File dir = tmp.newFolder("juliet");
        // CWE1_x_01b.c and other.c don't fit the numbered pattern and must stay; of the three
        // numbered files, two remain.
        for (String name : new String[] {"CWE1_x_01.c", "CWE1_x_02.c", "CWE1_x_03.c", "CWE1_x_01b.c", "other.c"}) {
            new File(dir, name).createNewFile();
        }
        SelectNFiles.main(new String[] {"rm", "-n", "2", p(dir)});
        String[] left = dir.list((d, name) -> name.matches("CWE1_x_0[0-9]\\.c"));
        assertEquals(2, left.length);
        assertTrue(new File(dir, "CWE1_x_01b.c").exists());
        assertTrue(new File(dir, "other.c").exists());
    }

    @Test
    public void serverCleanerRemovesSvresUnderSharedData() throws Exception {
        File data = tmp.newFolder("server", "shared", "data");
        File stored = new File(data, "x1");
        Files.copy(oldFile.toPath(), stored.toPath());
        File note = new File(data, "note.txt");
        Files.writeString(note.toPath(), "note\n");
        File outside = new File(tmp.getRoot(), "server/kept.svres");
        Files.copy(oldFile.toPath(), outside.toPath());
        SvaceServerCleaner.main(new String[] {p(new File(tmp.getRoot(), "server"))});
        assertFalse(stored.exists());
        assertTrue(note.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void cleanerKeepsNewestProcedureDataUnderLimit() throws Exception {
        File storage = tmp.newFolder("storage");
        // Five entries, h1 to h5, each a 1024-byte file in svace-annotations and another in
        // proc-results/t0 or t1 by the parity of i (h1, h3 and h5 go to t1). A larger i gives a
        // newer modification time.
        for (int i = 1; i <= 5; i++) {
            String hash = "h" + i;
            for (File f : new File[] {new File(storage, "svace-annotations/" + hash),
                    new File(storage, "proc-results/t" + (i % 2) + "/" + hash)}) {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), new byte[1024]);
                f.setLastModified(1_000_000_000_000L + i * 1000L);
            }
        }
        // 5 KB: the two newest entries (2 KB each) stay, the one passing the limit goes
        callPrivate(Cleaner.class, null, "entryPoint", "--dir", p(storage), "--memory-limit", "0.005");
        assertEquals("[h4, h5]", sorted(new File(storage, "svace-annotations").list()));
        // proc-results/t1 held h1, h3 and h5 and keeps only h5, so removal applies across both
        // trees.
        assertEquals("[h5]", sorted(new File(storage, "proc-results/t1").list()));
        // A limit of 0 leaves svace-annotations empty.
        callPrivate(Cleaner.class, null, "entryPoint", "--dir", p(storage), "--memory-limit", "0");
        assertEquals("[]", sorted(new File(storage, "svace-annotations").list()));
    }

    private static String sorted(String[] names) {
        // Sorted in place, because File.list returns names in no set order.
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}

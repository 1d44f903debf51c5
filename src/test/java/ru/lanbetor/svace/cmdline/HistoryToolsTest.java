/*
 * Drives the history command line through HistoryTools.main. Each test first calls
 * importTwoSnapshots to build a fresh project directory, then issues commands through history(),
 * which adds --svace-dir, captures stdout and stderr in shared buffers and asserts the return
 * code. id() and list() reduce what was printed to object ids or to one line per warning. The
 * JUnit rule removes the temporary folder after each test.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.log.ColorStream;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;

/**
 * Runs the history jobs through HistoryTools.main on a project directory with two imports: the
 * second source tree has five lines inserted at the top, so the warnings at 7 and 30 move to 12
 * and 35, the one at 16 disappears and one at 60 is new.
 */
public class HistoryToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These fields are filled by importTwoSnapshots and read by the test that called it; they
     * start empty for every test.
     */
    private File project;
    private String firstImport;
    private String secondImport;
    private String buildId;
    private String file;
    private final String[] resultIds = new String[2];
    /**
     * Both buffers are shared across calls and reset at the start of each history call. A test
     * must therefore read err right after a failing call, before issuing the next one.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @After
    public void restoreLogs() {
        // history points SvLog.console at the out buffer, so the logs are reset after each test to
        // stop later output landing in a stale buffer.
        SvLog.resetLogs();
    }

    /** Runs one history command on the project and returns what it printed. */
    private String history(int expectedRc, String... args) {
        out.reset();
        err.reset();
        // Console logging goes into the same buffer as stdout, so log lines become part of the
        // text that history returns.
        SvLog.console = new ColorStream(out);
        String[] all = new String[args.length + 2];
        all[0] = "--svace-dir";
        all[1] = project.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        // Autoflushing print streams make sure everything printed is in the buffers by the time
        // main returns.
        int rc = HistoryTools.main(all, new PrintStream(out, true), new PrintStream(err, true));
        // The captured stderr serves as the failure message, so a wrong return code shows why the
        // tool failed.
        assertEquals(err.toString(), expectedRc, rc);
        return out.toString();
    }

    private static String id(String printed) {
        // The (?s) flag lets the pattern span newlines, so everything up to and including the last
        // ']' is dropped. For example, "Object saved as: [BUILD]abc" with a trailing newline gives
        // abc.
        return printed.trim().replaceAll("(?s).*\\]", "");
    }

    private File svres(String name, File src, String... warnings) throws Exception {
        SvResAPI api = new SvResAPI();
        SvResBuilder builder = api.createSvResBuilder();
        SvResBuilder.ProjectBuilder pr = builder.addProject("test1", src);
        String file = new File(src, "file1.c").getPath();
        for (String w : warnings) {
            String[] classAndLine = w.split(":");
            int line = Integer.parseInt(classAndLine[1]);
            SvResBuilder.WarningBuilder warn = pr.addWarning(classAndLine[0], line, file, "message");
            warn.addTrace("role").addLoc(file, line, 3, false, "here").build();
            warn.setFunc("f").build();
        }
        pr.build();
        File out = new File(tmp.getRoot(), name);
        api.saveFile(out, builder.build(SvResVersion.curVersion()));
        return out;
    }

    private void importTwoSnapshots() throws Exception {
        project = tmp.newFolder("P");
        // A .svace-dir folder holding svace-dir.version set to 2 is what makes P a project
        // directory for the tools.
        new File(project, ".svace-dir").mkdir();
        Files.write(new File(project, ".svace-dir/svace-dir.version").toPath(), "2".getBytes());
        File src = tmp.newFolder("src");
        File src2 = tmp.newFolder("src2");
        file = new File(src, "file1.c").getPath();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 100; i++)
            text.append("int line").append(i).append(";\n");
        Files.write(new File(src, "file1.c").toPath(), text.toString().getBytes());
        // src2 holds the same 100 lines as src with five extra lines in front, so line N of src
        // becomes line N+5 of src2.
        Files.write(new File(src2, "file1.c").toPath(), ("int a;\nint b;\nint c;\nint d;\nint e;\n" + text).getBytes());

        buildId = id(history(0, "import-data", "--type", "source-build", "--path", src.getPath(), "--orig-path", src.getPath()));
        // Both builds are given src as --orig-path, so file1.c in the second build maps to the
        // same path as in the first and the warnings can be matched across the change.
        String build2 = id(history(0, "import-data", "--type", "source-build", "--path", src2.getPath(), "--orig-path", src.getPath()));
        resultIds[0] = id(history(0, "import-data", "--type", "svres", "--path",
                svres("1.svres", src, "DEREF_OF_NULL:7", "DEREF_OF_NULL:16", "MEMORY_LEAK:30").getPath()));
        resultIds[1] = id(history(0, "import-data", "--type", "svres", "--path",
                svres("2.svres", src, "DEREF_OF_NULL:12", "MEMORY_LEAK:35", "DEREF_OF_NULL:60").getPath()));
        // import-data only stores objects and prints their ids. import pairs a build with a
        // results object into a named snapshot, and its printed summary is kept for the
        // assertions.
        firstImport = history(0, "import", "--build", buildId, "--results", resultIds[0], "--name", "first");
        secondImport = history(0, "import", "--build", build2, "--results", resultIds[1], "--name", "second");
    }

    private String list(String... filters) {
        List<String> args = new ArrayList<String>();
        args.add("list");
        for (String f : filters)
            args.add(f);
        args.add("--format");
        // With this format, a warning prints as path:line, its status, its comment, and then a tab
        // before each attribute as key and value. For example, after the update test, the warning
        // at 35 prints as file:35 False Positive checked, a tab, then owner a=b.
        args.add("%l %s %u%A");
        return history(0, args.toArray(new String[0]));
    }

    @Test
    public void importMatchesWarningsMovedByASourceChange() throws Exception {
        importTwoSnapshots();
        assertTrue(firstImport, firstImport.contains("3 total warnings: 3 new, 0 old"));
        // In the second import, the warnings at 12 and 35 match those at 7 and 30, moved by five
        // lines; 60 is new, and 16 is reported as gone.
        assertTrue(secondImport, secondImport.contains("3 total warnings: 1 new, 2 old"));
        assertTrue(secondImport, secondImport.contains("1 warnings disappeared"));
        assertTrue(secondImport, secondImport.contains("2 have moved, 0 remain"));

        // An empty build can be stored on its own. A missing svres path makes import-data return 1
        // and report "not found" on stderr.
        assertTrue(history(0, "import-data", "--type", "empty-build").contains("Object saved as: [BUILD]"));
        history(1, "import-data", "--type", "svres", "--path", new File(tmp.getRoot(), "none.svres").getPath());
        assertTrue(err.toString(), err.toString().contains("not found"));
    }

    @Test
    public void listFiltersBySnapshotClassAndStatus() throws Exception {
        importTwoSnapshots();
        // Unfiltered, three warnings are listed. Turning off the previous snapshot leaves only the
        // one at 60, which the first import lacked, and turning off the current snapshot leaves
        // only the one at 16, which disappeared.
        assertEquals(3, list().split("\n").length);
        assertEquals(file + ":60 Undecided \n", list("--previous-snapshot", "false"));
        assertEquals(file + ":16 Undecided \n", list("--current-snapshot", "false"));
        assertEquals(file + ":35 Undecided \n", list("--class", "MEMORY_LEAK"));
        // Repeated --class options are combined. With the previous snapshot required, the two
        // warnings matched from the first import remain.
        assertEquals(2, list("--previous-snapshot", "true", "--class", "DEREF_OF_NULL", "--class", "MEMORY_LEAK").split("\n").length);
        // Listing the statuses Default and Goal still shows the Undecided MEMORY_LEAK warning,
        // while --status goal alone lists nothing for these fresh warnings.
        assertEquals(file + ":35 Undecided \n", list("--class", "MEMORY_LEAK", "--status", "Default", "--status", "Goal"));
        assertEquals("", list("--status", "goal"));

        // Boolean options accept only true or false; any other value makes list return 1.
        history(1, "list", "--previous-snapshot", "yes");
        assertTrue(err.toString(), err.toString().contains("must be either 'true' or 'false'"));
    }

    @Test
    public void updateSetsStatusCommentAndAttributes() throws Exception {
        importTwoSnapshots();
        // %h prints the warning's identifier, which --warning takes back.
        String warn = history(0, "list", "--class", "MEMORY_LEAK", "--format", "%h").trim();
        // The attribute is split at its first '=', giving key owner and value a=b. Status BUG is
        // shown as False Positive, and --status bug matches it when listing.
        history(0, "update", "--user", "dev", "--warning", warn, "--status", "BUG", "--comment", "checked",
                "--attribute", "owner=a=b");
        assertEquals(file + ":35 False Positive checked\towner a=b\n", list("--status", "bug"));

        // An attribute with no '=' fails with return code 1 and a usage hint.
        history(1, "update", "--warning", warn, "--attribute", "owner");
        assertTrue(err.toString(), err.toString().contains("Correct way: <key=value>"));
    }

    @Test
    public void exportWritesTheBranchAsSvres() throws Exception {
        importTwoSnapshots();
        // The default export holds the three current warnings. --mode full adds the one at 16 that
        // disappeared, giving four.
        assertEquals(3, exportedWarnings());
        assertEquals(4, exportedWarnings("--mode", "full"));
    }

    /**
     * export writes the svres to stdout, so the captured bytes are saved to a file and read back
     * with the svres reader.
     */
    private int exportedWarnings(String... mode) throws Exception {
        String[] args = new String[mode.length + 1];
        args[0] = "export";
        System.arraycopy(mode, 0, args, 1, mode.length);
        File exported = new File(tmp.getRoot(), "export.svres");
        history(0, args);
        Files.write(exported.toPath(), out.toByteArray());
        SvResReader reader = new SvResAPI().getReaderForFile(exported);
        reader.load();
        int count = 0;
        // The loop advances the iterator in its update step and counts each warning.
        for (Iterator<Warning> it = reader.projectIterator().next().warningIterator(); it.hasNext(); it.next())
            count++;
        return count;
    }

    @Test
    public void branchCloneSyncAndDelete() throws Exception {
        importTwoSnapshots();
        history(0, "branch", "clone", "--source", "master", "--target", "rel");
        String warn = history(0, "list", "--branch", "rel", "--class", "MEMORY_LEAK", "--format", "%h").trim();
        // The comment is made on rel only, so master still shows the warning with no comment until
        // the branches are synced.
        history(0, "update", "--branch", "rel", "--warning", warn, "--comment", "on rel");
        assertEquals(file + ":35 Undecided \n", list("--class", "MEMORY_LEAK"));

        history(0, "branch", "sync", "master", "rel");
        // After sync, master carries the comment made on rel.
        assertEquals(file + ":35 Undecided on rel\n", list("--class", "MEMORY_LEAK"));

        // Deleting master without the force parameter is refused with return code 1, while rel is
        // deleted without it and then drops out of the branch list.
        history(1, "branch", "delete", "--branch", "master");
        assertTrue(err.toString(), err.toString().contains("'force' parameter"));
        history(0, "branch", "delete", "--branch", "rel");
        assertFalse(history(0, "branch", "list").contains("rel"));
    }

    @Test
    public void mergeSvresStoresOneResultsObject() throws Exception {
        importTwoSnapshots();
        String printed = history(0, "merge-svres", resultIds[0], resultIds[1]);
        // One Processed line is printed per input, in order, and the merged id follows the last ":
        // " of the output.
        assertTrue(printed, printed.contains("Processed: " + resultIds[0] + "\nProcessed: " + resultIds[1] + "\n"));
        String merged = printed.substring(printed.lastIndexOf(": ") + 2).trim();
        // The merged id is a new 40-character hash, different from both inputs.
        assertEquals(40, merged.length());
        assertFalse(merged.equals(resultIds[0]) || merged.equals(resultIds[1]));
    }

    @Test
    public void splitBuildOfASourceOnlyBuildExtractsNothing() throws Exception {
        importTwoSnapshots();
        // A build made only from source trees has nothing to split, so split-build succeeds and
        // prints nothing.
        assertEquals("", history(0, "split-build", buildId));
        history(1, "split-build", "0000000000000000000000000000000000000000");
        assertTrue(err.toString(), err.toString().contains("not found"));
    }

    @Test
    public void optimizeDbKeepsMarkupAndDropsUnmarkedInactiveWarnings() throws Exception {
        importTwoSnapshots();
        String warn = history(0, "list", "--class", "MEMORY_LEAK", "--format", "%h").trim();
        // Setting the status to goal makes the warning list as Confirmed, with its comment.
        history(0, "update", "--warning", warn, "--status", "goal", "--comment", "kept");
        history(0, "optimize-db");
        assertEquals(file + ":35 Confirmed kept\n", list("--class", "MEMORY_LEAK"));
        // optimize-db keeps the marked warning and the current three. The listing without the
        // current snapshot then comes back empty, so the unmarked warning at 16 is gone.
        assertEquals(3, list().split("\n").length);
        assertEquals("", list("--current-snapshot", "false"));
    }

    @Test
    public void helpShowsTheBranchDeleteForm() throws Exception {
        // --help prints usage without reading a project, so the temporary root only fills the
        // --svace-dir argument.
        project = tmp.getRoot();
        String help = history(0, "--help");
        assertTrue(help, help.contains("delete --branch <branch name> [force] |"));
    }
}

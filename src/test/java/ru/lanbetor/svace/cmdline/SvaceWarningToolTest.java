/*
 * Drives SvaceWarningTool through its argument parser and entry point, and checks what it prints
 * and what it writes to warning and config settings files. Every test goes through run, which
 * captures standard output. Afterwards run resets the shared suppression settings and the log
 * files provider, so no test sees state left by another. setUp builds a project directory for the
 * --svace-dir tests, while other tests name a settings file with -f or use --global. Rejected
 * arguments surface as ProgArgException thrown out of run and are matched by a fragment of the
 * message.
 */
package ru.lanbetor.svace.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.util.CommonStaticScope;

public class SvaceWarningToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Recreated under the temporary folder for each test. It counts as a project directory only
     * because setUp gives it .svace-dir/svace-dir.version; the last rejection test shows that a
     * folder without this layout is refused.
     */
    private File projectDir;

    @Before
    public void setUp() throws Exception {
        // The warning types live in one static object; each run of the tool starts from a fresh one.
        CommonStaticScope.setSuppressionSettings(new SuppressionSettings());
        projectDir = tmp.newFolder("P");
        // The .svace-dir folder with its version file is the layout that --svace-dir accepts, and
        // the project's settings files are written inside it.
        File svaceDir = new File(projectDir, ".svace-dir");
        svaceDir.mkdir();
        Files.writeString(new File(svaceDir, "svace-dir.version").toPath(), "2\n");
    }

    /** Runs the tool as main does, without the exit, and returns what it printed. */
    private String run(String... args) throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a rejected run that
        // throws ProgArgException still leaves the console and the shared state as they were.
        PrintStream oldOut = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            // Either step may throw ProgArgException, which reaches the caller only after the
            // finally block has restored everything.
            SvaceWarningTool.entryPoint(SvaceWarningTool.readArgs(args));
        } finally {
            System.setOut(oldOut);
            CommonStaticScope.setSuppressionSettings(new SuppressionSettings());
            // A project directory run leaves its logs directory as the log target.
            CommonSvLogUtils.setFilesProvider(null, false);
        }
        // Decoded with the same UTF-8 charset that the PrintStream wrote with.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so reading never fails on bytes that are invalid
        // in another charset; every key the tests look for is plain ASCII.
        return Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Passes only when the run throws ProgArgException with a message containing the fragment. A
     * run that completes fails the test and reports the argument line; any other exception
     * propagates as a test error.
     */
    private void assertRejected(String message, String... args) throws Exception {
        try {
            run(args);
            fail("accepted " + String.join(" ", args));
        } catch (ProgArgException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void warningQueryShowsValueFromFileAndCwe() throws Exception {
        File f = file("w.txt", "DEREF_OF_NULL=false\n");
        String out = run("-i", "-f", f.getPath(), "--", "DEREF_OF_NULL");
        // The leading newline requires the key to start a line of output, so a match in the middle
        // of another line wouldn't count.
        assertTrue(out, out.contains("\nDEREF_OF_NULL = false"));
        assertTrue(out, out.contains("# CWEs: CWE-476"));
    }

    @Test
    public void warningSetUnsetAndUnsetAllInProjectDirectory() throws Exception {
        // With --svace-dir and neither a mode nor a preset, the target is
        // .svace-dir/warn-settings.txt. It is written as 'KEY = value', although input files may
        // use KEY=value.
        File target = new File(projectDir, ".svace-dir/warn-settings.txt");
        String dir = projectDir.getPath();
        run("--svace-dir", dir, "--", "DEREF_OF_NULL", "false");
        run("--svace-dir", dir, "--", "JAVA.UNUSED_VALUE", "hidden");
        assertTrue(read(target).contains("\nDEREF_OF_NULL = false"));
        assertTrue(read(target).contains("\nJAVA.UNUSED_VALUE = hidden"));

        // --unset drops one key and keeps the rest; --unset-all, further on, removes the file
        // itself rather than leaving it empty.
        run("--svace-dir", dir, "--unset", "--", "DEREF_OF_NULL");
        assertFalse(read(target).contains("DEREF_OF_NULL"));
        assertTrue(read(target).contains("\nJAVA.UNUSED_VALUE = hidden"));

        run("--svace-dir", dir, "--unset-all", "--");
        assertFalse(target.exists());
    }

    @Test
    public void configListShowsOnlyKeysInFile() throws Exception {
        File f = file("s.txt", "THREAD_NUMBER=8\n");
        String out = run("--mode-config", "-q", "-f", f.getPath(), "-l", "--");
        // The output is exactly this one line, so neither keys absent from the file nor a load
        // message appear.
        assertEquals("THREAD_NUMBER = 8", out.trim());
    }

    @Test
    public void configSetAndUnsetAllInGlobalFile() throws Exception {
        // --global targets settings.txt in the directory named by the SVACE_GLOBAL_CONFIG
        // environment variable, so the test needs that variable set. The lowercase key
        // thread_number is stored as THREAD_NUMBER.
        File target = new File(System.getenv("SVACE_GLOBAL_CONFIG"), "settings.txt");
        run("--mode-config", "--global", "--", "thread_number", "8");
        try {
            assertTrue(read(target).contains("THREAD_NUMBER = 8"));
        } finally {
            // Cleanup runs in finally, so a failed assertion doesn't leave the global file behind,
            // where it would affect other tests and runs.
            run("--mode-config", "--global", "--unset-all", "--");
        }
        assertFalse(target.exists());
    }

    @Test
    public void eachModeWritesItsOwnFile() throws Exception {
        String dir = projectDir.getPath();
        // --preset my.p gives the file myp-warn-settings.txt: the dot is dropped from the preset
        // name.
        run("--svace-dir", dir, "--preset", "my.p", "--", "DEREF_OF_NULL", "false");
        run("--svace-dir", dir, "--mode-config", "--", "VERBOSE", "true");
        File svaceDir = new File(projectDir, ".svace-dir");
        assertTrue(read(new File(svaceDir, "myp-warn-settings.txt")).contains("DEREF_OF_NULL = false"));
        assertTrue(read(new File(svaceDir, "settings.txt")).contains("VERBOSE = true"));
        // Neither run falls back to the default warning file.
        assertFalse(new File(svaceDir, "warn-settings.txt").exists());
    }

    @Test
    public void intersectionMatchesTypesSelectedWithAndWithoutLanguage() throws Exception {
        File f = file("w.txt", "");
        // With --and, the comma-separated selectors are intersected. The JAVA language and the
        // DEREF_OF_NULL type leave only JAVA.DEREF_OF_NULL, and since the empty file sets nothing,
        // the value printed is true.
        assertEquals("JAVA.DEREF_OF_NULL = true",
                run("-q", "--and", "-f", f.getPath(), "--", "JAVA,DEREF_OF_NULL").trim());
        String critical = run("-q", "--and", "-f", f.getPath(), "--", "CRITICAL,JAVA");
        assertTrue(critical, critical.contains("JAVA.TAINTED_INT = true"));
        // The absence of any CXX. line shows that the language part filters out critical types of
        // other languages.
        assertFalse(critical, critical.contains("CXX."));
    }

    @Test
    public void getValAndFileWithoutKey() throws Exception {
        File f = file("w.txt", "JAVA.DEREF_OF_NULL=false\n");
        assertEquals("false", run("--get-val", "-f", f.getPath(), "--", "JAVA.DEREF_OF_NULL").trim());
        // KOTLIN.DEREF_OF_NULL isn't in the file, and --get-val prints true for it.
        assertEquals("true", run("--get-val", "-f", f.getPath(), "--", "KOTLIN.DEREF_OF_NULL").trim());
        // No key: the file is read and nothing is selected.
        assertEquals("Loaded '" + f + "'", run("-f", f.getPath(), "--").trim());
    }

    @Test
    public void badKeysValuesAndOptionsAreRejected() throws Exception {
        String f = file("w.txt", "").getPath();
        // The first three cases are an unknown type, a language prefix that the type doesn't
        // support, and a value the key doesn't accept.
        assertRejected("Unknown key", "-f", f, "--", "NO_SUCH_WARNING");
        assertRejected("is not supported by warning type", "-f", f, "--", "GO.DEREF_OF_NULL");
        assertRejected("Illegal value: 'maybe'", "-f", f, "--", "DEREF_OF_NULL", "maybe");
        // the rejected change has let go of the file
        run("-f", f, "--", "DEREF_OF_NULL", "false");
        assertTrue(read(new File(f)).contains("\nDEREF_OF_NULL = false"));
        // Config mode checks values too: THREAD_NUMBER accepted 8 in another test but refuses
        // 'lots'.
        assertRejected("Illegal value: 'lots'", "--mode-config", "-f", file("s.txt", "").getPath(), "--",
                "THREAD_NUMBER", "lots");
        // --system and --global each choose a target file and can't be combined; -p together with
        // a change to an -f file is refused as well.
        assertRejected("incompatible", "--system", "--global", "--", "DEREF_OF_NULL");
        assertRejected("Won't read parent", "-p", "-f", f, "--", "DEREF_OF_NULL", "false");
        // --unset needs a key after --.
        assertRejected("No key", "--unset", "-f", f, "--");
        assertRejected("not a Svace directory", "--svace-dir", tmp.getRoot().getPath(), "--", "DEREF_OF_NULL");
    }
}

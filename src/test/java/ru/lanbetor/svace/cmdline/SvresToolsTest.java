/*
 * Runs the svres conversion, merge, split, filter and selection tools on small single-project
 * files, and checks the results by loading them back. The svres helper writes a JSON document with
 * project directory /p and converts it with SvRes2Json -b. warnings reads the first project back
 * as a map from 'CLASS@file' to status. Tools whose main can't be called directly run through
 * their static exceptionMain by reflection, with standard output captured as lines.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * The svres conversion and selection tools, run through their main methods on input written with
 * json2svres (SvRes2Json -b).
 */
public class SvresToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three warnings in three files. Only the first has a second trace, starting in /p/main.c, and
     * it is the warning that the -i selection keeps; only MEMORY_LEAK carries a review status.
     */
    private static final String[] A = {
        "DEREF_OF_NULL /p/lib/x.c 10 SvEng Default /p/main.c",
        "MEMORY_LEAK /p/main.c 20 SvCpp Goal",
        "UNUSED_VALUE /p/lib/y.c 33 Other Default"};

    /**
     * Each warning is "CLASS FILE LINE TOOL STATUS [FILE2]": ids count from 1, the first trace is
     * the primary location, FILE2 adds a second trace starting in that file.
     */
    private File svres(String name, String proj, String... warns) throws Exception {
        StringBuilder sb = new StringBuilder("{\"PROJ_NAME\":\"" + proj + "\",\"PROJ_DIR\":\"/p\",\"WARNS\":[");
        for (int i = 0; i < warns.length; i++) {
            // The fields are split on single spaces, so a file path containing a space can't be
            // given.
            String[] w = warns[i].split(" ");
            String traces = loc("primary", w[1], w[2]) + (w.length > 5 ? "," + loc("call", w[5], "1") : "");
            // Fields map as w[0] class, w[1] file, w[2] line, w[3] tool and w[4] status, and ids
            // and messages count from 1 (m1, m2, ...). Nothing is escaped here, so a quote in a
            // file name has to arrive already escaped, as the compact test does.
            sb.append(i > 0 ? "," : "").append(String.format("{\"WARN_ID\":%d,\"WARN_CLASS\":\"%s\",\"TAGS\":\"\","
                    + "\"MTID\":\"\",\"FILE\":\"%s\",\"LINE\":%s,\"FUNC\":\"f\",\"DETAILS\":\"\",\"MSG\":\"m%d\","
                    + "\"STATUS\":\"%s\",\"COMMENT\":\"\",\"LANG\":\"CXX\",\"TOOL\":\"%s\",\"TRACES\":[%s]}",
                    i + 1, w[0], w[1], w[2], i + 1, w[4], w[3], traces));
        }
        File json = tmp.newFile(name + ".json");
        Files.writeString(json.toPath(), sb.append("]}").toString());
        File out = new File(tmp.getRoot(), name + ".svres");
        // -b converts JSON to svres, the opposite of the direction SvRes2Json takes without it.
        SvRes2Json.main(new String[] {"-b", "-o", out.getPath(), json.getPath()});
        return out;
    }

    private static String loc(String role, String file, String line) {
        return "{\"ROLE\":\"" + role + "\",\"LOCS\":[{\"FILE\":\"" + file + "\",\"LINE\":" + line
                + ",\"COL\":1,\"IS_SPEC\":false,\"INFO\":\"i\"}]}";
    }

    /** Warning class to status, for every warning of the first project. */
    private static Map<String, String> warnings(File svres) throws Exception {
        // Two warnings with the same class and primary file share one key, so the size counts
        // distinct pairs, not warnings.
        Map<String, String> res = new TreeMap<>();
        for (WarningRecord rec : SvResFormatHelper.load1(svres).getWarningSet()) {
            res.put(rec.getWarningClass().getName() + "@" + rec.getPrimaryLocation().getSourceFile(),
                    rec.getEvalWarningStatus().toString());
        }
        return res;
    }

    /** Runs a tool's exceptionMain (its main ends with System.exit) and returns its printed lines. */
    private static List<String> runExceptionMain(Class<?> tool, String... args) throws Exception {
        // Calling invoke with null as the target requires exceptionMain to be static; the cast to
        // Object passes args as one array.
        Method m = tool.getDeclaredMethod("exceptionMain", String[].class);
        m.setAccessible(true);
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            m.invoke(null, (Object) args);
        } finally {
            System.setOut(old);
        }
        // Empty output gives a list with one empty string.
        return Arrays.asList(buf.toString().split("\n"));
    }

    @Test
    public void svres2jsonWritesWhatJson2svresRead() throws Exception {
        File json = new File(tmp.getRoot(), "a.out.json");
        SvRes2Json.main(new String[] {"-o", json.getPath(), svres("a", "projA", A).getPath()});

        JsonNode root = new ObjectMapper().readTree(json);
        assertEquals("projA", root.get("PROJ_NAME").asText());
        assertEquals(3, root.get("WARNS").size());
        for (JsonNode w : root.get("WARNS")) {
            // Warning 2 is MEMORY_LEAK, so its status and first location must survive the round
            // trip.
            if (w.get("WARN_ID").asInt() == 2) {
                assertEquals("Goal", w.get("STATUS").asText());
                assertEquals("/p/main.c", w.get("TRACES").get(0).get("LOCS").get(0).get("FILE").asText());
            }
        }

        // compact locations are JSON too, quotes in a file name escaped
        SvRes2Json.main(new String[] {"--compact", "-o", json.getPath(),
                svres("q", "projQ", "MEMORY_LEAK /p/q\\\"x.c 20 SvCpp Goal").getPath()});
        // The Java literal becomes a backslash-escaped quote in the JSON the helper writes, so the
        // file name holds a real quote, which the compact output has to escape again for the JSON
        // to parse.
        JsonNode loc = new ObjectMapper().readTree(json).get("WARNS").get(0).get("TRACES").get(0).get("LOCS").get(0);
        assertEquals("/p/q\"x.c", loc.get("FILE").asText());
    }

    @Test
    public void convertSvresWritesRequestedVersionOnly() throws Exception {
        File in = svres("a", "projA", A);
        File out = new File(tmp.getRoot(), "old.svres");
        // The first argument is 'version:format name'; 2.4 gives minor version 4, and the loaded
        // warnings, statuses included, must equal the input's.
        SvresConverterTool.main(new String[] {"2.4:Svace results format", in.getPath(), out.getPath()});
        MultiProjectsAnalysisResults res = SvResFormatHelper.load(out);
        assertEquals(4, res.version().minorVersion());
        assertEquals(warnings(in), warnings(out));

        // A version above 3.0 is refused before anything is written.
        File bad = new File(tmp.getRoot(), "bad.svres");
        SvresConverterTool.main(new String[] {"3.1:x", in.getPath(), bad.getPath()});
        assertFalse(bad.exists());
    }

    @Test
    public void matchPrintsIdsOfSameClassAtSameFileAndLine() throws Exception {
        File a = svres("a", "projA", A);
        File b = svres("b", "projA",
                "UNUSED_VALUE /p/lib/y.c 33 Other Default",
                "MEMORY_LEAK /p/main.c 21 SvCpp Goal",
                "DEREF_OF_NULL /q/lib/x.c 10 SvEng Default",
                "UNUSED_VALUE /p/lib/x.c 10 SvEng Default");
        // Of a's warnings, only number 3, UNUSED_VALUE at /p/lib/y.c:33, matches one in b.
        // MEMORY_LEAK is one line off, b's DEREF_OF_NULL is under /q, and b's warning at
        // /p/lib/x.c:10 is UNUSED_VALUE rather than DEREF_OF_NULL.
        assertEquals(Arrays.asList("3"), runExceptionMain(MatchSvres.class, a.getPath(), b.getPath()));
    }

    @Test
    public void splitSvresWritesOneFilePerProjectOfMultiProjectMerge() throws Exception {
        File multi = new File(tmp.getRoot(), "multi.svres");
        // --multi-project keeps each input as its own project; the last path is the output.
        MergeSvres.main(new String[] {"--multi-project", svres("a", "projA", A).getPath(),
                svres("b", "projB", A[0]).getPath(), multi.getPath()});
        File dir = new File(tmp.getRoot(), "split");
        SplitSvres.main(new String[] {multi.getPath(), dir.getPath()});
        // Each split file is named after its project.
        assertEquals(3, warnings(new File(dir, "projA.svres")).size());
        assertEquals(1, warnings(new File(dir, "projB.svres")).size());
    }

    @Test
    public void splitByToolPutsSvCppIntoSvEng() throws Exception {
        // Outputs are written next to the input as input-TOOL.svres. The SvCpp warning joins the
        // SvEng file, which therefore holds 2, and no a-SvCpp file is made.
        SplitSvresBy.main(new String[] {"-by", "tool", svres("a", "projA", A).getPath()});
        assertEquals(2, warnings(new File(tmp.getRoot(), "a-SvEng.svres")).size());
        assertEquals(1, warnings(new File(tmp.getRoot(), "a-Other.svres")).size());
        assertFalse(new File(tmp.getRoot(), "a-SvCpp.svres").exists());
    }

    @Test
    public void mergeFoldsFilesIntoFirstProjectWithFreshIds() throws Exception {
        File one = new File(tmp.getRoot(), "one.svres");
        // Without --multi-project the inputs are folded under the first project's name, and the
        // three plus two warnings are numbered 1 to 5.
        MergeSvres.main(new String[] {svres("a", "projA", A).getPath(),
                svres("b", "projB", "DEREF_OF_NULL /p/lib/x.c 10 SvEng Bug", "MEMORY_LEAK /q/z.c 5 SvCpp Default").getPath(),
                one.getPath()});
        ProjectAnalysisResults res = SvResFormatHelper.load1(one);
        assertEquals("projA", res.getProjectName());
        List<Long> ids = new ArrayList<>();
        res.getWarningSet().forEach(rec -> ids.add(rec.getId()));
        ids.sort(null);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), ids);
    }

    @Test
    public void groupsGiveEachWarningAtALocationItsOwnGroup() throws Exception {
        // Three warnings at /p/x.c:10, two of them DEREF_OF_NULL. The groups file lists group 7
        // and group 8 for that class, line and file.
        File svres = svres("g", "projA", "DEREF_OF_NULL /p/x.c 10 SvEng Default",
                "DEREF_OF_NULL /p/x.c 10 SvEng Default", "MEMORY_LEAK /p/x.c 10 SvEng Default");
        File groups = tmp.newFile("groups.txt");
        Files.writeString(groups.toPath(), "7 DEREF_OF_NULL 10 /p/x.c\n8 DEREF_OF_NULL 10 /p/x.c\n");
        Groups g = new Groups(groups);
        List<Long> gids = new ArrayList<>();
        for (WarningRecord rec : SvResFormatHelper.load1(svres).getWarningSet()) {
            gids.add(g.apply(rec).getGroupId());
        }
        gids.sort(null);
        // The two DEREF_OF_NULL warnings take 7 and 8, one each, and MEMORY_LEAK, which no line
        // matches, gets -1.
        assertEquals(Arrays.asList(-1L, 7L, 8L), gids);

        // The tool rewrites the file in place and keeps every warning.
        ApplyGroupsToSvres.main(new String[] {svres.getPath(), groups.getPath()});
        assertEquals(3, SvResFormatHelper.load1(svres).getWarningSet().size());
    }

    @Test
    public void filterPathKeepsWarningsUnderAnyPrefix() throws Exception {
        File out = new File(tmp.getRoot(), "out.svres");
        // The prefixes come first, then the input and the output. /p/lib/x matches /p/lib/x.c as a
        // plain string prefix, and no warning lies under /q.
        runExceptionMain(SvresFilterPath.class, "/p/lib/x", "/q", svres("a", "projA", A).getPath(), out.getPath());
        assertEquals(1, warnings(out).size());
        assertTrue(warnings(out).containsKey("DEREF_OF_NULL@/p/lib/x.c"));
    }

    @Test
    public void filterSvresBySettingsFileAndDisableAll() throws Exception {
        File src = svres("a", "projA", A);
        File settings = tmp.newFile("warn.txt");
        // The settings disable MEMORY_LEAK only, leaving DEREF_OF_NULL and UNUSED_VALUE: 2
        // warnings.
        Files.writeString(settings.toPath(), "MEMORY_LEAK=false\nUNUSED_VALUE=true\n");
        File out = new File(tmp.getRoot(), "out.svres");
        RemoveDisabledResults.main(new String[] {"--quiet", src.getPath(), settings.getPath(), out.getPath()});
        assertEquals(2, warnings(out).size());

        // -d disables every type the file does not enable.
        RemoveDisabledResults.main(new String[] {"--quiet", "-d", src.getPath(), settings.getPath(), out.getPath()});
        assertEquals(new TreeMap<>(Map.of("UNUSED_VALUE@/p/lib/y.c", "Default")), warnings(out));
    }

    @Test
    public void warningSelectorByIdsAndInterprocedural() throws Exception {
        File in = svres("a", "projA", A);
        File out = new File(tmp.getRoot(), "ids.svres");
        // Ids after the two paths select warnings 2 and 3.
        runExceptionMain(WarningSelector.class, in.getPath(), out.getPath(), "2", "3");
        assertEquals(2, warnings(out).size());

        File inter = new File(tmp.getRoot(), "inter.svres");
        // -i keeps only DEREF_OF_NULL, the one warning in A with a second trace.
        runExceptionMain(WarningSelector.class, in.getPath(), inter.getPath(), "-i");
        assertEquals(1, warnings(inter).size());
        assertTrue(warnings(inter).containsKey("DEREF_OF_NULL@/p/lib/x.c"));

        // An id that is not there: nothing is written.
        File none = new File(tmp.getRoot(), "none.svres");
        // Id 1 exists, yet the single missing id 9 is enough to stop the output being written.
        runExceptionMain(WarningSelector.class, in.getPath(), none.getPath(), "1", "9");
        assertFalse(none.exists());
    }

    @Test
    public void svres2csvWritesSortedRows() throws Exception {
        File csv = new File(tmp.getRoot(), "a.csv");
        // -d sets the separator to ';'. The empty comment shows up as the empty field between
        // status and message.
        Svres2Csv.main(new String[] {svres("a", "projA", A).getPath(), "-o", csv.getPath(), "-d", ";"});
        assertEquals(Arrays.asList("checker;file name;line;status;comment;message",
                "DEREF_OF_NULL;/p/lib/x.c;10;Default;;m1",
                "MEMORY_LEAK;/p/main.c;20;Goal;;m2",
                "UNUSED_VALUE;/p/lib/y.c;33;Default;;m3"), Files.readAllLines(csv.toPath()));
    }
}

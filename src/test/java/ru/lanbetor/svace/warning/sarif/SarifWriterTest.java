/*
 * Checks SARIF output built from an svres result with two warnings, made in memory by
 * createResults. The first test saves that result to a file, runs the SvRes2Sarif command-line
 * tool and reads the JSON back with Jackson. The second calls SarifWriter directly on a byte
 * stream, with a rank function that always returns 150. It checks that the stream is not closed,
 * that the rank is clamped, and how relative paths and an unknown column are written.
 */
package ru.lanbetor.svace.warning.sarif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.cmdline.SvRes2Sarif;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;

public class SarifWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two warnings of different classes; the first has a trace of two locations, the second has
     * an unknown column (0) in its trace.
     */
    private static SvResResults createResults(String file) {
        // Each nested builder is finished with build before its parent: traces, then warnings,
        // then the project, then the whole result at the current svres version.
        SvResBuilder builder = new SvResAPI().createSvResBuilder();
        SvResBuilder.ProjectBuilder prBuilder = builder.addProject("p", new File("/src/p"));
        SvResBuilder.WarningBuilder warn = prBuilder.addWarning("DEREF_OF_NULL", 7, file, "Null deref.");
        warn.addTrace("null").addLoc(file, 5, 3, false, "set to null").addLoc(file, 7, 1, false, "deref").build();
        warn.build();
        SvResBuilder.WarningBuilder leak = prBuilder.addWarning("MEMORY_LEAK", 9, file, "Leak.");
        // Column 0 stands for an unknown column, which the second test expects to be left out.
        leak.addTrace("alloc").addLoc(file, 8, 0, false, "allocated").build();
        leak.build();
        prBuilder.build();
        return builder.build(SvResVersion.curVersion());
    }

    @Test
    public void svres2sarifWritesSarifFile() throws Exception {
        File in = tmp.newFile("in.svres");
        File out = new File(tmp.getRoot(), "out.sarif");
        // saveFile overwrites the empty file created by the rule. The output file is not created
        // beforehand, so the tool creates it.
        new SvResAPI().saveFile(in, createResults("/src/p/a.c"));

        SvRes2Sarif tool = new SvRes2Sarif();
        // parseCmdLine only accepts the arguments; convert does the reading and writing.
        assertTrue(tool.parseCmdLine(new String[] {in.getPath(), "-o", out.getPath()}));
        tool.convert();

        JsonNode log = new ObjectMapper().readTree(out);
        assertEquals("2.1.0", log.path("version").asText());
        assertTrue(log.path("$schema").asText().startsWith("https://"));
        JsonNode run = log.path("runs").path(0);
        // One rule per warning class gives two rules.
        assertEquals(2, run.path("tool").path("driver").path("rules").size());
        JsonNode results = run.path("results");
        assertEquals(2, results.size());
        JsonNode deref = null;
        for (JsonNode result : results) {
            // A missing rank gives -1 through asDouble(-1), which fails the range check.
            double rank = result.path("rank").asDouble(-1);
            assertTrue(rank >= 0 && rank <= 100);
            // The DEREF_OF_NULL result is found by ruleId, so the order of results is not assumed.
            if ("DEREF_OF_NULL".equals(result.path("ruleId").asText())) {
                deref = result;
            }
        }
        JsonNode physical = deref.path("locations").path(0).path("physicalLocation");
        // The absolute path /src/p/a.c becomes the file URI with an empty authority.
        assertEquals("file:///src/p/a.c", physical.path("artifactLocation").path("uri").asText());
        assertEquals(7, physical.path("region").path("startLine").asInt());
        JsonNode flow = deref.path("codeFlows").path(0).path("threadFlows").path(0).path("locations");
        assertEquals(2, flow.size());
        assertEquals("set to null", flow.path(0).path("location").path("message").path("text").asText());
    }

    @Test
    public void mappingKeepsStreamOpenAndRankInRange() throws IOException {
        // A one-element array lets the anonymous stream record the call from inside its close.
        boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The rank is clamped to SARIF's 0..100, the unknown column 0 is left out and a relative
        // path becomes an escaped relative reference.
        new SarifWriter(createResults("dir a/b.c"), warnType -> 150).write(out);
        // write must leave the caller's stream open.
        assertFalse(closed[0]);

        JsonNode results = new ObjectMapper().readTree(out.toByteArray()).path("runs").path(0).path("results");
        for (JsonNode result : results) {
            // 150 is above the upper bound and clamped to 100.
            assertEquals(100.0, result.path("rank").asDouble(), 0.0);
            JsonNode loc = result.path("codeFlows").path(0).path("threadFlows").path(0).path("locations")
                    .path(0).path("location").path("physicalLocation");
            // The space in "dir a/b.c" is percent-encoded and the path stays relative, with no
            // file scheme.
            assertEquals("dir%20a/b.c", loc.path("artifactLocation").path("uri").asText());
            if ("MEMORY_LEAK".equals(result.path("ruleId").asText())) {
                // The trace location written with column 0 keeps its line, 8, but gets no
                // startColumn.
                assertFalse(loc.path("region").has("startColumn"));
                assertEquals(8, loc.path("region").path("startLine").asInt());
            }
        }
    }
}

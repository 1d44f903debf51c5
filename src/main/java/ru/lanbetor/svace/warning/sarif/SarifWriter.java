package ru.lanbetor.svace.warning.sarif;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.Warning;

/**
 * Writes svres results as a SARIF 2.1.0 log. Each project becomes one run, each warning one result
 * whose rule id is the warning class, and each trace one code flow with a single thread flow.
 */
public class SarifWriter {

    private static final String SCHEMA = "https://json.schemastore.org/sarif-2.1.0.json";
    private static final String VERSION = "2.1.0";
    /**
     * svres keeps no analyzer name (a warning's tool field, often empty, names a detector), so the
     * driver is named after the input format.
     */
    private static final String DRIVER_NAME = "svres";

    private final SvResResults results;
    private final WarnTypeRankProvider rankProvider;
    private final ObjectMapper mapper = new ObjectMapper();

    public SarifWriter(SvResResults results, WarnTypeRankProvider rankProvider) {
        this.results = results;
        this.rankProvider = rankProvider;
        // The caller owns the stream, so stdout stays open after write.
        mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    /**
     * Leaves the stream open; it is flushed after the log and a final newline.
     */
    public void write(OutputStream out) throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(out, createLog());
        out.write('\n');
        out.flush();
    }

    public void write(File file) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            write(out);
        }
    }

    private ObjectNode createLog() {
        ObjectNode log = mapper.createObjectNode();
        log.put("$schema", SCHEMA);
        log.put("version", VERSION);
        ArrayNode runs = log.putArray("runs");
        Iterator<ProjectResult> projects = results.projectIterator();
        while (projects.hasNext()) {
            runs.add(createRun(projects.next()));
        }
        return log;
    }

    private ObjectNode createRun(ProjectResult project) {
        ObjectNode run = mapper.createObjectNode();
        ObjectNode driver = run.putObject("tool").putObject("driver");
        driver.put("name", DRIVER_NAME);
        ArrayNode rules = driver.putArray("rules");
        ArrayNode sarifResults = run.putArray("results");
        // Rules are listed once each, in the order their warning class first appears.
        Set<String> ruleIds = new LinkedHashSet<>();
        Iterator<Warning> warnings = project.warningIterator();
        while (warnings.hasNext()) {
            Warning warn = warnings.next();
            ruleIds.add(warn.getWarnClass());
            sarifResults.add(createResult(warn));
        }
        for (String ruleId : ruleIds) {
            rules.addObject().put("id", ruleId);
        }
        return run;
    }

    private ObjectNode createResult(Warning warn) {
        ObjectNode result = mapper.createObjectNode();
        result.put("ruleId", warn.getWarnClass());
        // SARIF requires message text; a warning without one falls back to its class.
        String msg = warn.getMsg();
        result.putObject("message").put("text", isEmpty(msg) ? warn.getWarnClass() : msg);
        // Ranks outside 0..100 are not valid SARIF; the calculator gives at most 80.
        double rank = rankProvider.getRank(warn.getWarnClass());
        result.put("rank", Math.max(0.0, Math.min(100.0, rank)));
        // A warning keeps no column, so its region has a line only.
        result.putArray("locations").add(createLocation(warn.getFile(), warn.getLine(), 0));
        ArrayNode codeFlows = mapper.createArrayNode();
        for (RoleTraceInfo trace : warn.getTraces()) {
            // SARIF needs at least one location in a thread flow, so empty traces are dropped.
            if (trace.getLocations().isEmpty()) {
                continue;
            }
            ObjectNode codeFlow = codeFlows.addObject();
            if (!isEmpty(trace.getRole())) {
                codeFlow.putObject("message").put("text", trace.getRole());
            }
            ArrayNode flowLocations = codeFlow.putArray("threadFlows").addObject().putArray("locations");
            for (LocInfo loc : trace.getLocations()) {
                ObjectNode location = createLocation(loc.getFile(), loc.getLine(), loc.getCol());
                if (!isEmpty(loc.getInfo())) {
                    location.putObject("message").put("text", loc.getInfo());
                }
                flowLocations.addObject().set("location", location);
            }
        }
        if (!codeFlows.isEmpty()) {
            result.set("codeFlows", codeFlows);
        }
        return result;
    }

    /**
     * Lines and columns below 1 mean unknown and are left out, since SARIF counts both from 1. A
     * location without a file stays empty, which SARIF allows.
     */
    private ObjectNode createLocation(String file, int line, int col) {
        ObjectNode location = mapper.createObjectNode();
        if (isEmpty(file)) {
            return location;
        }
        ObjectNode physical = location.putObject("physicalLocation");
        physical.putObject("artifactLocation").put("uri", toUri(file));
        if (line > 0) {
            ObjectNode region = physical.putObject("region");
            region.put("startLine", line);
            if (col > 0) {
                region.put("startColumn", col);
            }
        }
        return location;
    }

    /**
     * An absolute path becomes a file URI, for example /home/a b.c gives file:///home/a%20b.c. A
     * relative path stays a relative reference with forward slashes and escaped characters.
     */
    private static String toUri(String file) {
        try {
            if (Paths.get(file).isAbsolute()) {
                return Paths.get(file).toUri().toString();
            }
            return new URI(null, null, file.replace(File.separatorChar, '/'), null).toASCIIString();
        } catch (InvalidPathException | URISyntaxException e) {
            // Such a path, like a:b with a colon in its first segment, is written as it is.
            return file;
        }
    }

    private static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

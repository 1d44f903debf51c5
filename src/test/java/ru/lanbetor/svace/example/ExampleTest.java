/*
 * Runs Example.main with a path inside a temporary folder, then reads the written svres back
 * through SvResAPI and checks the first project it holds: its name, its three DEREF_OF_NULL
 * warnings, and the roles, count, first line and second info of their trace locations.
 */
package ru.lanbetor.svace.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.Warning;

public class ExampleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenFileReadsBack() throws Exception {
        File file = new File(tmp.getRoot(), "out.svres");
        Example.main(new String[] {file.getPath()});

        SvResReader reader = new SvResAPI().getReaderForFile(file);
        // The reader is loaded before projectIterator is asked for, the order this test keeps.
        reader.load();
        Iterator<ProjectResult> prIt = reader.projectIterator();
        ProjectResult pr = prIt.next();
        assertEquals("test1", pr.getProjectName());
        List<Warning> warnings = new ArrayList<>();
        pr.warningIterator().forEachRemaining(warnings::add);
        assertEquals(3, warnings.size());

        // Locations from every trace of every warning go into one list in order, so indexes 0 and
        // 1 are the first two across all warnings, and a total of 2 means the three warnings carry
        // only two locations between them.
        List<LocInfo> traceLocs = new ArrayList<>();
        for (Warning warn : warnings) {
            assertEquals("DEREF_OF_NULL", warn.getWarnClass());
            for (RoleTraceInfo trace : warn.getTraces()) {
                assertEquals("Trace role(header)", trace.getRole());
                traceLocs.addAll(trace.getLocations());
            }
        }
        assertEquals(2, traceLocs.size());
        assertEquals(100, traceLocs.get(0).getLine());
        assertEquals("call func", traceLocs.get(1).getInfo());
    }
}

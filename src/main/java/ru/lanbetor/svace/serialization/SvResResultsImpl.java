/*
 * Holds a version and a list of project results behind the SvResResults interface. The constructor
 * copies the given projects into its own list, so later changes to the caller's list do not show
 * here, and projectIterator walks that internal list in the original order.
 */
package ru.lanbetor.svace.serialization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;

public class SvResResultsImpl implements SvResResults {

    private final SvResVersion version;
    private final List<ProjectResult> projects = new ArrayList<ProjectResult>();

    public SvResResultsImpl(SvResVersion version, List<ProjectResult> projects) {
        this.version = version;
        this.projects.addAll(projects);
    }

    @Override
    public SvResVersion getVersion() {
        return version;
    }

    @Override
    public Iterator<ProjectResult> projectIterator() {
        return projects.iterator();
    }

}

/*
 * Stores every project's extended warning data and merges it back into standard results on
 * reading. extend first indexes the records by project name and warning id. It then rebuilds the
 * plain projects from the given SvResResultsV2. Finally it applies each warning's z-rate, traces
 * and user attributes through Warning.extend. Both objects must describe the same projects and
 * warnings, since every standard warning is expected to have a record.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.lanbetor.svace.serialization.SvResResultsImpl;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;

public class SvResResultsEx implements ISvaceSerializable, Serializable
{
    private static final long serialVersionUID = -5231964983539631332L;

    /**
     * Lookup key made of project name and warning id; two keys are equal only when both parts
     * match, and projName must not be null because hashCode and equals both call it.
     */
    private static class WarnId
    {
        private final String projName;
        private final long warnId;

        WarnId(String projName, long warnId) {
            this.projName = projName;
            this.warnId = warnId;
        }

        @Override
        public int hashCode() {
            // The id is cut to its low 32 bits before the XOR, so ids 1 and 4294967297 in one
            // project hash alike but remain unequal keys.
            return (int)warnId ^ projName.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if(! (o instanceof WarnId)) {
                return false;
            }
            WarnId that = (WarnId)o;
            if(that.warnId == this.warnId && that.projName.equals(this.projName)) {
                return true;
            }
            return false;
        }
    }

    private final ArrayList<SvResProjResultsExV2> results = new ArrayList<SvResProjResultsExV2>();

    public SvResResultsEx(SvResResults fullResultsVersion) {
        for(Iterator<ProjectResult> it = fullResultsVersion.projectIterator(); it.hasNext();) {
            ProjectResult pr = it.next();
            results.add(new SvResProjResultsExV2(pr));
        }
    }

    public SvResResults extend(SvResResultsV2 stdResults, SvResVersion version) {
        Map<WarnId, WarnInfoExV2> warnings = new HashMap<WarnId, WarnInfoExV2>();

        for(SvResProjResultsExV2 pr: results) {
            for(WarnInfoExV2 warn: pr.getWarnings()) {
                final WarnId key = new WarnId(pr.getProjectName(), warn.getId());
                // With assertions disabled, a second record with the same project and id silently
                // replaces the first.
                WarnInfoExV2 prev = warnings.put(key, warn);
                assert(prev == null);
            }
        }

        ArrayList<ProjectResult> extendedProjects = new ArrayList<ProjectResult>();
        SvResResults simpleResults = stdResults.extend(version);
        for(Iterator<ProjectResult> it = simpleResults.projectIterator(); it.hasNext();) {
            ProjectResult pr = it.next();
            for(Iterator<Warning> warnIt = pr.warningIterator(); warnIt.hasNext(); ) {
                Warning warn = warnIt.next();
                // A null project name becomes empty here to match the keys built from the stored
                // records' getProjectName.
                WarnId key = new WarnId(pr.getProjectName() == null ? "" : pr.getProjectName(), warn.getId());
                WarnInfoExV2 exInfo = warnings.get(key);
                assert(exInfo != null);

                // The warning is changed in place, so the project added next already carries the
                // extended data.
                warn.extend(exInfo.getZRate(), exInfo.getTraces(), exInfo.getUserAttributes());
            }
            extendedProjects.add(pr);
        }
        return new SvResResultsImpl(version, extendedProjects);
    }
}

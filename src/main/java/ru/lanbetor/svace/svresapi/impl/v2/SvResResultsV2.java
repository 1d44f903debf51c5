/*
 * Stores all projects in the standard version 2 form, one SvResProjResultsV2 per project in
 * iterator order, and rebuilds them on reading.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import ru.lanbetor.svace.serialization.SvResResultsImpl;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;

public class SvResResultsV2 implements ISvaceSerializable, Serializable
{
    private static final long serialVersionUID = -4053652055120058089L;

    private final ArrayList<SvResProjResultsV2> results = new ArrayList<SvResProjResultsV2>();

    /**
     * Each project is converted with the default revision, so every warning is stored as a
     * WarnInfoV2_5.
     */
    public SvResResultsV2(SvResResults fullResultsVersion) {
        for(Iterator<ProjectResult> it = fullResultsVersion.projectIterator(); it.hasNext();) {
            ProjectResult pr = it.next();
            results.add(new SvResProjResultsV2(pr));
        }
    }

    /**
     * The given version is attached to the rebuilt projects as passed; nothing here checks it
     * against the data.
     */
    public SvResResults extend(SvResVersion version) {
        ArrayList<ProjectResult> projResults = new ArrayList<ProjectResult>();
        for(SvResProjResultsV2 stdRes: results) {
            projResults.add(stdRes.extend());
        }
        return new SvResResultsImpl(version, projResults);
    }
}

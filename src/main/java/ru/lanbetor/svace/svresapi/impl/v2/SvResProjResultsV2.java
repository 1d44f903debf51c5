/*
 * Stores one project's name, source directory and warnings in the serializable form of a chosen
 * format revision, and turns them back into a ProjectResult. The constructor wraps each warning in
 * the WarnInfoV2 subclass for that revision, and extend asks each stored record to rebuild its
 * Warning.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.Warning;

class SvResProjResultsV2 implements ISvaceSerializable
{
    private static final long serialVersionUID = -40826129435232718L;

    private final String projectName;
    private final File projectSrcDir;
    private final List<WarnInfoV2> warnings = new ArrayList<WarnInfoV2>();

    public SvResProjResultsV2(ProjectResult prResults) {
        // Defaults to 25, which picks WarnInfoV2_5, the class in the chain that stores every
        // field.
        this(prResults, 25);
    }

    public SvResProjResultsV2(ProjectResult prResults, int usedVersion) {
        WarnInfoV2 warnInfo;
        for(Iterator<Warning> it = prResults.warningIterator(); it.hasNext();) {
            Warning warn = it.next();
            // Only 21 through 25 are accepted. Any other value, such as 20, throws on the first
            // warning, so a project with no warnings is still built without error.
            switch (usedVersion) {
            case 25:
                warnInfo = new WarnInfoV2_5(warn);
                break;
            case 24:
                warnInfo = new WarnInfoV2_4(warn);
                break;
            case 23:
                warnInfo = new WarnInfoV2_3(warn);
                break;
            case 22:
                warnInfo = new WarnInfoV2_2(warn);
                break;
            case 21:
                warnInfo = new WarnInfoV2_1(warn);
                break;
            default:
                throw new IllegalStateException();
            }
            warnings.add(warnInfo);
        }
        this.projectName = prResults.getProjectName();
        this.projectSrcDir = prResults.getProjectSrcDir();
    }

    public ProjectResult extend() {
        // A LinkedHashSet keeps the stored order and drops any rebuilt warning that Warning's
        // equals treats as already present.
        Set<Warning> warningSet = new LinkedHashSet<Warning>();
        for(WarnInfoV2 warnInfo: warnings) {
            Warning warning = warnInfo.createWarning();
            warningSet.add(warning);
        }
        return new ProjectResult(projectName, projectSrcDir, warningSet);
    }
}

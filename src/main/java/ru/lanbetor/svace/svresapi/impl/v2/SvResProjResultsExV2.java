/*
 * Holds one project's extended warning data, built by copying each warning through
 * WarnInfoExV2.convertFrom in the order of the project's warning iterator.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.Warning;

public class SvResProjResultsExV2 implements ISvaceSerializable
{
    private final String projectName;
    private final List<WarnInfoExV2> warnings = new ArrayList<WarnInfoExV2>();

    public SvResProjResultsExV2(ProjectResult prResults) {
        this.projectName = prResults.getProjectName();
        for(Iterator<Warning> it = prResults.warningIterator(); it.hasNext();) {
            Warning warn = it.next();
            warnings.add(WarnInfoExV2.convertFrom(warn));
        }
    }

    /**
     * A null name reads as an empty string, the same substitution SvResResultsEx.extend makes for
     * the standard projects, so the keys built on both sides match.
     */
    public String getProjectName() {
        if(projectName == null) {
            return "";
        }
        return projectName;
    }

    public List<WarnInfoExV2> getWarnings() {
        return warnings;
    }
}

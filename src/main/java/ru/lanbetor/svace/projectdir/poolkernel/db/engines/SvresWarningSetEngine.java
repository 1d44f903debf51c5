/*
 * Serves warning candidates from an in-memory ProjectAnalysisResults: each makeWarningCandidates
 * call builds an OurIterator over the held results, filtered by warning class and file name.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.util.Collection;
import java.util.Iterator;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.result.ProjectAnalysisResults;

public class SvresWarningSetEngine implements WarningSetEngine
{
    private final ProjectAnalysisResults oldRes;

    public SvresWarningSetEngine(ProjectAnalysisResults oldRes)
    {
        this.oldRes = oldRes;
    }

    @Override
    public Iterator<WarningObjectState> makeWarningCandidates(
            Collection<String> warnClasses, String fileName)
            throws SvaceProjectException
    {
        // A new iterator per call, so callers never share a scan position.
        return new OurIterator(oldRes, warnClasses, fileName);
    }
}

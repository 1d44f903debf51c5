/*
 * Lazily yields a WarningObjectState for each analysis-result warning whose class is in a given
 * set and whose source path ends with the given file name. The current field is a one-item
 * lookahead shared by hasNext and next, so the underlying iterator advances only as far as a
 * caller asks.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.warning.WarningRecord;

class OurIterator implements Iterator<WarningObjectState>
{
    private final Iterator<WarningRecord> res;
    private final Collection<String> warnClasses;
    private final String fileName;
    private WarningObjectState current = null;
    private int id = 0;
    
    public OurIterator(ProjectAnalysisResults oldRes,
            Collection<String> warnClasses, String fileName)
    {
        res = oldRes.getWarningSet().iterator();
        this.warnClasses = warnClasses;
        this.fileName = fileName;
    }

    private void setUpCurrent()
    {
        current = null;
        while (res.hasNext())
        {
            WarningRecord candidate = res.next();
            String warnClass = candidate.getWarningClass().getName();
            if (warnClasses.contains(warnClass))
            {
                // The counter rises for each class-matching record, even in other files: with a
                // class X record in file b followed by an X record in the target file, the state
                // is named X2.
                id++;
                // Requires a separator before the name, so dir/a.c matches a.c but dir/ba.c does
                // not.
                if (candidate.getPrimaryLocation().getSourceFile().endsWith(File.separator + fileName))
                {
                    current = new WarningObjectState(candidate, null, null,
                            warnClass + id, TriagedStatus.NEW,
                            String.valueOf(candidate.getId()));
                    break;
                }
            }
        }
    }

    @Override
    public boolean hasNext()
    {
        if (current == null)
            setUpCurrent();
        return current != null ? true : false;
    }

    @Override
    public WarningObjectState next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        WarningObjectState prev = current;
        // Prefetching here lets the following hasNext answer without scanning again.
        setUpCurrent();
        return prev;
    }

    @Override
    public void remove()
    {
    }

}

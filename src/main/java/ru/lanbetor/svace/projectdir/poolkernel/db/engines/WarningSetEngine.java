/*
 * Supplies iterators of warning states limited to given warning classes and one file name;
 * StoreEngine builds one per warning class.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.util.Collection;
import java.util.Iterator;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;

public interface WarningSetEngine
{
    public Iterator<WarningObjectState> makeWarningCandidates(
            Collection<String> warnClasses, String fileName)
            throws SvaceProjectException;
}

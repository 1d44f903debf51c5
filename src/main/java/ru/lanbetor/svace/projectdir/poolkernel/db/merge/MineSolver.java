/*
 * Resolves each conflict in favour of the first compared side by calling solve(0), then reports
 * success unconditionally.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;

class MineSolver extends Solver
{
    @Override
    public boolean solve(Collection<Conflict> conflicts, DBPool pool, String branch)
            throws InternalSvaceProjectException
    {
        for (Conflict conflict : conflicts)
        {
            conflict.solve(0);
        }
        return true;
    }
}

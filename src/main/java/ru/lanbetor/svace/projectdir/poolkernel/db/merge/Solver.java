/*
 * Abstract conflict-resolution strategy; mine and theirs are shared instances, and solve reports
 * its outcome for the given conflicts as a boolean.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;

public abstract class Solver
{
    public static final Solver mine = new MineSolver();
    public static final Solver theirs = new TheirsSolver();

    public abstract boolean solve(Collection<Conflict> conflicts, DBPool pool,
            String branch) throws InternalSvaceProjectException;
}

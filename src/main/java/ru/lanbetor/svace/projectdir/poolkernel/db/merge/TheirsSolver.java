/*
 * Resolves every conflict in the given collection by passing 1 to each one's solve method, and
 * returns true even when the collection is empty.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;

class TheirsSolver extends Solver {

    @Override
    public boolean solve(Collection<Conflict> conflicts, DBPool data, String branch) throws InternalSvaceProjectException {

        for (Conflict conflict : conflicts) {
            conflict.solve(1);
        }

        return true;
    }

}

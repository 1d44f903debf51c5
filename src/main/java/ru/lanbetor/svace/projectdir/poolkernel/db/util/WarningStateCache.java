package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;

/**
 * Iteration visits the cached warning states.
 */
public abstract class WarningStateCache implements Iterable<WarningObjectState> {

    /**
     * When remove is true, the state is also taken out of the cache.
     */
    public abstract WarningObjectState getState(String warningId, boolean remove);

}

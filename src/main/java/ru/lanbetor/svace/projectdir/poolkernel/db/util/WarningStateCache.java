package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;

/**
 * Iteration visits the cached warning states.
 */
public abstract class WarningStateCache implements Iterable<WarningObjectState> {

    /**
     * When createIfNotExists is true, a missing state may be created.
     */
    public abstract WarningObjectState getState(String warningId, boolean createIfNotExists);

}

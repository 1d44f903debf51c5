/*
 * Base for one-step server directory upgraders: subclasses name their target version in to() and
 * do the migration in doWork.
 */
package ru.lanbetor.svace.projectdir.network.newserver.upgrade;

import java.io.File;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;

public abstract class ServerDirUpgrader {
    public abstract SVACE_DIR_VERSION to();
    public abstract void doWork(File serverRootDir, ILogger logger) throws SvaceAPIException;
    /**
     * Always throws, so the code after a call never runs.
     */
    protected final void upgradeError(String message) throws SvaceAPIException {
        throw new SvaceAPIException("Failed to perform upgrade of server directory to version "+to().toString()+": "+message);
    }
}

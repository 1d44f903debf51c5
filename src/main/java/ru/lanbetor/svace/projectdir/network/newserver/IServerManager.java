/*
 * Gives access to the server's project and user managers, plus a close operation.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;

public interface IServerManager {
    public IServerProjectManager getProjects();
    public IServerUserManager getUsers();
    public void close();
}

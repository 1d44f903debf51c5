package ru.lanbetor.svace.projectdir.network.handlers;

/**
 * Callback for server shutdown
 */
public interface ShutdownHandler {
    /**
     * This method may be used to immediately stop server.
     * What happens before stopping server (for example, freezing of all projects)
     * depends on server implementation
     */
    public void shutdown(boolean shutdownNow);
}

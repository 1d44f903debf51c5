/*
 * Immutable description of a remote server endpoint: name, host, port, path and branch, fixed at
 * construction and exposed through getters and a one-line text form.
 */
package ru.lanbetor.svace.projectdir.network;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;

public class ServerDescriptor {

    private final String name;

    private final String host;

    private final String path;

    private final int port;

    private final String branch;

    /**
     * Only the name is checked: null is rejected, while host, path and branch are stored as given.
     */
    public ServerDescriptor(final String name, final String host, final int port, final String path, final String branch)
            throws InternalSvaceProjectException {
        if (name == null) {
            throw new InternalSvaceProjectException("Null descriptor name");
        }
        this.name = name;
        this.host = host;
        this.port = port;
        this.path = path;
        this.branch = branch;
    }

    public String getName() {
        return this.name;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getPath() {
        return this.path;
    }

    public String getBranch() {
        return this.branch;
    }

    @Override
    public String toString() {
        // The path follows the port with no separator, so name "a", host "h", port 80, path "/p"
        // and branch "b" give a@[h:80/p#b].
        return this.name + "@[" + this.host + ":" + this.port + this.path + "#" + this.branch + "]";
    }

}

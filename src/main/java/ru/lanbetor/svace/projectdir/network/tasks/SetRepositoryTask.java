/*
 * Tells the peer which repository to work on by sending a SwitchRepositoryPacket built from this
 * task and waiting for the reply. On completion it records in the shared project context that the
 * repository is set.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.SwitchRepositoryPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public final class SetRepositoryTask extends NetworkTask {
    private final String repositoryID;

    public SetRepositoryTask(String repositoryID, NetworkTask parent) throws InternalSvaceProjectException {
        super(parent);
        this.repositoryID = repositoryID;
        publish();
    }

    @Override
    protected void processInContext(NDTalker context) {
        context.addNetworkPacket(new SwitchRepositoryPacket(this));
        setAwaiting();
    }

    public String getRepoID() {
        return repositoryID;
    }

    @Override
    public void complete(NDTalker context) {
        context.pdcontext.setRepositorySet();
    }
}

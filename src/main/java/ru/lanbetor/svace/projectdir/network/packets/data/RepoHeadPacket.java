/*
 * Reports the head hash of the repository history to a pull task. It adds no payload beyond the
 * inherited hash header. On arrival it hands that hash, which may be null, to the PullAndSyncTask
 * the packet was delivered to.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.PullAndSyncTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class RepoHeadPacket extends ISvaceObjectPacket {

    public RepoHeadPacket(
            SvaceHash hash,
            long taskId
    ) {
        super(hash, PacketType.HISTORYHEADRESPONCE, taskId);
    }

    public RepoHeadPacket(
            SvaceInputStream sourceStream
    ) throws IOException {
        super(PacketType.HISTORYHEADRESPONCE, sourceStream);
    }

    @Override
    protected void doSendObjectWork(
            SvaceOutputStream out
    ) throws IOException, InterruptedException, SvaceProjectException {
        //do nothing
    }

    @Override
    public void applyToContext(
            NDTalker context,
            NetworkTask assignedTask
    ) throws InterruptedException, SvaceProjectException {
        // Only a PullAndSyncTask may receive this packet. Delivery to any other task is treated as
        // a protocol error and raises an exception.
        if (assignedTask instanceof PullAndSyncTask) {
            ((PullAndSyncTask) assignedTask).markHead(getSvaceHash(), context);
        } else {
            throw new InternalSvaceProjectException("Protocol error: telling about repository state to someone not asked for it");
        }
    }
}

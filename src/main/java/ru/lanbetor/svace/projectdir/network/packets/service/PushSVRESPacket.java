/*
 * Asks a peer to apply analysis results to a branch. The packet carries the branch, the source
 * build hash, the results hash and a snapshot name. The receiver calls the context's applySVRES
 * and sends the resulting Run back in a RunPacket carrying this packet's task ID.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.PushSvresTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;

public class PushSVRESPacket extends SimpleTaskPacket {
    private final String branch;
    private final SvaceHash sourceBuild;
    private final SvaceHash svresHash;
    private final String snapshotName;

    public PushSVRESPacket(PushSvresTask task, String branch, SvaceHash sourceBuild, SvaceHash svresHash, String snapshotName) {
        super(PacketType.PUSH_SVRES, task.getTaskID());
        this.branch = branch;
        this.sourceBuild = sourceBuild;

        this.svresHash = svresHash;
        this.snapshotName = snapshotName;
    }


    public PushSVRESPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.PUSH_SVRES, sourceStream);
        branch = sourceStream.readString();
        // Each hash is read with its expected object type. The order branch, source build,
        // results, snapshot must match doSendWork.
        sourceBuild = sourceStream.readHash(SvaceObjectsType.SOURCE_BUILD);
        svresHash = sourceStream.readHash(SvaceObjectsType.ANALYSIS_RESULTS_V1);
        snapshotName = sourceStream.readString();
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        // todo: handle remote preffered branch
        Run result = context.pdcontext.applySVRES(branch, svresHash, sourceBuild, snapshotName);
        // The reply reuses this packet's task ID.
        context.addNetworkPacket(new RunPacket(result, getTaskID(), context));
    }

    @Override
    protected void doSendWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(branch);
        stream.writeHash(sourceBuild);
        stream.writeHash(svresHash);
        stream.writeString(snapshotName);
    }
}

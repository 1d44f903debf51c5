/*
 * Asks the peer for the head of a named branch, tagged with a task ID. The receiver looks the head
 * up in its history container. If a head exists, it starts a TransferAndAssembleTask for it and
 * sends RepoHeadPacket and TaskCompletionPacket only when that task completes. Otherwise it sends
 * both packets immediately with a null head.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.RepoHeadPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.PullAndSyncTask;
import ru.lanbetor.svace.projectdir.network.tasks.TransferAndAssembleTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.HistoryContainer;

public class HistoryHeadRequestPacket extends SimpleTaskPacket {
    private final String remoteBranch;

    /* from client to server */
    public HistoryHeadRequestPacket(PullAndSyncTask tsk, String remoteBranch) {
        // The ID comes from the pull task, and the reply packets carry this same ID.
        super(PacketType.HISTORYHEADREQUEST, tsk.getTaskID());
        this.remoteBranch = remoteBranch;
    }

    public HistoryHeadRequestPacket(SvaceInputStream sourceStream) throws IOException {
        // The branch name is read after the base class fields, matching doSendWork.
        super(PacketType.HISTORYHEADREQUEST, sourceStream);
        remoteBranch = sourceStream.readString();
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) throws InterruptedException, SvaceProjectException {
        HistoryContainer historyContainer = context.pdcontext.getSession().getPool().getHistoryContainer();
        // head is null when the branch has no recorded head.
        SvaceHash head = historyContainer.getHistoryHead(remoteBranch).head;
        if (head != null) {
            // The task object is not kept here. Its complete override runs super.complete first,
            // so the head and the completion marker are queued only after the transfer task's own
            // completion work.
            new TransferAndAssembleTask(context, head) {
                @Override
                protected void complete(NDTalker context) throws InternalSvaceProjectException {
                    super.complete(context);
                    // Qualified so that this packet's task ID is used rather than any getTaskID
                    // the anonymous task inherits.
                    context.addNetworkPacket(new RepoHeadPacket(head, HistoryHeadRequestPacket.this.getTaskID()));
                    context.addNetworkPacket(new TaskCompletionPacket(HistoryHeadRequestPacket.this.getTaskID()));
                }
            };
        } else {
            // head is null on this path, so the peer receives a RepoHeadPacket with no head,
            // followed by completion.
            context.addNetworkPacket(new RepoHeadPacket(head, getTaskID()));
            context.addNetworkPacket(new TaskCompletionPacket(getTaskID()));
        }
    }

    @Override
    protected void doSendWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(remoteBranch);
    }
}

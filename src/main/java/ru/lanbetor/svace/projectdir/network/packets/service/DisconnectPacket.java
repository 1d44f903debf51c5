/*
 * Signals a disconnect and carries nothing beyond its type: the stream constructor reads nothing
 * and sendPacketWork writes nothing. On receipt, the talker's continueDisconnect is called.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public class DisconnectPacket extends INetworkPacket {
    public DisconnectPacket() {
        super(PacketType.DISCONNECT);
    }

    /**
     * The stream is left untouched because the sender writes no payload.
     */
    public DisconnectPacket(SvaceInputStream sourceStream) {
        super(PacketType.DISCONNECT);
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        context.continueDisconnect();
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {

    }
}

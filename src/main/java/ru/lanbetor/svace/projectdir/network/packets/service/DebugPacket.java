/*
 * Carries a single text message, which the receiver prints to standard error.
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

public class DebugPacket extends INetworkPacket {
    final String message;

    /**
     * Sends an empty message.
     */
    public DebugPacket() {
        this("");
    }

    public DebugPacket(String msg) {
        super(PacketType.DEBUG);
        message = msg;
    }

    /**
     * Reads the one string that sendPacketWork writes.
     */
    public DebugPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.DEBUG);
        message = sourceStream.readString();
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        System.err.println("message received: " + message);
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(message);
    }
}

/*
 * Carries one int, the number of remaining tasks; on receipt the talker stores it through
 * setPalTaskNum.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * Keeps number of remaining tasks of PAL
 */
public class PingPacket extends INetworkPacket {
    private final int taskStackSize;

    /**
     * Reads the single int that sendPacketWork writes.
     */
    public PingPacket(SvaceInputStream connection) throws IOException {
        super(PacketType.PING_PACKET);
        taskStackSize = connection.readInt();

    }

    public PingPacket(int taskSize) {
        super(PacketType.PING_PACKET);
        taskStackSize = taskSize;
    }

    public int getTaskStackSize() {
        return taskStackSize;
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) {
        context.setPalTaskNum(taskStackSize);
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream) throws IOException {
        stream.writeInt(taskStackSize);
    }


}

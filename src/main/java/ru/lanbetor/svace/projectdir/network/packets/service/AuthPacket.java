/*
 * Carries a login and a password as two strings, written and read in the same order. On receipt,
 * both are passed with the talker to the context's processAuthData.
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

public class AuthPacket extends INetworkPacket {

    private final String login;
    private final String pass;

    /* from client to server */
    public AuthPacket(String[] data) {
        super(PacketType.AUTH_DATA);
        login = data[0];
        pass = data[1];
    }

    /* just read */
    public AuthPacket(SvaceInputStream sourceStream) throws IOException{
        super(PacketType.AUTH_DATA);
        // Read order must match the write order in sendPacketWork.
        login = sourceStream.readString();
        pass = sourceStream.readString();
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        // checking Auth
        context.pdcontext.processAuthData(login, pass, context);
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(login);
        stream.writeString(pass);
    }
}

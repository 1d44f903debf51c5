/*
 * Carries two salt strings. On receipt, the talker's auth provider is initialized with both salts.
 * Its getData result is then queued back on the same talker as an AuthPacket.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public class AuthRequestPacket extends INetworkPacket {
    private final String serverSalt;
    private final String sessionSalt;

    public AuthRequestPacket(String serverSalt, String sessionSalt) {
        super(PacketType.AUTH_REQUIRED);
        this.serverSalt = serverSalt;
        this.sessionSalt = sessionSalt;
    }

    public AuthRequestPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.AUTH_REQUIRED);
        // Read order mirrors the write order in sendPacketWork: server salt first, then session
        // salt.
        serverSalt = sourceStream.readString();
        sessionSalt = sourceStream.readString();
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        // generate hashSalt
        IAuthProvider provider = context.pdcontext.getAuthProvider();
        // init runs before getData, so the data sent back is produced after the provider has
        // received both salts.
        provider.init(serverSalt, sessionSalt);

        String[] data = provider.getData();
        // The reply goes out through the same talker that received this packet.
        context.addNetworkPacket(new AuthPacket(data));
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(serverSalt);
        stream.writeString(sessionSalt);
    }
}

/*
 * Reads packets from the input stream on the listening thread until the thread is interrupted or a
 * read fails. DisconnectPackets are applied at once on this thread, and all other packets go to
 * the talker's worker queue. Every exit after the barrier calls shutdown, with a failure only when
 * a read or apply went wrong.
 */
package ru.lanbetor.svace.projectdir.network.workers;

import java.io.IOException;
import java.util.concurrent.CyclicBarrier;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;

class TalkersEar implements Runnable{

    private final SvaceInputStream sourceStream;
    private final CyclicBarrier starterBarrier;
    private final NDTalker talker;


    public TalkersEar(SvaceInputStream stream, CyclicBarrier startupBarrier, NDTalker talkerInstance) {
        this.sourceStream = stream;
        this.starterBarrier = startupBarrier;
        this.talker = talkerInstance;
    }


    @Override
    //одновременно может быть запущен только один экземпляр для потока данных
    public synchronized void run() {

        SvaceProjectException failure = null;

        try {
            starterBarrier.await();
        } catch (Exception e) {
            // A broken barrier ends the thread without calling shutdown.
            return;
        }


        loop:
        while (!Thread.interrupted()) {
            try {
                INetworkPacket data = INetworkPacket.readFrom(sourceStream);

                if (data.getPacketType() == PacketType.DISCONNECT) {
                    // Applied here, so disconnect negotiation does not wait behind packets queued
                    // for the worker.
                    data.applyToContext(talker, null);
                } else {
                    talker.receivePacket(data);
                }
            } catch (SvaceProjectException e) {
                failure = e;
                break loop;
            } catch (IOException e) {
                // Once disconnect has started, a read error is expected from the peer closing, so
                // no failure is recorded.
                if (!talker.isDisconnecting()) {
                    failure = new SvaceProjectException("Network error occurred: " + e.toString(), "Check your connection");
                }
                break loop;
            } catch (Exception e) {
                failure = new InternalSvaceProjectException("Error occurred: " + e.toString(), e);
                break loop;
            }
        }

        // Also reached on interrupt, with failure still null, which stops the talker without
        // storing an error.
        talker.shutdown(failure);
    }
}

/*
 * Sends an SvaceProjectException across the wire as message, advice, frame count, and then class,
 * method, file and line for each frame. The receiver prefixes the message with "Remote server
 * error: " and rebuilds the exception with the sender's frames. applyToContext throws it, so the
 * remote failure surfaces locally as an SvaceProjectException.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public class ErrorPacket extends INetworkPacket {
    private final SvaceProjectException cause;

    public ErrorPacket(SvaceProjectException e) {
        super(PacketType.ERROR);
        cause = e;
    }

    public ErrorPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.ERROR);
        String message = "Remote server error: " + sourceStream.readString();
        String advice = sourceStream.readString();
        cause = new SvaceProjectException(message, advice);

        // A negative count is rejected before the loop; a count of 0 gives an empty trace.
        final int traceLength = sourceStream.readInt();
        if (traceLength < 0) {
            throw new IOException("Incorrect stack trace length: " + traceLength);
        }
        List<StackTraceElement> trace = new ArrayList<StackTraceElement>();
        for (int i = 0; i < traceLength; i++) {
            // Java evaluates arguments left to right, so the reads consume class, method, file and
            // line in the order sendPacketWork writes them.
            trace.add(new StackTraceElement(
                    sourceStream.readString(), sourceStream.readString(), sourceStream.readString(), sourceStream.readInt()));
        }
        // Replaces the trace captured at construction with the sender's frames.
        cause.setStackTrace(trace.toArray(new StackTraceElement[trace.size()]));
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask)
            throws InterruptedException, SvaceProjectException {
        // the remote error is rethrown as-is
        throw cause;
    }

    @Override
    protected void sendPacketWork(SvaceOutputStream stream)
            throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(cause.getMessage());
        stream.writeString(cause.getAdvice());
        final StackTraceElement[] data = cause.getStackTrace();
        // The count goes first so that the receiver knows how many frames follow.
        stream.writeInt(data.length);
        for (StackTraceElement elem : data) {
            stream.writeString(elem.getClassName());
            stream.writeString(elem.getMethodName());
            stream.writeString(elem.getFileName());
            stream.writeInt(elem.getLineNumber());
        }
    }
}

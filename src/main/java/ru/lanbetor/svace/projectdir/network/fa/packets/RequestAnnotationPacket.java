/*
 * Carries one text query for a fast-analysis provider across the network and answers it on the
 * receiving side. The sender builds the packet from a task id and a query string. doSendWork
 * writes the query, and the stream constructor reads it back after the superclass has taken its
 * share of the stream. On arrival, applyToContext picks a provider call by the query's prefix. It
 * always queues a ResponseAnnotationPacket under the same task id, carrying the result bytes or an
 * error message.
 */
package ru.lanbetor.svace.projectdir.network.fa.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.IFastAnalysisProvider;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.util.Utils;

/**********************************************************************************************************************
 This packet requests client for an annotation, i.e. it is ANNOTATION request.
 **********************************************************************************************************************/
public class RequestAnnotationPacket extends SimpleTaskPacket {

    // ============================================================================
    // |                                 ALIENATED                                |
    // ============================================================================

    private final String request;

    public RequestAnnotationPacket(long taskID, String request) {
        super(PacketType.ANNOTATION_REQUEST, taskID);
        this.request = request;
    }

    public RequestAnnotationPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.ANNOTATION_REQUEST, sourceStream);
        // Read only after the superclass constructor has consumed its fields, so this order must
        // match the order doSendWork writes in.
        request = sourceStream.readString();
    }

    @Override
    protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException, SvaceProjectException {
        stream.writeString(request);
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) throws InterruptedException, SvaceProjectException {
        IFastAnalysisProvider provider = context.pdcontext.getAnnotations();
        // Both stay null when the query matches none of the branches below, so the reply then
        // carries neither bytes nor a problem.
        byte[] result = null;
        String problem = null;
        try
        {
            if (request.startsWith("file:"))
            {
                result = provider.getData(request.substring("file:".length()));
            }
            else if (request.startsWith("annot:"))
            {
                result = provider.getAnnotation(request.substring("annot:".length()));
            }
            else if (request.startsWith("proc-res:")) {
                String target = getTarget();
                // Example: for "proc-res:x86:targ-end:foo", getTarget yields "x86" and the
                // procedure id starts just past the marker, giving "foo"; a query without the
                // marker makes substring throw, and the catch turns that into a problem message.
                int beginInd = request.indexOf(":targ-end:") + ":targ-end:".length();
                String procId = request.substring(beginInd);
                result = provider.getProcAnalysisRes(procId, target);
            }
            else if (request.equals("full-analysis-src-dir")) {
                String srcDir = provider.getProjectSrcDir();
                if(srcDir == null)
                {
                    result = null;
                }
                else
                {
                    // The directory path travels as UTF-8 bytes; a null directory is left as a
                    // null result instead.
                    result = Utils.toUTF8(srcDir);
                }
            }
        }
        catch(Exception e)
        {
            // toString is used when there is no message, so problem is never null here and the
            // reply always takes its error branch.
            String message = e.getMessage();
            if(message == null)problem = e.toString();
            else problem = message;
            context.log(e);
        }
        // Queued on success and failure alike, so the task waiting on the peer always receives an
        // answer for this id.
        ResponseAnnotationPacket packet = new ResponseAnnotationPacket(getTaskID(), result, problem);
        context.addNetworkPacket(packet);
    }

    /**
     * Returns the text between "proc-res:" and the first ":targ-end:".
     */
    private String getTarget() {
        int beginInd = "proc-res:".length();
        int endInd = request.indexOf(":targ-end:");
        String target = request.substring(beginInd, endInd);
        return target;
    }

}

/*
 * Asks the peer for the hash of its task-completion object and answers that request on arrival.
 * The packet carries nothing beyond the superclass's own fields. applyToContext asks the provider
 * for the hash. When one exists, it starts a TransferAndAssembleTask for that hash and queues the
 * ResponseAnnotationResultsPacket only from the task's complete override, so the reply follows the
 * transfer. When there is no hash, it replies at once with the error message.
 */
package ru.lanbetor.svace.projectdir.network.fa.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.IFastAnalysisProvider;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.TransferAndAssembleTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

/**********************************************************************************************************************
 This packet requests client for complete annotations results.
 **********************************************************************************************************************/
public class RequestAnnotationResultsPacket extends SimpleTaskPacket {

    // ============================================================================
    // |                                 ALIENATED                                |
    // ============================================================================

    public RequestAnnotationResultsPacket(long taskID) {
        super(PacketType.ANNOTATION_RES_REQUEST, taskID);
    }

    public RequestAnnotationResultsPacket(SvaceInputStream sourceStream) throws IOException {
        super(PacketType.ANNOTATION_RES_REQUEST, sourceStream);
    }

    /**
     * Writes nothing of its own, matching the stream constructor, which reads nothing beyond the
     * superclass fields.
     */
    @Override
    protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException, SvaceProjectException {}

    @Override
    public void applyToContext(NDTalker context, NetworkTask assignedTask) throws InterruptedException, SvaceProjectException {
        IFastAnalysisProvider provider = context.pdcontext.getAnnotations();
        SvaceHash result = null;
        String problem = null;
        try
        {
            result = provider.getTaskCompletionObjectHash();
        }
        catch(Exception e)
        {
            // getMessage may return null, and then the reply carries neither a hash nor a problem
            // text.
            problem = e.getMessage();
        }
        if(result != null)
        {
            // result is assigned inside the try block and so cannot be captured by the anonymous
            // class; this final copy can.
            SvaceHash finalResult = result;
            // The task is not kept in a variable; the only effect relied on here is the reply sent
            // from its complete override.
            new TransferAndAssembleTask(context, result){
                @Override
                protected void complete(NDTalker context) throws InternalSvaceProjectException {
                    // The base completion runs first, and the reply is queued after it.
                    super.complete(context);
                    // Qualified with the outer instance so the reply carries this request packet's
                    // task id rather than anything the anonymous task defines.
                    context.addNetworkPacket(new ResponseAnnotationResultsPacket(RequestAnnotationResultsPacket.this.getTaskID(), finalResult.getByteHash(), null));
                }
            };
        }
        else
        {
            // No hash was obtained, so no transfer is started and the problem text, which may be
            // null, is sent straight back.
            context.addNetworkPacket(new ResponseAnnotationResultsPacket(getTaskID(), null, problem));
        }

    }

}

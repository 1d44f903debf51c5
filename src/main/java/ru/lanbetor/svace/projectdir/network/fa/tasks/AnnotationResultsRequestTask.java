/*
 * Child task of RequestManagerTask that fetches the hash of the peer's task-completion object for
 * a waiting caller. After publishing itself, it sends a RequestAnnotationResultsPacket under its
 * own id in processInContext and marks itself awaiting. The matching
 * ResponseAnnotationResultsPacket calls takeResponse with raw hash bytes or a problem text.
 * takeResponse rebuilds the hash, stores both outputs in the caller's references and releases the
 * zero-permit semaphore that RequestManagerTask.queryResults returned.
 */
package ru.lanbetor.svace.projectdir.network.fa.tasks;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.packets.RequestAnnotationResultsPacket;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

/**********************************************************************************************************************
 This task is responsible for requesting and receiving anotations results
 **********************************************************************************************************************/
public class AnnotationResultsRequestTask extends NetworkTask {

    // ============================================================================
    // |                                 ALIENATED                                |
    // ============================================================================

    private final AtomicReference<SvaceHash> receiver;
    /**
     * Receives the error text from the peer, or null when a hash arrived.
     */
    private final AtomicReference<String> problemReceiver;

    public AnnotationResultsRequestTask(AtomicReference<SvaceHash> receiver, AtomicReference<String> problemReceiver, RequestManagerTask parent) throws InternalSvaceProjectException {
        super(parent);
        this.receiver = receiver;
        this.problemReceiver = problemReceiver;
        publish();
    }

    // ==============================================================================
    // |                                   SYNC                                     |
    // ==============================================================================
    Semaphore semaphore = new Semaphore(0);

    // ==============================================================================
    // |                               NETWORK TASK                                 |
    // ==============================================================================


    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        // The packet carries only this task's id, which the reply uses to find its way back here.
        RequestAnnotationResultsPacket requestAnnotationResultsPacket = new RequestAnnotationResultsPacket(getTaskID());
        context.addNetworkPacket(requestAnnotationResultsPacket);
        setAwaiting();
    }

    /**
     * Runs when the reply packet is applied; the semaphore release at the end is the caller's only
     * signal that the outputs are ready.
     */
    public synchronized void takeResponse(byte[] payload, String problem) throws SvaceProjectException {
        wakeOnResponce();
        // No payload means no hash, and the problem reference below carries whatever text came
        // with the reply.
        if(payload == null) receiver.set(null);
        else
        {
            // The session's object pool is flushed before the hash is handed out, so the caller is
            // only woken after the flush has run.
            context.pdcontext.getSession().getPool().flush();
            // The bytes come from getByteHash on the peer and are rebuilt here as a
            // TASK_COMPLETION hash.
            receiver.set(SvaceHash.makeSvaceHash(payload, SvaceObjectsType.TASK_COMPLETION));
        }
        problemReceiver.set(problem);
        setComplete();
        // Released last, after completion, so a caller blocked on acquire sees both references
        // filled.
        semaphore.release();
    }
}

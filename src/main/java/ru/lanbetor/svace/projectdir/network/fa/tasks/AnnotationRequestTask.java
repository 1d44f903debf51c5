/*
 * Child task of RequestManagerTask that performs one annotation query and hands the answer to a
 * blocked caller. The constructor stores the query and two caller-owned output references, then
 * publishes the task. processInContext sends a RequestAnnotationPacket under this task's id and
 * marks the task awaiting. When the matching ResponseAnnotationPacket arrives, takeResponse fills
 * the references, completes the task and releases the semaphore that RequestManagerTask.query
 * returned to the caller.
 */
package ru.lanbetor.svace.projectdir.network.fa.tasks;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.fa.packets.RequestAnnotationPacket;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**********************************************************************************************************************
 This task is responsible for requesting and receiving anotations (files, annotation data)
 **********************************************************************************************************************/
public final class AnnotationRequestTask extends NetworkTask {

    private final String query;
    private final AtomicReference<byte[]> receiver;
    private final AtomicReference<String> problemReceiver;

    public AnnotationRequestTask(String procId, AtomicReference<byte[]> receiver, AtomicReference<String> problemReceiver, RequestManagerTask parent) throws InternalSvaceProjectException {
        super(parent);
        // Holds the whole request string, prefix included, even though the parameter is named
        // procId.
        query = procId;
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
        RequestAnnotationPacket requestAnnotationPacket = new RequestAnnotationPacket(getTaskID(), query);
        context.addNetworkPacket(requestAnnotationPacket);
        // The task now waits until takeResponse is called from the response packet.
        setAwaiting();
    }

    /**
     * The semaphore starts with zero permits, so a caller's acquire blocks until this method runs.
     */
    public synchronized void takeResponse(byte[] payload, String problem) throws InternalSvaceProjectException {
        wakeOnResponce();
        // Both references are set before the release below, so a caller woken by it reads this
        // response's values.
        receiver.set(payload);
        problemReceiver.set(problem);
        setComplete();
        semaphore.release();
    }
}

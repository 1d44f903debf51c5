/*
 * Long-lived parent task under which annotation queries and results requests run as children. The
 * constructor publishes the task with the given context. Its first processInContext call releases
 * the initializer semaphore, moves to the running state and resumes after children. While running,
 * expectsExtraChildren lets query and queryResults attach new child tasks, each returning a
 * semaphore the caller acquires before reading its references. complete switches to shutting down,
 * declares that no more children will come and finishes the task.
 */
package ru.lanbetor.svace.projectdir.network.fa.tasks;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

/**********************************************************************************************************************
 This task keeps connection with a fast analysis slave node
 **********************************************************************************************************************/
public final class RequestManagerTask extends NetworkTask {
    private STATE state = STATE.INITIALIZING;
    /**
     * Released once, when the task is first processed, so whoever waits on it knows queries can
     * now be issued.
     */
    private final Semaphore completeInitializer;

    public RequestManagerTask(NDTalker context, Semaphore completeInitializer) throws InternalSvaceProjectException {
        super(null, null, context);
        this.completeInitializer = completeInitializer;
        publish();
    }

    /**
     * The child publishes itself in its constructor; the caller should acquire the returned
     * semaphore before reading receiver and problemReceiver.
     */
    public synchronized Semaphore query(String procId, AtomicReference<byte[]> receiver, AtomicReference<String> problemReceiver) throws InternalSvaceProjectException {
        AnnotationRequestTask t = new AnnotationRequestTask(procId, receiver, problemReceiver, this);
        return t.semaphore;
    }

    public synchronized Semaphore queryResults(AtomicReference<SvaceHash> receiver, AtomicReference<String> problemReceiver) throws InternalSvaceProjectException
    {
        // Same pattern as query: the caller blocks on the returned semaphore until the hash or the
        // problem has been stored.
        return new AnnotationResultsRequestTask(receiver, problemReceiver, this).semaphore;
    }

    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        switch (state){
            case INITIALIZING:
                // The initializer is released before the state changes and resumeAfterChildren
                // runs.
                completeInitializer.release();
                state = STATE.RUNNNING;
                resumeAfterChildren();
                break;
            // Later calls do nothing; all work happens in the child tasks.
            case RUNNNING: break;
            case SHUTTING_DOWN: break;
        }
    }

    @Override
    protected boolean expectsExtraChildren() {
        // Only the running state keeps the task open for new children; in the initializing and
        // shutting-down states it reports false.
        if( state == STATE.RUNNNING) return true;
        return false;
    }

    /**
     * The state is set first, so expectsExtraChildren already reports false by the time
     * noMoreChildren and setComplete run.
     */
    public synchronized void complete() throws InternalSvaceProjectException {
        state = STATE.SHUTTING_DOWN;
        noMoreChildren();
        setComplete();
    }

    enum STATE {
        INITIALIZING, RUNNNING, SHUTTING_DOWN
    }
}

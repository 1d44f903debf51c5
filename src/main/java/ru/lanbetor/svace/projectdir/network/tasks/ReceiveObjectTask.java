package ru.lanbetor.svace.projectdir.network.tasks;

import java.util.Collection;
import java.util.LinkedList;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.data.ObjectAndTaskRequestPacket;
import ru.lanbetor.svace.projectdir.network.packets.data.OperateSvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.packets.service.TaskCompletionPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.util.Pair;

/**
 * Brings one object and its closure into the local pool. It asks the peer for what is missing and
 * starts one loader per incomplete dependency.
 */
public final class ReceiveObjectTask extends NetworkTask {

    public enum ReceiveType {UNKNOWN, OBJECT_AND_CLOSURE_REMAINS, CLOSURE_REMAINS, COMPLETE};

    private final SvaceHash hash;

    private ReceiveType remaining;
    /**
     * True only when no remote task ID was given. Such a task was started locally, so its first
     * request is an ObjectAndTaskRequestPacket rather than a reply to a remote task.
     */
    private boolean mustConstructTransferTask = false;

    private SvaceObject extractedObject = null;

    /**
     * Kept because complete sends its packet through the context of the last processInContext
     * pass.
     */
    private NDTalker assignedContext = null;

    public ReceiveObjectTask(SvaceHash svaceHash, SvaceObject extractedObject, NetworkTask parent, NDTalker context)
                                                                    throws InternalSvaceProjectException {
        this(svaceHash, extractedObject, parent, context, null);
    }
    /*
     * does not recieve closure as it does when somebody transfers it
     * uses to react to incoming remote operations and such
     */
    public ReceiveObjectTask(SvaceHash svaceHash, SvaceObject extractedObject, NetworkTask parent, NDTalker context, Long taskID)
                                                                    throws InternalSvaceProjectException {
        super(taskID, parent, context);
        hash = svaceHash;
        // A supplied object skips the pool lookup, so only its closure remains to be checked.
        remaining = extractedObject != null ? ReceiveType.CLOSURE_REMAINS : ReceiveType.OBJECT_AND_CLOSURE_REMAINS;
        this.extractedObject = extractedObject;
        if(taskID==null)
            this.mustConstructTransferTask=true;
        publish();
    }

    /*
     * it is ok:
     * it tries to extract copy object from db,
     * if it fail to do this it requests remote peer for object
     * oherwise it requests remote peer for closure if one does not complete
     *
     * XXX: will not allow remote peer to extract closure if we have it complete. Always requests remote closure parts.
     * If we want to send DOWN in a single shot with some sort of confirmation - it is to be implemented
     * probably through partially transferred object NDTalker map / closure first-pass like now to
     * enforce bottom-up tree integrity in our local database or current database-aware packet preprocessing (reverse order)
     *
     * XXX: object partiality does not envolve only closure (it may collect transformed stuff incrementally later)
     * so need to store set of incomplete objects for remote peer
     *
     */
    @Override
    protected void processInContext(NDTalker context) throws SvaceProjectException {
        assignedContext = context;

        Collection<Pair<SvaceHash, SvaceObject>> nonFullChildren = new LinkedList<>();
        OperateSvaceObjectPacket.Subtype responceType = OperateSvaceObjectPacket.Subtype.RESPONCE_NEED;

        // The pool is consulted only when no object was supplied or received.
        if (extractedObject == null)
            extractedObject = context.getPool().getObject(hash);

        if (extractedObject != null) {
            responceType = OperateSvaceObjectPacket.Subtype.RESPONCE_COMPLETE;
            // Only a non-complete closure is scanned. Each dependency that is absent or itself
            // incomplete is queued together with its local copy, which may be null.
            if (extractedObject.getClosureStatus() != SvaceObject.ClosureStatus.COMPLETE) {
                for (SvaceHash dep : extractedObject.getClosure()) {
                    SvaceObject child = null;
                    try {
                        child=context.getPool().getObject(dep);
                    } catch (SvaceProjectException e) {
                        throw e;
                    }
                    if (child == null || child.getClosureStatus() != SvaceObject.ClosureStatus.COMPLETE) {
                        nonFullChildren.add(new Pair<>(dep, child));
                    }
                }
                if (!nonFullChildren.isEmpty()) {
                    responceType = OperateSvaceObjectPacket.Subtype.RESPONCE_PARTIAL;
                }
            }
        }

        // The object is present and every dependency is complete, so nothing needs to be
        // requested.
        if(responceType == OperateSvaceObjectPacket.Subtype.RESPONCE_COMPLETE) {
            setComplete();
            return;
        }

        // Only the first request of a locally started task uses ObjectAndTaskRequestPacket.
        // Clearing the flag also makes complete send a TaskCompletionPacket.
        if (mustConstructTransferTask) {
            mustConstructTransferTask=false;
            // requesting object and closure
            context.addNetworkPacket(new ObjectAndTaskRequestPacket(hash,
                                                                    remaining,
                                                                    this.getTaskID(),
                                                                    parents.get(0).getTaskID())); // NetworkTaskProcessor must be aware of this case
        } else {
            context.addNetworkPacket(new OperateSvaceObjectPacket(responceType, hash, getTaskID())); // (== remote outgoing task ID here)
        }
        if (responceType == OperateSvaceObjectPacket.Subtype.RESPONCE_PARTIAL) {

            for (Pair<SvaceHash, SvaceObject> missedChildPair : nonFullChildren) {
                // Lookup and insert happen under one lock, so a dependency already being fetched
                // is reused as a child instead of getting a second loader.
                synchronized (context.requestedObjects) {
                    NetworkTask possibleLoader = context.requestedObjects.get(missedChildPair.first());
                    if (possibleLoader == null) {
                        possibleLoader = new ReceiveObjectTask(missedChildPair.first(), missedChildPair.second(), this, context);
                        context.requestedObjects.put(missedChildPair.first(), possibleLoader);
                    } else {
                        addChild(possibleLoader);
                    }
                }
            }
            // After a partial response the task finishes when all loader children do. Otherwise it
            // waits for the peer.
            completeAfterChildren();
        } else {
            setAwaiting();
        }
    }

    @Override
    public String toString(){ // DEBUG
        // The hash is appended only to the first line; for example, "Task 5\nchild" becomes "Task
        // 5 <hash>\nchild".
        String[] preString = super.toString().split("\n", 2);

        String result = preString[0] + " " + hash.toString();
        if (preString.length > 1) {
            result = result + "\n" + preString[1];
        }

        return result;
    }

    @Override
    protected void complete(NDTalker context) {
        // A task still holding the flag never sent a request, so there is no remote counterpart to
        // notify.
        if (!mustConstructTransferTask) {
            assignedContext.addNetworkPacket(new TaskCompletionPacket(this.getTaskID()));
        }
    }

    /*
     * it is more convinient for touch-object task to have only packets feed-backed here
     */
    public void acceptObject(SvaceObject object, NDTalker context) throws SvaceProjectException {
        // Objects with another hash are ignored, as is anything arriving after the object itself
        // was received. A match is stored, its closure status picks the next state, and the task
        // runs again.
        if (object.getHash().equals(hash) && remaining == ReceiveType.OBJECT_AND_CLOSURE_REMAINS) {
            ProjectDirectoryPool pool = context.getPool();
            pool.addObject(object);
            remaining = object.getClosureStatus() == SvaceObject.ClosureStatus.COMPLETE ? ReceiveType.COMPLETE : ReceiveType.CLOSURE_REMAINS;
            extractedObject = object;
            processInContext(context);
        }
    }
}

/*
 * Asks the peer to join a remote task started for an object hash. Processing sends a JOIN
 * RemoteTaskPacket under this task's ID and then waits for a response. On success, processResults
 * sets success, starts a ReceiveObjectTask for the result hash and another for the zip hash if one
 * is given, and completes once those children finish. On failure, processFail wakes the task and
 * completes it with success still false. The run-status callbacks are only stored and returned.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.RemoteTaskPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

public final class JoinStartedTask extends NetworkTask {
	private final SvaceHash objectHash;
	private final SvaceRunStatusCallbacks rcb;
	/**
	 * Stays false when processFail ends the task.
	 */
	public boolean success = false;

	public JoinStartedTask(SvaceHash objectHash, NetworkTask parent, SvaceRunStatusCallbacks rcb, NDTalker context)
			throws InternalSvaceProjectException {
		super(null, parent, context);
		this.objectHash = objectHash;
		this.rcb = rcb;
		publish();
	}

	@Override
	protected void processInContext(NDTalker context) {
		context.addNetworkPacket(new RemoteTaskPacket(objectHash, RemoteTaskPacket.TaskActions.JOIN, getTaskID()));
		// After this the status is AWAITING_RESPONCE, and setComplete cannot run until the task is
		// woken.
		setAwaiting();
	}

	public SvaceRunStatusCallbacks getCallbacks() {
		return rcb;
	}

	public synchronized void processResults(SvaceHash result, SvaceHash zipHash, NDTalker context)
			throws InternalSvaceProjectException {
		success = true;
		// The ReceiveObjectTask constructor receives this task as parent.
		new ReceiveObjectTask(result, null, this, context, null);
		if (zipHash != null) {
			new ReceiveObjectTask(zipHash, null, this, context, null);
		}
		completeAfterChildren();
	}

	public synchronized void processFail(NDTalker context) throws InternalSvaceProjectException {
		// The wake is needed because setComplete expects PROCESSING, and the task has sat in
		// AWAITING_RESPONCE since the JOIN was sent.
		wakeOnResponce();
		setComplete();
	}
}

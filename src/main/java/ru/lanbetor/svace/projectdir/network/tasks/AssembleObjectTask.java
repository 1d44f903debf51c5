/*
 * On processing, asks the talker's pool to assemble the object with the given hash and then
 * completes at once. Completion queues a TaskCompletionPacket carrying this task's ID, which is
 * the ID the caller passed in, or a random one if null.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.TaskCompletionPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public final class AssembleObjectTask extends NetworkTask {
	private final SvaceHash hash;

	public AssembleObjectTask(NDTalker context, NetworkTask parent, SvaceHash svaceHash, Long taskID)
			throws InternalSvaceProjectException {
		super(taskID, parent, context);
		hash = svaceHash;
		publish();
	}

	@Override
	protected void processInContext(NDTalker context) throws SvaceProjectException {
		context.getPool().assemble(hash);
		// If assemble throws, this line is skipped and no completion packet is sent.
		setComplete();
	}

	@Override
	protected void complete(NDTalker context) {
		// Does not call super.complete, whose NetworkTask body is empty.
		context.addNetworkPacket(new TaskCompletionPacket(getTaskID()));
	}
}

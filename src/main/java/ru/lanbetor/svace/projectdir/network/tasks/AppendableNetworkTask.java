/*
 * Acts as a parentless task with a generated ID that registers itself on construction and stays
 * open while expectsMoreChildren is true, so other tasks can attach as children. When processed,
 * it waits for completion. It completes and runs the listener only after noMoreChildren has been
 * called and every tracked child has finished.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * Network task that keeps waiting for children until no more are expected,
 * then runs the completion listener.
 *
 */
public final class AppendableNetworkTask extends NetworkTask {
	private final Runnable onComplete;

	public AppendableNetworkTask(NDTalker context, Runnable completeListener) throws InternalSvaceProjectException {
		super(null, null, context);
		onComplete = completeListener;
		// Set before publish so the task cannot reach completion before callers attach children.
		expectsMoreChildren = true;
		publish();
	}

	@Override
	protected void processInContext(NDTalker context) throws SvaceProjectException {
		completeAfterChildren();
	}

	@Override
	protected void complete(NDTalker context) throws InternalSvaceProjectException {
		super.complete(context);
		// Runs inside setComplete, with this task's lock held and before its status becomes
		// COMPLETE.
		if (onComplete != null)
			onComplete.run();
	}
}

/*
 * Base for tasks run by an NDTalker that can be nested as parents and children. Each task gets an
 * assigned or random nonzero ID, links itself under its parent on construction, and must be
 * published, which moves it from PREPARE to PROCESSING and registers it. doWork runs
 * processInContext only in PROCESSING and only once the project context reports no init task. The
 * subclass then completes, waits for a peer response, or waits for children. Completion notifies
 * the talker and each parent, which may resume or complete when its last child is gone and none
 * are expected.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;

public abstract class NetworkTask {
	/**
	 * PREPARE lasts until publish, and doWork runs work only in PROCESSING. Both
	 * *_AWAITING_CHILDREN states return to PROCESSING once children are gone, and
	 * COMPLETE_AWAITING_CHILDREN then goes straight on to complete.
	 */
	private enum TaskStatus {
		PREPARE,
		PROCESSING,
		AWAITING_RESPONCE,
		RESUME_AWAITING_CHILDREN,
		COMPLETE_AWAITING_CHILDREN,
		COMPLETE
	}

	public volatile boolean IS_INTERESTING = false;// Enables status change tracing

	private volatile TaskStatus status = TaskStatus.PREPARE;
	private volatile boolean published = false;

	/**
	 * One Random is shared by every task; ID uniqueness is not checked here.
	 */
	private static final Random idGenerator = new Random();
	private final long uniqTaskID;

	/**
	 * A task may have several parents, and each is told when it completes.
	 */
	protected final List<NetworkTask> parents;
	/**
	 * Holds only unfinished children; each one is removed when it reports completion.
	 */
	private final Collection<NetworkTask> children = new HashSet<>();
	protected final NDTalker context;
	
	private boolean requiresCommonCheck = true;
	/**
	 * While true, a task waiting on children will not move on even when none are left;
	 * noMoreChildren clears it.
	 */
	@SuppressWarnings("WeakerAccess")
	volatile boolean expectsMoreChildren = false;

	public NetworkTask(NetworkTask parent) throws InternalSvaceProjectException {
		this(null, parent);
	}

	public NetworkTask(Long assignedID, NetworkTask parent) throws InternalSvaceProjectException {
		// The parent must be non-null, because its context is read here.
		this(assignedID, parent, parent.context);
	}

	public NetworkTask(Long assignedID, NetworkTask parent, NDTalker context) throws InternalSvaceProjectException {
		if (assignedID == null) {
			// Generated IDs are never zero
			long newID = 0;
			for (; newID == 0; newID = idGenerator.nextLong())
				;
			uniqTaskID = newID;
		} else
			uniqTaskID = assignedID;
		parents = new LinkedList<>();
		// Linking happens before publish. addChild throws if the parent is already COMPLETE.
		if (parent != null)
			parent.addChild(this);
		this.context = context;
	}

	/**
	 * Subclasses call this as the last constructor step, so their fields are set before the talker
	 * sees the task.
	 */
	public synchronized void publish() throws InternalSvaceProjectException {
		if (published)
			throw new InternalSvaceProjectException("Task was published twice!");
		published = true;
		setStatus(TaskStatus.PROCESSING);
		context.registerTask(this);
	}

	public final long getTaskID() {
		return uniqTaskID;
	}

	public synchronized void addChild(NetworkTask innerTask) throws InternalSvaceProjectException {
		if (status == TaskStatus.COMPLETE) {
			throw new InternalSvaceProjectException("Illegal state");
		}
		// A child that has already completed is not tracked, so the parent never waits for it.
		if (innerTask.status != TaskStatus.COMPLETE) {
			children.add(innerTask);
			innerTask.addParent(this);
		}
	}

	private void addParent(NetworkTask networkTask) {
		parents.add(networkTask);
	}

	/**
	 * Returns true only if processInContext ran; false means nothing to do in this state, or the
	 * work was deferred behind an init task.
	 */
	public final synchronized boolean doWork() throws SvaceProjectException {
		switch (status) {
		case PREPARE:
			throw new InternalSvaceProjectException("Task was not properly initialized");
		case PROCESSING:
			if (checkContext(context)) {
				processInContext(context);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	public final synchronized void setAwaiting() {
		ShorthandUtils.checkStrict(status == TaskStatus.PROCESSING);
		setStatus(TaskStatus.AWAITING_RESPONCE);
	}

	public final synchronized void resumeAfterChildren() {
		ShorthandUtils.checkStrict(status == TaskStatus.PROCESSING);
		// With no children and none expected, the status stays PROCESSING, so a later doWork runs
		// processInContext again.
		if (children.size() != 0 || expectsExtraChildren())
			setStatus(TaskStatus.RESUME_AWAITING_CHILDREN);
	}

	public final synchronized void completeAfterChildren() throws InternalSvaceProjectException {
		ShorthandUtils.checkStrict(status == TaskStatus.PROCESSING);
		// With zero children and none expected, the task completes right here; otherwise the last
		// childComplete or noMoreChildren finishes it.
		if (children.size() == 0 && !expectsExtraChildren())
			setComplete();
		else
			setStatus(TaskStatus.COMPLETE_AWAITING_CHILDREN);
	}

	public final synchronized void wakeOnResponce() {
		ShorthandUtils.checkStrict(status == TaskStatus.AWAITING_RESPONCE);
		setStatus(TaskStatus.PROCESSING);
	}

	protected void complete(NDTalker context) throws InternalSvaceProjectException {
	}

	/**
	 * Steps run in order: the subclass hook, status COMPLETE, then the talker and each parent are
	 * notified. A parent may complete in turn, cascading upward while this lock is held.
	 */
	public final synchronized void setComplete() throws InternalSvaceProjectException {
		ShorthandUtils.checkStrict(status == TaskStatus.PROCESSING);
		complete(context);
		setStatus(TaskStatus.COMPLETE);
		context.complete(this);
		for (NetworkTask parent : parents)
			parent.childComplete(this);
	}

	private synchronized void childComplete(NetworkTask newNetworkTask) throws InternalSvaceProjectException {
		boolean done = children.remove(newNetworkTask);
		if (!done)
			throw new InternalSvaceProjectException("Removing unexistent children");
		if (children.size() == 0 && !expectsExtraChildren()) {
			switch (status) {
			// Returning to PROCESSING lets doWork run processInContext again.
			case RESUME_AWAITING_CHILDREN:
				setStatus(TaskStatus.PROCESSING);
				break;
			case COMPLETE_AWAITING_CHILDREN:
				// PROCESSING must be set first because setComplete expects it.
				setStatus(TaskStatus.PROCESSING);
				setComplete();
				break;
			case PREPARE:
			case PROCESSING:
			case AWAITING_RESPONCE:
			case COMPLETE:
			default:
				break;
			}
		}
	}

	private void setStatus(TaskStatus newStatus) {
		if (CommonStaticScope.isDebugMode())
			System.err.println(
					"" + context + " " + getClass().getCanonicalName() + " " + getTaskID() + ": " + status + " => " + newStatus);
		if (IS_INTERESTING)
			System.err.println("" + status + " => " + newStatus);
		status = newStatus;
	}

	/*
	 * Does some useful work if needed. Should call setComplete by end of work
	 */
	protected abstract void processInContext(NDTalker context) throws SvaceProjectException;

	/**
	 * When the project context returns an init task, that task stops checking and this one defers.
	 * It waits in RESUME_AWAITING_CHILDREN if it has or expects children; otherwise it stays
	 * PROCESSING and tries again on a later doWork.
	 */
	private boolean checkContext(NDTalker context) throws InternalSvaceProjectException {
		if(requiresCommonCheck){
			NetworkTask initTask = context.pdcontext.checkInit(this);
			if (initTask != null) {
				// Keeps the init task from being deferred by the same check when it runs.
				initTask.disableCommonContextCheck();
				resumeAfterChildren();
				return false;
			}
		}
		return true;
	}

	private void disableCommonContextCheck() {
		requiresCommonCheck = false;
	}

	// Overridden toString() methods are thread-safe
	@Override
	public synchronized String toString() {
		// Gives output such as "PROCESSING#1 AssembleObjectTask - 42", then each child on its own
		// line, indented one tab deeper per level.
		StringBuilder result = new StringBuilder();
		result.append(status).append('#').append(children.size()).append(' ').append(getClass().getSimpleName()).
			append(" - ").append(uniqTaskID);
		for(NetworkTask child : children){
			result.append("\n\t").append(child.toString().replaceAll("\n", "\n\t"));
		}
		return result.toString();
	}

	/**
	 * A subclass may override this; the default reads the flag.
	 */
	protected boolean expectsExtraChildren() {
		return expectsMoreChildren;
	}

	public synchronized void noMoreChildren() throws InternalSvaceProjectException {
		expectsMoreChildren = false;
		switch (status) {
		case RESUME_AWAITING_CHILDREN:
			setStatus(TaskStatus.PROCESSING);
			break;
		case COMPLETE_AWAITING_CHILDREN:
			// Completes only if no child is left; otherwise the last childComplete finishes it.
			if (children.size() != 0 || expectsExtraChildren())
				break;
			setStatus(TaskStatus.PROCESSING);
			setComplete();
			break;
		case PREPARE:
		case PROCESSING:
		case AWAITING_RESPONCE:
		case COMPLETE:
		default:
			break;
		}
	}
}

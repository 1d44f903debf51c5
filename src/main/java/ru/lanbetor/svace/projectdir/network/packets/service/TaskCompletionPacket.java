/*
 * Tells the peer that the network task with the carried ID has finished. It holds only the base
 * SimpleTaskPacket fields, and applying it passes the matching local task to the inherited
 * taskComplete. VersionComparePacket sends it after a version match, and AssembleObjectTask sends
 * it when it completes.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * Is used to mark network task completion
 */
public class TaskCompletionPacket extends SimpleTaskPacket {
	public TaskCompletionPacket(SvaceInputStream input) throws IOException {
		super(PacketType.TASK_COMPLETE, input);
	}

	public TaskCompletionPacket(long taskID) {
		super(PacketType.TASK_COMPLETE, taskID);
	}
	/**
	 * There is no body, so the reading constructor consumes only base fields; adding data here
	 * needs a matching read in that constructor.
	 */
	@Override
	protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException {
		// Nothing to do
	}

	@Override
	public void applyToContext(NDTalker context, NetworkTask task) throws InterruptedException, SvaceProjectException {
		taskComplete(task, context);
	}

}

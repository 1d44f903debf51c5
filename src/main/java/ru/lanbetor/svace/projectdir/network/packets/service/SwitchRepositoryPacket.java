/*
 * Asks the peer to switch repositories, naming the target by a string ID taken from a
 * SetRepositoryTask. On send, the base SimpleTaskPacket fields are followed by that ID written
 * with writeString. The reading constructor reads it back in the same order after the base fields,
 * so both sides must change together. On receipt, the ID, talker, task and task ID are handed to
 * the project context's setRepository.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.SetRepositoryTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public class SwitchRepositoryPacket extends SimpleTaskPacket {
	/**
	 * May be null; writeString and readString carry null through a flag byte.
	 */
	private final String remoteRepoID;

	public SwitchRepositoryPacket(SetRepositoryTask task) {
		super(PacketType.SWITCH_REPO, task.getTaskID());
		remoteRepoID = task.getRepoID();
	}

	public SwitchRepositoryPacket(SvaceInputStream sourceStream) throws IOException {
		super(PacketType.SWITCH_REPO, sourceStream);
		// Must come after the base fields, mirroring doSendWork on the sending side.
		remoteRepoID = sourceStream.readString();
	}

	@Override
	public void applyToContext(NDTalker context, NetworkTask task) throws InterruptedException, SvaceProjectException {
		context.pdcontext.setRepository(remoteRepoID, context, task, taskID);
	}

	@Override
	protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException {
		stream.writeString(remoteRepoID);
	}
}

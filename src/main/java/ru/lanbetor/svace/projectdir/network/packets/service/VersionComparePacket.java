/*
 * Checks that both peers speak the same protocol. The sender builds the packet from a
 * VersionCompareTask and always fills in its own CURRENT_VERSION, which is written after the base
 * fields. The receiver reads that string and compares it with its own on apply. A match marks the
 * project context as version-compared and queues a TaskCompletionPacket with the same task ID back
 * to the peer. A mismatch throws a SvaceProjectException with a hint to run the same version on
 * both sides.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.VersionCompareTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * Compares versions of client and server
 */
public class VersionComparePacket extends SimpleTaskPacket {
	/**
	 * The comparison is exact with equals, so any change to this text, even whitespace, makes two
	 * builds reject each other.
	 */
	private static final String CURRENT_VERSION = "protocol 0.4.7";
	private final String version;

	public VersionComparePacket(SvaceInputStream stream) throws IOException {
		super(PacketType.VERSION_PACKET, stream);
		version = stream.readString();
	}

	public VersionComparePacket(VersionCompareTask task) {
		super(PacketType.VERSION_PACKET, task.getTaskID());
		version = CURRENT_VERSION;
	}

	@Override
	public void applyToContext(NDTalker context, NetworkTask task) throws InterruptedException, SvaceProjectException {
		// For example, "protocol 0.4.8" against "protocol 0.4.7" takes the else branch and aborts.
		if(version.equals(CURRENT_VERSION)){
			context.pdcontext.setVersionCompared();
			// The reply reuses the peer's task ID so its VersionCompareTask can finish.
			context.addNetworkPacket(new TaskCompletionPacket(taskID));
		} else {
			String errorMessage = "Remote repository is maintained by unsupported svace version "+
						version+"]. Your version is ["+CURRENT_VERSION+"].";
			throw new SvaceProjectException(errorMessage,
					"Please use same version software on both client and server");
		}
	}

	@Override
	protected void doSendWork(SvaceOutputStream stream) throws IOException, InterruptedException {
		stream.writeString(version);
	}

}

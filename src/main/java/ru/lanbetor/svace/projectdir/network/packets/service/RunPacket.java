/*
 * Carries a serialized Run between peers under the RUN_RESULT type. One constructor wraps a local
 * Run with a task ID for sending. The other rebuilds it from the stream through
 * TransferObjectPacket. On apply, the object goes to the assigned PushSvresTask, and any other
 * task type is rejected with an InternalSvaceProjectException.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.data.TransferObjectPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.PushSvresTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;

/**
 * Passes run data in form of serialized Run object to receiver
 */
public class RunPacket extends TransferObjectPacket {
	public RunPacket(Run run, long taskID, NDTalker context) {
		super(run, taskID, context, PacketType.RUN_RESULT);
	}

	public RunPacket(SvaceInputStream input) throws IOException, SvaceProjectException {
		super(input, PacketType.RUN_RESULT);
	}
	
	@Override
	public void applyToContext(NDTalker context, NetworkTask assignedTask) throws InterruptedException, SvaceProjectException {
		// The inherited object is cast to Run without a check, so a payload of another class fails
		// here with a ClassCastException.
		if(assignedTask instanceof PushSvresTask)
			((PushSvresTask)assignedTask).processRun((Run)object);
		else throw new InternalSvaceProjectException("Packet with analysis results " +
				"was transferred for wrong type task");
	}

}

/*
 * Holds an error message under a given packet type and throws it as an
 * InternalSvaceProjectException when the packet is applied. The failure is therefore raised where
 * packets are processed, with the talker and task ignored. It adds no body bytes when sent, and no
 * constructor reads it from a stream.
 */
package ru.lanbetor.svace.projectdir.network.packets.service;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * 
 * This packet carries an error message and raises it when applied
 *
 */
public class UnsupportedPacket extends INetworkPacket {
	private final String exceptionMessage;

	public UnsupportedPacket(PacketType type, String message) {
		super(type);
		exceptionMessage = message;
	}
	
	@Override
	public void applyToContext(NDTalker context, NetworkTask task) throws InterruptedException, SvaceProjectException {
		// The context and task are not used; every apply throws, with exceptionMessage passed as
		// given, null included.
		throw new InternalSvaceProjectException(exceptionMessage);
	}

	/**
	 * Adds no bytes of its own beyond what INetworkPacket writes.
	 */
	@Override
	protected void sendPacketWork(SvaceOutputStream stream) throws IOException, InterruptedException {
		// Nothing to send
	}
}

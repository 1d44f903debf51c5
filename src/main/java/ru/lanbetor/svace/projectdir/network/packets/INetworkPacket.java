/*
 * Base of every wire packet, which is a one-byte opcode followed by a type-specific body. readFrom
 * reads the opcode and lets PacketType build the matching subclass from the rest of the stream.
 * sendPacket writes the opcode, hands the body to sendPacketWork and then flushes, so both
 * directions keep the same order.
 */
package ru.lanbetor.svace.projectdir.network.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public abstract class INetworkPacket {
  private final PacketType type;

  public INetworkPacket(PacketType type) {
    this.type = type;
  }

  public static INetworkPacket readFrom(SvaceInputStream sourceStream) throws SvaceProjectException,
      IOException {
    byte opcode = sourceStream.readByte();
    PacketType type = PacketType.getType(opcode);
    return PacketType.getTypeInstance(type, sourceStream);
  }

  public final PacketType getPacketType() {
    return type;
  }

  /**
   * Применить команду, переданную пакетом к коммуникационному контексту. При необходимости
   * создаётся новая задача и добавляется в очередь задач.
   *
   * @param context контекст
   * @throws InterruptedException
   * @throws SvaceProjectException
   */
  public abstract void applyToContext(NDTalker context, NetworkTask task) throws InterruptedException,
      SvaceProjectException;

  public final void sendPacket(SvaceOutputStream stream) throws IOException, InterruptedException,
      SvaceProjectException {
    // The opcode must come first because readFrom consumes it before any subclass constructor
    // reads its fields.
    stream.writeByte(this.type.getOpcode());
    sendPacketWork(stream);
    stream.flush();
  }

  protected abstract void sendPacketWork(SvaceOutputStream stream) throws IOException, InterruptedException,
      SvaceProjectException;

  /**
   * Packets that are not tied to a task report 0; SimpleTaskPacket overrides this with the id it
   * carries.
   */
  public long getTaskID() {
    return 0;
  }

  @Override
  public String toString() {
    return String.valueOf(getPacketType());
  }
}

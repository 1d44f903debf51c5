/*
 * Base for packets that carry a task id. On the wire the opcode is followed by an 8-byte id and
 * then the subclass body. The final sendPacketWork writes the id, the stream constructor reads it,
 * and taskComplete uses it to mark the matching local NetworkTask as finished.
 */
package ru.lanbetor.svace.projectdir.network.packets;

import java.io.IOException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public abstract class SimpleTaskPacket extends INetworkPacket {
  public final long taskID;

  public SimpleTaskPacket(PacketType type, long taskID) {
    super(type);
    this.taskID = taskID;
  }

  public SimpleTaskPacket(PacketType type, SvaceInputStream input) throws IOException {
    super(type);
    // INetworkPacket.readFrom has already consumed the opcode, so the next long on the stream is
    // the id.
    this.taskID = input.readLong();
  }

  @Override
  protected final void sendPacketWork(SvaceOutputStream stream) throws IOException,
      InterruptedException, SvaceProjectException {
    stream.writeLong(this.taskID);
    doSendWork(stream);
  }

  protected abstract void doSendWork(SvaceOutputStream stream) throws IOException,
      InterruptedException, SvaceProjectException;

  @Override
  public final long getTaskID() {
    return taskID;
  }

  protected final void taskComplete(NetworkTask task, NDTalker context)
      throws InternalSvaceProjectException {
    if (task.getTaskID() == getTaskID()) {
      // это задача, посланная нами. Установим её статус "ЗАВЕРШЕНО"
      synchronized (task) {
        // Runs under the task's lock. If wakeOnResponce throws IllegalStateException, setComplete
        // is skipped and the handler below runs instead.
        try {
          task.wakeOnResponce();
          task.setComplete();
        } catch (IllegalStateException e) {
          // ну а если ребёнок уже стоит, то родителю передадим признак невалидности
          task.noMoreChildren();
        }
      }
    }
  }
}

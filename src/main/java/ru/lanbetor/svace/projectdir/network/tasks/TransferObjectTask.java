/*
 * Sends one object, named by its hash, to the remote side as a network task that is published as
 * soon as it is built. If the remote state is unknown, it sends a state request and waits for the
 * answer. Once the remaining part is known, it sends the object if that is still needed. It then
 * marks itself to complete after its child tasks, which carry the closure.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.data.OperateSvaceObjectPacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public final class TransferObjectTask extends NetworkTask {
  private final SvaceHash hash;
  /**
   * What the remote side still lacks; it moves from OBJECT_AND_CLOSURE_REMAINS to CLOSURE_REMAINS
   * once the object has been sent.
   */
  private ReceiveObjectTask.ReceiveType remoteRemaining;

  public TransferObjectTask(SvaceHash hash,
      NetworkTask parent, NDTalker context) throws InternalSvaceProjectException {
    // Starts in the UNKNOWN state with a null task id, so the first processing pass only asks for
    // the remote state.
    this(hash, ReceiveObjectTask.ReceiveType.UNKNOWN, parent, context, null);
  }

  public TransferObjectTask(SvaceHash hash, ReceiveObjectTask.ReceiveType remaining,
      NetworkTask parent, NDTalker context, Long taskID) throws InternalSvaceProjectException {
    super(taskID, parent, context);
    this.hash = hash;
    this.remoteRemaining = remaining;
    publish();
  }

  @Override
  protected void processInContext(NDTalker context) throws InternalSvaceProjectException {
    switch(remoteRemaining) {
      case UNKNOWN:
        context.addNetworkPacket(
            new OperateSvaceObjectPacket(
                OperateSvaceObjectPacket.Subtype.STATEREQUEST, hash, getTaskID())
        );
        break; //waiting for answer
      case OBJECT_AND_CLOSURE_REMAINS:
        OperateSvaceObjectPacket.sendObject(context, hash, getTaskID());
        // Records that the object went out, so a later pass does not send it again.
        remoteRemaining = ReceiveObjectTask.ReceiveType.CLOSURE_REMAINS;
        // falls through: the closure still has to be transferred
      case CLOSURE_REMAINS:
        expectsMoreChildren = true;
        completeAfterChildren();
        return;
    }
    // Only the UNKNOWN case reaches this line, because the other cases return.
    setAwaiting();
  }

  @Override
  public String toString() {
    String[] pre = super.toString().split("\n", 2);
    String result = pre[0] + " " + hash.toString();
    if (pre.length > 1) {
      result += "\n" + pre[1];
    }
    return result;
  }

}

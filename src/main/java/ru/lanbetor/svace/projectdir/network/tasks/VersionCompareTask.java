/*
 * Compares versions with the remote side at most once per connection context. If the context
 * already records a finished comparison, processing returns at once; otherwise it sends a
 * comparison packet and waits.
 */
package ru.lanbetor.svace.projectdir.network.tasks;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.service.VersionComparePacket;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public final class VersionCompareTask extends NetworkTask {

  public VersionCompareTask(NetworkTask parentTask)
      throws InternalSvaceProjectException {
    super(parentTask);
    publish();
  }

  @Override
  protected void processInContext(NDTalker context) {
    if (context.pdcontext.isVersionCompared()) {
      return;
    }
    context.addNetworkPacket(new VersionComparePacket(this));
    setAwaiting();
  }

  @Override
  protected void complete(NDTalker context) {
    // Sets the shared flag, so later tasks on this context skip the exchange.
    context.pdcontext.setVersionCompared();
  }

}

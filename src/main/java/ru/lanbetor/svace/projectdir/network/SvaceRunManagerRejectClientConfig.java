/*
 * Decorates another run manager so that every task it receives has rejectConfigMode set to true
 * before it is queued. All other calls, including run, pass straight through, so the wrapper can
 * replace the base manager everywhere.
 */
package ru.lanbetor.svace.projectdir.network;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

/**
 * Wrapper around another SvaceRunManager. Sets task.rejectConfigMode before addTask
 */
public class SvaceRunManagerRejectClientConfig implements SvaceRunManager {
  private SvaceRunManager base;

  SvaceRunManagerRejectClientConfig(SvaceRunManager base) {
    this.base = base;
  }

  @Override
  public SvaceHTTPDExtension getHTTPDExtension() {
    return base.getHTTPDExtension();
  }

  @Override
  public void addTask(AnalysisTaskData task) throws SvaceProjectException {
    // Sets the flag on the caller's task object itself before passing it on.
    task.rejectConfigMode = true;
    base.addTask(task);
  }

  @Override
  public void addTaskListener(SvaceHash taskHash, SvaceRunStatusCallbacks rcb) throws SvaceProjectException {
    base.addTaskListener(taskHash, rcb);
  }

  @Override
  public void run() {
    base.run();
  }
}

/*
 * Streams file names to an external Python tar script that builds a zstd-compressed archive,
 * sending one name per line on the child's standard input. The constructor builds and starts the
 * process. addFile writes names while the service is active. waitFor closes the input, waits for
 * the exit code and deactivates the service, after which addFile only logs an error. If the
 * process fails to start, the service stays inactive and empty.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.RunEnvironment;
import ru.lanbetor.svace.util.Utils;

public class SourceTarService {
  private final ILogger errLogger;
  private final File sourceTarFile;
  private final ProcessBuilder tarProcessBuilder;
  private Process tarProcess;
  private boolean active = false;
  private boolean empty = true;

  public SourceTarService(File tarFile, ILogger errLogger, boolean removeFiles) throws IOException {
    sourceTarFile = tarFile;
    this.errLogger = errLogger;

    List<String> tarCmdLine = new ArrayList<>();
    RunEnvironment runEnv = CommonStaticScope.getRunEnv();
    tarCmdLine.add(runEnv.getPythonExe().toString());
    tarCmdLine.add(new File(runEnv.getSvaceDist(), "scripts/svace-tar.py").toString());
    tarCmdLine.add("c");
    tarCmdLine.add(tarFile.toString());
    tarCmdLine.add(runEnv.getZstdExe().toString());
    // The --long value is 25 on a 32-bit distribution and 26 otherwise.
    if (runEnv.is32bitDistro()) {
      tarCmdLine.add("--long=25");
    } else {
      tarCmdLine.add("--long=26");
    }
    errLogger.logInfo("tar command: " + tarCmdLine);
    tarProcessBuilder = new ProcessBuilder(tarCmdLine);
    tarProcessBuilder.directory(tarFile.getParentFile());
    // The file-removal switch is passed only when removeFiles is set and debug mode is off.
    if (!CommonStaticScope.isDebugMode() && removeFiles) {
      tarProcessBuilder.environment().put("SVACE_TAR_REMOVE_FILES", "yes");
    }
    // Output goes to sibling files "<archive>.err" and "<archive>.out", so the child never blocks
    // on an unread pipe.
    tarProcessBuilder.redirectError(new File(tarFile + ".err"));
    tarProcessBuilder.redirectOutput(new File(tarFile + ".out"));

    try {
      tarProcess = tarProcessBuilder.start();
    } catch (IOException e) {
      errLogger.logError("tar: can't run: ");
      errLogger.log(e);
      tarProcess = null;

      return;
    }

    active = true;
  }

  public File getResultFile() {
    return sourceTarFile;
  }

  public boolean isEmpty() {
    return empty;
  }

  public void addFile(String fileName) throws IOException {
    if (!active) {
      errLogger.logError("tar: new file after work finish");

      return;
    }
    errLogger.logInfo("tar: new file " + fileName);
    String line = fileName + "\n";
    tarProcess.getOutputStream().write(Utils.toUTF8(line));
    // Flushing after each name makes it reach the child at once instead of waiting in a buffer.
    tarProcess.getOutputStream().flush();

    // empty is cleared only after a write has succeeded.
    empty = false;
  }

  public void waitFor() {
    if (!active) return;

    // Clearing active first makes repeated calls return early and turns later addFile calls into
    // error logs.
    active = false;
    try {
      // Closing the input gives the script end-of-file, which marks the end of the name list.
      tarProcess.getOutputStream().close();
    } catch (IOException e) {
      errLogger.logError("tar: exception on close");
      errLogger.log(e);
    }
    int ret;
    try {
      ret = tarProcess.waitFor();
    } catch (InterruptedException e) {
      // An interrupted wait is recorded as -1, so it is also logged as a non-zero exit.
      ret = -1;
      errLogger.logError("tar: interrupted");
      errLogger.log(e);
    }
    if (ret != 0) {
      errLogger.logError("tar: non-zero exit code: " + ret);
    }
  }
}

/*
 * Command-line entry for the Svace history server. main runs entryPoint through
 * MainFunctionTemplate. entryPoint parses an optional --single, then an optional --config file,
 * then exactly two positional arguments: the server directory and either --init (set up, then
 * exit) or the distribution path. It then applies settings files named by environment variables,
 * builds a Management (single-project, or multi-project with a TCP management listener), applies
 * the port variable and the config file, and starts the NDListener. Finally it blocks until
 * standard input ends.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.cmdline.MainFunctionTemplate;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.log.TimeLoggerWrapper;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.tcpmanagement.TCPManagementServer;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * Contains static main to start Svace history server.
 */
public class SvaceServerStart {

  private static final String TOOL_NAME = "server";

  /**
   * Set only in multi-project mode.
   */
  private static TCPManagementServer cliListener = null;

  public static void main(String[] args) {
    MainFunctionTemplate template = new MainFunctionTemplate() {
      @Override
      protected void exceptionMain(String[] args) throws Exception {
        entryPoint(args);
      }
    };
    template.mainTemplate(args, TOOL_NAME);
  }

  private static void entryPoint(String[] args) throws IOException, SvaceAPIException {
    boolean isSingleMode = false;
    File configFile = null;

    // The option order is fixed: --single is recognized only as the first argument and --config
    // only right after it. For "--config c --single d x", the remaining arguments after --config
    // are "--single d x", three of them, so the count check fails.
    if (args.length > 0 && args[0].equals("--single")) {
      isSingleMode = true;
      args = shift(args);
    }
    if (args.length > 1 && args[0].equals("--config")) {
      configFile = new File(args[1]);
      args = shift(shift(args));
    }

    if (args.length != 2) {
      throw new ProgArgException("Looks like this class was started with wrong arguments. It requires 2 (two) arguments and must "
          + "be started using new-server script");
    }
    if (configFile != null && !configFile.exists()) {
      throw new ProgArgException("Config file '" + configFile.getAbsolutePath() + "' doesn't exist");
    }

    File distrib, serverdir;
    serverdir = new File(args[0]);
    // With --init the second argument is not a distribution path; setup runs, possibly with a null
    // config file, and the server is not started.
    if (args[1].equals("--init")) {
      Management.setUp(serverdir, configFile);
      return;
    }

    distrib = new File(args[1]);
    if (!distrib.exists()) {
      throw new ProgArgException("Svace distributive not found at " + distrib);
    }
    CommonStaticScope.getRunEnv().setSvaceDist(distrib);

    // An unset or empty variable is skipped. The system settings file is applied before the global
    // one.
    String svaceSysPath = System.getenv("SVACE_SYSTEM_CONFIG");
    if (svaceSysPath != null && !svaceSysPath.isEmpty()) {
      File settingsFile = new File(svaceSysPath, "settings.txt");
      CommonStaticScope.getSettings().applyFile(settingsFile);
    }

    String svaceGlobalPath = System.getenv("SVACE_GLOBAL_CONFIG");
    if (svaceGlobalPath != null && !svaceGlobalPath.isEmpty()) {
      File svaceSettingsDirFile = new File(svaceGlobalPath, "settings.txt");
      CommonStaticScope.getSettings().applyFile(svaceSettingsDirFile);
    }

    final Management manager;
    if (isSingleMode) {
      manager = getSingleDirManager(serverdir);
    } else {
      CommonSvLogUtils.setDefaultFilesProvider(serverdir, TOOL_NAME, true);
      manager = new Management(serverdir, distrib, new TimeLoggerWrapper(new SysErrLogger()));
      cliListener = new TCPManagementServer(manager, serverdir);
    }

    // The port variable is loaded before the config file is applied, so a port in the config file
    // is applied after it. An invalid value only prints a warning.
    String portStr = System.getenv("SVACE_SA_PORT");
    if (portStr != null && !manager.getConfig().SERVER_PORT.loadVal(portStr)) {
      SvLog.criticalError.println("Warning: Ignoring invalid value '" + portStr + "' of SVACE_SA_PORT environment variable");
    }

    if (configFile != null) {
      manager.getConfig().applyFile(configFile);
    }
    NDListener server = NDListener.createAndStart(manager, null);
    // Exits the process with status 1 when start reports failure.
    if (!server.start()) {
      System.exit(1);
    }

    waitInputStream();
  }


  /**
   * Keeps the main thread in entryPoint until standard input reaches end of stream; any bytes read
   * are discarded.
   */
  private static void waitInputStream() throws IOException {
    // blocking this thread.
    //noinspection StatementWithEmptyBody
    while(System.in.read() != -1);
  }

  /**
   * Drops the first element, so ["a","b"] becomes ["b"]; an empty array is returned unchanged.
   */
  private static String[] shift(String[] args) {
    if (args.length == 0) {
      return args;
    }
    String[] res = new String[args.length - 1];
    System.arraycopy(args, 1, res, 0, res.length);
    return res;
  }

  /**
   * Prints the open-access warning unless SVACE_SERVER_RESTART_MODE is set to any value. The
   * directory must resolve to a valid Svace project or startup fails. Logs then go to that project
   * directory rather than the server directory.
   */
  private static Management getSingleDirManager(final File serverdir) throws SvaceProjectException {
    String RESTART_VAR = "SVACE_SERVER_RESTART_MODE";
    String restartMode = System.getenv(RESTART_VAR);
    if (restartMode == null) {
      System.out.println("You are starting Svace history server in single-project mode. In this mode server accepts any credentials and gives unlimited access to one selected project to anyone who can access your computer via network. ");
    }
    SvaceProjectDir svacedir = SvaceProjectDir.fromApproxPathAndCheck(serverdir);
    if (svacedir == null) {
      throw new ProgArgException("Single-project server is run at some directory which is not a valid svace project drectory.");
    }

    CommonSvLogUtils.setDefaultFilesProvider(svacedir, TOOL_NAME, true);

    ProjectDirectorySession session = ProjectDirectorySession.createShared(svacedir, new TimeLoggerWrapper(new SysErrLogger()));
    return Management.createLocal(session, null);
  }

}

/*
 * Holds the process-wide log channels as static PrintStream fields and decides where each one
 * writes: to the console, to the files named by StdLogs, to both at once through a tee, or to a
 * null stream that drops output. The static initializer calls resetLogs so the fields are usable
 * before setup. initStreams reads the environment and CommonStaticScope, then initStreamsImpl
 * rewires every channel. resetLogs and allLogsToNullStream overwrite only some channels and leave
 * major, consoleMajor and consoleOnly as they were.
 */
package ru.lanbetor.svace.log;

import java.io.PrintStream;

import org.apache.commons.io.output.TeeOutputStream;

import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.DevNullPrintStream;

public class SvLog {
  public static PrintStream debug;
  public static PrintStream minor;
  public static PrintStream major;
  public static ColorStream console;
  public static PrintStream consoleMajor;
  public static PrintStream consoleOnly;
  public static PrintStream warning;
  public static PrintStream error;

  /**
   * Usage: only for critical program error.
   * Do not use for recoverable errors!
   */
  public static PrintStream criticalError;

  public static final PrintStream nullStream = new DevNullPrintStream();

  public static boolean inited = false;

  public static final ConsoleColor PROGRESS_COLOR = ConsoleColor.YELLOW;

  static {
    resetLogs();
  }

  /**
   * When a file stream exists, output goes to both streams, e.g. the console plus the .log file;
   * with no file, the console stream is returned itself, unwrapped.
   */
  private static PrintStream getSoundStream(PrintStream stdStream, PrintStream fileLogStream) {
    if (fileLogStream == null) {
      return stdStream;
    }
    return new PrintStream(new TeeOutputStream(stdStream, fileLogStream));
  }

  @SuppressWarnings("DefaultCharset")
  public static void initStreams(boolean logMajor) {
    LogSettings logSettings = new LogSettings();

    // Only presence counts: SVACE_DEBUG set to any value turns debug on.
    logSettings.isSvaceDebug = System.getenv("SVACE_DEBUG") != null;
    logSettings.isQuiet = CommonStaticScope.isQuietMode();
    logSettings.isVerbose = CommonStaticScope.isVerboseMode();
    logSettings.isBriefMode = CommonStaticScope.isBriefMode();
    logSettings.logMajor = logMajor;

    initStreamsImpl(logSettings, CommonStaticScope.getSettings(), new UsedLogs());
  }

  public static class UsedLogs {
    /**
     * Field initializers run per instance, so each new UsedLogs looks the files up again.
     */
    PrintStream normal = StdLogs.NormalLog.getLogStreamIfExists();
    PrintStream warning = StdLogs.WarnLog.getLogStreamIfExists();
    PrintStream error = StdLogs.ErrLog.getLogStreamIfExists();
    PrintStream systemOut = System.out;
    PrintStream systemErr = System.err;

  }

  public static class LogSettings {
    boolean logMajor;
    boolean isSvaceDebug;
    boolean isQuiet;
    boolean isVerbose;
    boolean isBriefMode;

    LogSettings() {}
  }

  public static void initStreamsImpl(LogSettings logSettings, Settings settings, UsedLogs logs) {
    inited = true;

    boolean isDebug = logSettings.isSvaceDebug || settings.UNDER_DEBUGGER.isOn();

    boolean isVerbose = isDebug || logSettings.isVerbose || settings.VERBOSE.isOn();
    boolean isWarning = settings.LOG_WARN_MESSAGE.isOn();

    boolean disableAll = settings.DISABLE_ALL_LOGS.isOn();

    // Without logMajor the normal log file is replaced by the null stream, so major and minor
    // output goes nowhere and console output is not teed to a file.
    PrintStream logFileStream = logSettings.logMajor ? logs.normal : nullStream;
    PrintStream warnFileStream = logs.warning;
    PrintStream errFileStream = logs.error;

    // Quiet mode sends ordinary console output only to the file stream, which without logMajor
    // means it is dropped.
    PrintStream normalStream = logSettings.isQuiet ? logFileStream : getSoundStream(logs.systemOut, logFileStream);

    // Turning all logs off still keeps ordinary output on System.out, unteed, while warnings and
    // major are silenced.
    if (disableAll) {
      isWarning = false;
      normalStream = logs.systemOut;
    }
    PrintStream majorStream = normalStream;
    // Brief mode swaps roles: major messages reach both the console and the file, and ordinary
    // ones reach only the file, overriding the quiet and disableAll choices for both.
    if (logSettings.isBriefMode) {
      majorStream = getSoundStream(logs.systemOut, logFileStream);
      normalStream = logFileStream;
    }

    warning = isWarning ? warnFileStream : nullStream;
    debug = isDebug ? normalStream : nullStream;
    major = !disableAll ? logFileStream : nullStream;
    minor = isVerbose ? logFileStream : nullStream;
    console = new ColorStream(normalStream);
    consoleMajor = new ColoredStream(ConsoleColor.GREEN, majorStream);
    consoleOnly = !logSettings.isQuiet && !logSettings.isBriefMode ? logs.systemOut : nullStream;

    // Errors reach System.err when verbose or when no normal log file is used; otherwise they go
    // only to the error file.
    boolean printErrorsToSystemErr = isVerbose;
    if (!logSettings.logMajor) {
      printErrorsToSystemErr = true;
    }
    error = printErrorsToSystemErr ? getSoundStream(logs.systemErr, errFileStream) : errFileStream;
    // Critical errors always reach System.err, teed to the error file when one exists.
    criticalError = getSoundStream(logs.systemErr, errFileStream);
  }

  /**
   * Silence debug, minor and warning logs; console goes to System.out, errors to System.err
   */
  public static void resetLogs() {
    debug = nullStream;
    minor = nullStream;
    warning = nullStream;
    console = new ColorStream(System.out);
    error = System.err;
    criticalError = System.err;
  }

  public static void allLogsToNullStream() {
    debug = nullStream;
    minor = nullStream;
    warning = nullStream;
    console = new ColorStream(nullStream);
    error = nullStream;
    criticalError = nullStream;
  }

}

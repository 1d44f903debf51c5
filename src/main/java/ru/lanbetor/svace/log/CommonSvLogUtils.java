/*
 * Creates, caches and names the tool's log streams and keeps global error counters. A
 * FilesProvider set through setFilesProvider maps a suffix, optionally with a subfolder, to a log
 * file. getLogStream looks a stream up by logical key, then by absolute path, and creates one only
 * when both miss, while createLogStream builds a fresh stream on each call. Streams wrap a file
 * opened on first write, so unwritten logs never appear on disk. Changing the provider or
 * disabling logs clears both caches and calls SvLog.initStreams.
 */
package ru.lanbetor.svace.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceRuntimeException;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.DevNull;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.NonDeterministic;

public class CommonSvLogUtils {
  
  public static final String MODULE_ERROR_PREFIX = "[module ";
  public static final String ERROR_LOG_SUFFIX = ".err";

  /**
   * Defers opening the FileOutputStream until the first write, so an unused log never creates or
   * truncates its file; flush and close do nothing until something is written. Every overridden
   * method is synchronized, so concurrent first writes open the file only once.
   */
  private static class CreateWhenWriteFileOutputStream extends OutputStream {
    private final File file;
    private FileOutputStream stream = null;

    public CreateWhenWriteFileOutputStream(File file) {
      this.file = file;
    }

    @Override
    public synchronized void write(byte b[]) throws IOException {
      if (stream == null) {
        prepareStream();
      }
      stream.write(b);
    }

    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
      if (stream == null) {
        prepareStream();
      }
      stream.write(b, off, len);
    }

    @Override
    public synchronized void write(final int b) throws IOException {
      if (stream == null) {
        prepareStream();
      }
      stream.write(b);
    }

    private synchronized void prepareStream() throws FileNotFoundException {
      if (stream == null) {
        stream = new FileOutputStream(file);
      }
    }

    @Override
    public synchronized void close() throws IOException {
      if (stream != null) {
        stream.close();
      }
    }

    @Override
    public synchronized void flush() throws IOException {
      if (stream != null) {
        stream.flush();
      }
    }
  }

  /**
   * Two-level cache: a logical key ("LOG_ID: " plus name) maps to an absolute path, and that path
   * maps to its stream, so different keys that resolve to the same file share one PrintStream.
   */
  private static final Map<String, String> nameToPathCache = CollectionUtils.createHashMap();
  private static final Map<String, PrintStream> pathToStreamCache = CollectionUtils.createHashMap();
  
  private static String getStreamCacheKey(String name) {
    return "LOG_ID: " + name;
  }

  public static void setGlobalToolMode() {
    resetStreams(false);
  }

  /**
   * Null until a provider is set; until then every getLogFile returns null and callers fall back
   * to a discarding DevNull stream or null.
   */
  private static FilesProvider filesProvider = null;
  
  public static void setDefaultFilesProvider(SvaceProjectDir svaceDir, String toolName) {
    setDefaultFilesProvider(svaceDir.getPath(), toolName);
  }
  
  public static void setDefaultFilesProvider(SvaceProjectDir svaceDir, String toolName, boolean logMajor) {
    setDefaultFilesProvider(svaceDir.getPath(), toolName, logMajor);
  }
  
  public static void setDefaultFilesProvider(String svaceDir, String toolName) {
    setDefaultFilesProvider(new File(svaceDir), toolName);
  }

  public static void setDefaultFilesProvider(File svaceDir, String toolName) {
    setDefaultFilesProvider(svaceDir, toolName, false);
  }

  /**
   * Places logs under svaceDir/logs, or a subfolder of it, named toolName-yyyy-MM-dd_HH_mm_ss
   * followed by the suffix. The time is read on each call, so lookups made in different seconds
   * produce different file names.
   */
  public static void setDefaultFilesProvider(
      final File svaceDir, final String toolName, boolean logMajor) 
  {
    final File logDirs = new File(svaceDir, "logs"); 
    setFilesProvider(new FilesProvider() {
      
      @Override
      public File getOutputFile(String subFolderName, String logSuffix) {
        return getLogFile(logSuffix, new File(logDirs, subFolderName));
      }
      
      @Override
      public File getOutputFile(String logSuffix) {
        return getLogFile(logSuffix, logDirs);
      }

      private File getLogFile(String suffix, File dir) {
        String timeInfo = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date());
        return new File(dir, toolName + '-' + timeInfo + suffix);
      }
    }, logMajor);
  }

  private static PrintStream getCachedStream(String name) {
    String propertyId = getStreamCacheKey(name);
    String path = nameToPathCache.get(propertyId);
    if (path == null) return null;
    return pathToStreamCache.get(path);
  }

  private static PrintStream createCachedStream(String logKey, File logFile, boolean useBuffer) {
    String propertyId = getStreamCacheKey(logKey);
    final String path = logFile.getAbsolutePath();
    // A previous path for this key is reported on SvLog.error and then replaced by the new one.
    final String prevPath = nameToPathCache.put(propertyId, path);
    if( prevPath != null ) {
      SvLog.error.println( "Double set of stream for "+logKey );
    }
    return getStreamForFile(logFile, useBuffer);
  }

  /**
   * Reuses an existing stream for the same absolute path; the callers hold the class lock, so the
   * lookup and the put cannot interleave.
   */
  private static PrintStream getStreamForFile(File logFile, boolean useBuffer) {
    final String path = logFile.getAbsolutePath();
    PrintStream cached = pathToStreamCache.get(path);
    if (cached != null) return cached;

    PrintStream printStream = createStreamForFile(logFile, useBuffer);
    PrintStream prev = pathToStreamCache.put(path, printStream);
    ShorthandUtils.check(prev == null);
    return printStream;
  }

  /**
   * Once disableAllLogs sets it, nothing in this class clears it, so it lasts for the rest of the
   * process.
   */
  private static boolean DISABLE_ALL_LOGS = false;
  /**
   * Позволяет выставить статический флаг DISABLE_ALL_LOGS.
   */
  public static void disableAllLogs() {
    DISABLE_ALL_LOGS = true;
    // Clearing the caches drops streams created earlier, so later lookups receive the null stream.
    resetStreams(false);
  }
  
  private static PrintStream createStreamForFile(File logFile, boolean useBuffer) {
    if (DISABLE_ALL_LOGS) return SvLog.nullStream;
    OutputStream s;
    // ленивая инициализация --- файл создаётся только когда начинаем туда писать!
    s = new CreateWhenWriteFileOutputStream(logFile);
    if (useBuffer) {
      s = new BufferedOutputStream(s);
    }
    // Unbuffered streams flush on every println; buffered ones hold output until they are flushed
    // or closed.
    final boolean autoFlush = !useBuffer;
    PrintStream printStream = new PrintStream(s, autoFlush, StandardCharsets.UTF_8);
    return printStream;
  }
  
  private static File getLogFile(String suffix) {
    if (filesProvider == null) return null;
    return filesProvider.getOutputFile(suffix);
  }
  
  public static File getLogFile(String folderName, String suffix) {
    if (filesProvider == null) return null;
    return filesProvider.getOutputFile(folderName, suffix);
  }
  
  public static File getLogFile(StdLogs suffix) {
    final String folder = suffix.getFolder();
    if( folder == null ) {
      return getLogFile(suffix.getSuffix());
    } else { 
      return getLogFile(folder, suffix.getSuffix());
    }
  }

  /**
   * Installing a provider discards all cached streams, so later lookups resolve their files
   * through the new provider.
   */
  public static void setFilesProvider(FilesProvider fp, boolean logMajor) {
    filesProvider = fp;
    resetStreams(logMajor);
  }

  public static FilesProvider getFilesProvider() {
    return filesProvider;
  }

  /**
   * Cached streams are removed from both maps without being closed here.
   */
  public static void resetStreams(boolean logMajor) {
    nameToPathCache.clear();
    pathToStreamCache.clear();
    SvLog.initStreams(logMajor);
  }
  
  @Deprecated
  public static PrintStream getLogStream(String suffix) {
    return getLogStream(suffix, false);
  }
  
  public static PrintStream getLogStream(StdLogs suffix) {
    final String folder = suffix.getFolder();
    if( folder == null ) {
      return getLogStream(suffix.getSuffix(), false);
    } else { 
      return getLogStream(folder, suffix.getSuffix(), false);
    }
  }
  
  public static PrintStream getLogStreamIfExists(StdLogs suffix) {
    final String folder = suffix.getFolder();
    if( folder == null ) {
      return getLogStream(suffix.getSuffix(), true);
    } else { 
      return getLogStream(folder, suffix.getSuffix(), true);
    }
  }

  /**
   * The cache key is the bare suffix. With no provider the result is null when nullIfNotExisted is
   * set, otherwise a fresh uncached DevNull stream, so a provider set later is still picked up.
   * New streams from this overload are created unbuffered.
   */
  public synchronized static PrintStream getLogStream(String suffix, boolean nullIfNotExisted) { 
    //Не создаётся, пока не начнём в этот FileOutputStream писать.
    
    PrintStream cached = getCachedStream(suffix);
    if (cached != null) return cached;

    File logFile = getLogFile(suffix);
    if (logFile == null) {
      if( nullIfNotExisted ) {
        return null;
      }
      return new PrintStream(new DevNull());
    }
    // Creates the log directory.
    logFile.getParentFile().mkdirs();

    return createCachedStream(suffix, logFile, false);
  }

  /**
   * Возвращает закэшированный лог либо создаёт новый.
   */
  @NonDeterministic
  public synchronized static PrintStream getLogStream(String folder, String suffix, boolean useBuffer) {
    // Folder and suffix form one key, such as "err#.log", which stays apart from the folderless
    // keys of the other overload. The first call for a key fixes its buffering; later calls get
    // the cached stream whatever useBuffer they pass.
    String key = folder + "#" + suffix;
    PrintStream cached = getCachedStream(key);
    if (cached != null) return cached;
    
    File logFile = getLogFile(folder, suffix);
    if (logFile == null) return new PrintStream(new DevNull());
    logFile.getParentFile().mkdirs();
    
    return createCachedStream(key, logFile, useBuffer);
  }

  public static PrintStream createLogStream(String folder, String suffix) {
    return createLogStream(folder, suffix, true);
  }

  // Возвращает новый лог на каждый запрос
  public static PrintStream createLogStream(String suffix) {
    // Each call builds a new buffered stream that is never cached, so the caller must flush or
    // close it.
    File logFile = getLogFile(suffix);
    if (logFile == null) return new PrintStream(new DevNull());
    return createStreamForFile(logFile, true);
  }

  public static PrintStream getLogStream(String folder, String suffix) {
    return getLogStream(folder, suffix, true);
  }

  /**
   * Like the cached variant but returns a new stream each time; while DISABLE_ALL_LOGS is set it
   * returns SvLog.nullStream instead.
   */
  public synchronized static PrintStream createLogStream(String folder, String suffix, boolean useBuffer) {
    File logFile = getLogFile(folder, suffix);
    if (logFile == null) return new PrintStream(new DevNull());
    return createStreamForFile(logFile, useBuffer);
  }

  /**
   * Используется при пол оюгача ошибок и на них нужно иметь стек.
   * Пясть этот метод заменяет собой кучу однотипных конструкций вида
   * error.println( textForConsole );
   * re.printStackTrace( error );
   * 
   * Этот метод позволяет делать консольный вывод коротким, и большую часть сообщений
   * отправлять в лог 
   */
  public static synchronized void writeExceptionToErrLog(String textForConsole, String textForErrLog, Throwable re ) {
    // When CommonStaticScope.isTests() is true, the exception is printed and rethrown wrapped in
    // RuntimeException, so nothing is logged or counted.
    if( CommonStaticScope.isTests() ) {
      re.printStackTrace();
      throw new RuntimeException( re );
    }
    // An empty console text keeps the console silent; the error log still gets the message and the
    // full stack trace.
    if( !textForConsole.isEmpty() ) {
      SvLog.console.println( textForConsole );
    }
    SvLog.error.println(textForErrLog);
    re.printStackTrace(SvLog.error);
    // Counted with a null module, so filesWithErrors is left unchanged.
    CommonSvLogUtils.increaseNumberOfErrors(null);
  }
  
  public static synchronized void writeExceptionToErrAndConsole(String text, Throwable re) {
    writeExceptionToErrLog(text, text, re);
  }
  
  /**
   * Unlike the error and warning variants, debug output does not increase the error counter.
   */
  public static synchronized void writeExceptionToDebugLog(String text, Throwable re) {
    SvLog.debug.println(text);
    re.printStackTrace(SvLog.debug);
  }
  
  public static synchronized void writeExceptionToWarnLog(String text, Throwable re) {
    SvLog.warning.println(text);
    re.printStackTrace(SvLog.warning);
    CommonSvLogUtils.increaseNumberOfErrors(null);
  }

  /**
   * Пишет исключение в лог ошибок, а в консоль выводит краткое сообщение со ссылкой на лог.
   */
  public static void writeExceptionToErrLog( String text, Throwable re ) {
    // Makes the console message end with a sentence break: "Load failed" becomes "Load failed. See
    // error log for more details.", "Done." gains a space, and text ending in ". " or a newline is
    // kept as it is. Null or empty text leaves only the pointer to the log.
    String consoleText = "";
    if( text != null && !text.isEmpty() ) {
      if( text.endsWith(". ") || text.endsWith("\n") ) consoleText = text;
      else if( text.endsWith(".") ) consoleText = text + " ";
      else consoleText = text + ". ";
    }
    consoleText += "See error log for more details.";
    // For a SvaceRuntimeException the exception message is also shown on the console.
    if( re instanceof SvaceRuntimeException ) {
      consoleText += "\n Cause: " + re.getMessage();
    }
    writeExceptionToErrLog( consoleText, text, re );

  }
  
  /**
   * Chooses "file" or "files" from the set size and prints each path quoted on its own line;
   * prints nothing when no log files are referenced.
   */
  public static void printListOfReferencedLogFiles() {
    if (CommonStaticScope.referencedLogFiles.isEmpty()) return;
    String file_or_files = CommonStaticScope.referencedLogFiles.size() == 1 ? "file" : "files";
    SvLog.console.println("For more details on errors that occurred during analysis,\nsee the following log " + file_or_files + ":");
    for (File logFile : CommonStaticScope.referencedLogFiles) {
      SvLog.console.println("  '" + logFile + "'");
    }
  }

  public static void writeToErrLog(String text) {
    SvLog.error.println(text);
  }

  private static int numberOfErrors = 0;
  private static int numberOfTempFixes = 0;

  /**
   * The linked set keeps modules in the order they first failed and ignores repeats.
   */
  private static final Set<String> filesWithErrors = CollectionUtils.createLinkedHashSet();

  /**
   * Увеличивает счётчик ошибок и запоминает модуль, в котором произошла ошибка.
   */
  public static void increaseNumberOfErrors( String modulePath ) {
    ++numberOfErrors;
    if( modulePath != null ) {
      filesWithErrors.add( modulePath );
    }
  }

  public static void increaseNumberOfTempFixes() {
    ++numberOfTempFixes;
  }

  public static int getNumberOfErrors() {
    return numberOfErrors;
  }

  public static int getNumberOfTempFixes() {
    return numberOfTempFixes;
  }

  /**
   * Returns the live set, so callers see later additions.
   */
  public static Set<String> getFilesWithErrors() {
    return filesWithErrors;
  }

  /**
   * filesWithErrors is not touched by this reset.
   */
  public static void resetErrorCounters(){
    numberOfErrors = 0;
    numberOfTempFixes = 0;
  }
  

}

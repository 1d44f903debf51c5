/*
 * Base class for web extensions. Each one names the resource key it serves, its display name and
 * its type, and handles requests for paths under that key. It receives the server's log streams
 * when it is registered.
 */
package ru.lanbetor.svace.projectdir.network.web;

import java.io.PrintStream;
import java.util.Map;

public abstract class SvaceHTTPDExtension {
  /**
   * Becomes true only once setLogger has been called; before that both streams are null.
   */
  protected boolean logEnabled = false;
  private PrintStream log = null;
  private PrintStream errlog = null;

  public abstract String getResourse();
  public abstract NanoHTTPD.Response processRequest(String uri, Map<String, String> headers, Map<String, String> getParms, Map<String, String> postParms);

  public void setLogger(PrintStream log, PrintStream errlog) {
    this.log = log;
    this.errlog = errlog;
    logEnabled = true;
  }

  protected void log(String s) {
    log.println(s);
  }

  protected void logError(String s) { errlog.println(s); }

  public boolean isVisible() {
    return true;
  }

  public abstract String getName();
  public abstract HttpdExtentionType type();
}

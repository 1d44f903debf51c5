/*
 * Shows database import progress on the console in three stages, each a counter redrawn in place
 * with a trailing carriage return. init sets the total used by stages one and two, and extraStore
 * adds to the total shown in stage three. Each step method prints its stage banner on its first
 * call, then bumps its own counter. complete ends the last progress line.
 */
package ru.lanbetor.svace.cmdline;

import java.io.PrintStream;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;

class CmdLineImportProgress implements DBImportProgressListener {
    /**
     * Stays -1 until init is called, so a step that runs before init shows "n / -1".
     */
    int total = -1;
    int extra = 0;
    int processed = 0;
    int stored1 = 0;
    int stored2 = 0;

    private final PrintStream out;

    public CmdLineImportProgress(PrintStream out) {
      this.out = out;
    }

    @Override
    public void magicStep() {

      // The counter is still 0 only on the first call, so the banner prints once; it goes to
      // SvLog.console while the counter goes to out.
      if (processed == 0) {
        SvLog.console.println("Stage 1/3");
      }

      StringBuilder data = new StringBuilder("* Comparing to old results \t");
      data.append(++processed);
      data.append(" / ");
      data.append(total);
      data.append("\r");
      out.print(data.toString());

    }

    @Override
    public void init(int size) {
      total = size;
    }

    @Override
    public void storeLockStep() {
      // The leading newline moves off the line that the previous stage kept rewriting with '\r'.
      if (stored2 == 0) {
        out.println("\nStage 3/3");
      }

      StringBuilder data = new StringBuilder("*** Updating repository state \t");
      data.append(++stored2);
      data.append(" / ");
      // Stage three counts up to total plus the extraStore size, e.g. init(100) and extraStore(20)
      // show "/ 120".
      data.append(total + extra);
      data.append("\r");
      out.print(data.toString());

    }

    @Override
    public void complete() {

      out.println();

    }

    @Override
    public void storeCommonStep() {
      if (stored1 == 0) {
        SvLog.console.println("\nStage 2/3");
      }

      StringBuilder data = new StringBuilder("** Storing common data ");
      data.append(++stored1);
      data.append(" / ");
      data.append(total);
      data.append("\r");
      out.print(data.toString());

    }

    @Override
    public void extraStore(int size) {
      extra = size;

    }
  }

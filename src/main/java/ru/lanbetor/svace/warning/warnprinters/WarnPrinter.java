/*
 * Common contract for writing one warning record to an output stream.
 */
package ru.lanbetor.svace.warning.warnprinters;

import java.io.PrintStream;

import ru.lanbetor.svace.warning.WarningRecord;

public interface WarnPrinter {

    void print(WarningRecord rec, PrintStream out);

}

/*
 * Writes a warning in a compiler-style form, one line per location, each prefixed with the
 * location's complete string. The first location that has a trace carries the warning class and
 * message as a warning line; every later one becomes a note. Only the first entry of each trace is
 * used.
 */
package ru.lanbetor.svace.warning.warnprinters;

import java.io.PrintStream;
import java.util.List;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningClassRole;
import ru.lanbetor.svace.warning.WarningRecord;

class GNUWarnPrinter implements WarnPrinter {

    @Override
    public void print(WarningRecord rec, PrintStream out) {
        boolean isPrimary = true;
        List<RoleLocationPair> locations = rec.getAllLocations();
        for (RoleLocationPair pair : locations) {
            final IAttributeTrace trace = pair.getTrace();
            if (trace == null) {
                // Skipped locations do not use up the primary slot.
                continue;
            }
            SourceLocation loc = trace.getLocation();
            if (loc == null) {
                String text = "An error occurred while printing warnings.";
                CommonSvLogUtils.writeExceptionToErrLog(text, new NullPointerException());
                // Stops printing all remaining locations, not just this one.
                break;
            }
            out.print(loc.toCompleteString() + ": ");
            if (isPrimary) {
                printPrimaryLocation(rec, out);
                isPrimary = false;
            } else {
                printOtherLocation(pair.getRole(), trace, out);
            }
            out.println();
        }
    }

    private void printPrimaryLocation(WarningRecord rec, PrintStream out) {
        out.print("warning: [" + rec.getWarningClass().getUserName() + "] " + rec.getMessage());
    }

    private void printOtherLocation(WarningClassRole role, IAttributeTrace trace, PrintStream out) {
        String info = trace.getInfo().toString();
        // Falls back to the role name when the trace gives no text.
        if (!info.isEmpty()) {
            out.print("note: " + info);
        } else {
            out.print("note: " + role.getName());
        }
    }
}

/*
 * Writes a warning as an ERROR header line with the warning class, the message on its own line,
 * then two lines per trace entry: the location with ":1" appended, and the entry's info. Role
 * names are not printed.
 */
package ru.lanbetor.svace.warning.warnprinters;

import java.io.PrintStream;
import java.util.List;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

class QuickfixWarnPrinter implements WarnPrinter {

    @Override
    public void print(WarningRecord rec, PrintStream out) {
        printWarnClassAndMessage(rec, out);
        printLocations(out, rec.getAllLocations());
    }

    private void printWarnClassAndMessage(WarningRecord rec, PrintStream out) {
        // The header ends with a colon and a space before the line break.
        out.println("ERROR: " + rec.getWarningClass().getUserName() + ": ");
        out.println(rec.getMessage());
    }

    private void printLocations(PrintStream out, List<RoleLocationPair> locations) {
        for (RoleLocationPair role : locations) {
            IAttributeTrace trace = role.getTrace();
            printTrace(out, trace);
        }
    }

    private void printTrace(PrintStream out, IAttributeTrace trace) {
        while (trace != null) {
            SourceLocation loc = trace.getLocation();
            if (loc == null) {
                String text = "An error occurred while printing warnings.";
                CommonSvLogUtils.writeExceptionToErrLog(text, new NullPointerException());
                // Only this location's trace stops; the loop in printLocations goes on to the next
                // one.
                break;
            }
            String info = trace.getInfo().toString();
            out.println(loc.toCompleteString() + ":1");
            out.println(info);
            // Outside tests only the first trace entry is printed; tests walk the whole chain
            // through getPrevious.
            if (!CommonStaticScope.isTests()) {
                break;
            }
            trace = trace.getPrevious();
        }
    }
}

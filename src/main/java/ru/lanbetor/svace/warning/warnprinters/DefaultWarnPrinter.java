/*
 * Writes a warning as plain indented text. It prints a header line with the warning class, an
 * optional test-only bug rate and the message, then one line per location, then the trimmed source
 * line and, if enabled, the module name. The three settings-driven flags are read once when the
 * printer is constructed, so later setting changes do not affect an existing instance.
 */
package ru.lanbetor.svace.warning.warnprinters;

import java.io.PrintStream;
import java.util.List;
import java.util.Optional;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

class DefaultWarnPrinter implements WarnPrinter {

    /**
     * With full traces each location walks its whole trace chain; otherwise only the first entry
     * is printed.
     */
    private final boolean useFullTraces = CommonStaticScope.getSettings().FULL_TEXT_TRACES.isOn() || CommonStaticScope.getSettings().VERBOSE.isOn() || CommonStaticScope.isTests();

    private final boolean printModule = CommonStaticScope.getSettings().PRINT_WARNING_MODULE.isOn();

    private final String shift = "    ";

    @Override
    public void print(WarningRecord rec, PrintStream out) {
        final String msg = rec.getMessage();
        out.println("* " + rec.getWarningClass().getUserName() + getLineBugStr(rec) + ": " + msg);
        printLocations(out, rec.getAllLocations());
        printSourceLine(rec, out);
        printModule(rec, out);
    }

    private static String getLineBugStr(WarningRecord rec) {
        if (rec.getWarningClass().isTestWarning()) {
            final int bugRate = rec.getBugRate();
            // A negative rate means none is shown; a rate of 3 yields " (line bug 3)".
            return (bugRate >= 0) ? " (line bug " + bugRate + ")" : "";
        } else {
            return "";
        }
    }

    private void printLocations(PrintStream out, List<RoleLocationPair> locations) {
        for (RoleLocationPair role : locations) {
            out.print(shift);
            // Role labels are shown only when there are several locations and the role has a name.
            if (locations.size() > 1 && !role.getRole().getName().isEmpty()) {
                out.print("[" + role.getRole().getName() + "] ");
            }
            IAttributeTrace trace = role.getTrace();
            while (trace != null) {
                SourceLocation loc = trace.getLocation();
                if (loc == null) {
                    String text = "An error occurred while printing warnings.";
                    CommonSvLogUtils.writeExceptionToErrLog(text, new NullPointerException());
                    // Ends the line already started with the indent, then abandons this trace but
                    // continues with the next location.
                    out.println();
                    break;
                }
                String info = trace.getInfo().toString();
                out.println(info + " at " + loc.toCompleteString());
                if (!useFullTraces) {
                    break;
                }
                trace = trace.getPrevious();
                if (trace != null) {
                    // Continuation entries get a deeper eight-space indent.
                    out.print("        ");
                }
            }
        }
    }

    private void printSourceLine(WarningRecord rec, PrintStream out) {
        Optional<String> srcLine = rec.getSourceLine();
        if (srcLine.isPresent()) {
            out.print(shift);
            out.println("source line: \"" + srcLine.get().trim() + "\"");
        }
    }

    private void printModule(WarningRecord rec, PrintStream out) {
        String moduleName = rec.getModuleName();
        if (printModule) {
            out.print(shift);
            out.println("module: \"" + moduleName + "\"");
        }
    }

}

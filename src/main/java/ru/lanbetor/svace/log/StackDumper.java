/*
 * Prints the stack of every live JVM thread to a given stream, sorted by thread name, optionally
 * headed by a tag and a timestamp. The two shorter overloads both call the three-argument version
 * and both skip the calling thread. A SecurityException from the thread snapshot is reported
 * through SvLog.error at most once per instance and is otherwise swallowed.
 */
package ru.lanbetor.svace.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class StackDumper {

    /**
     * Set after the first permission failure, so repeated dumps do not repeat the message.
     */
    private boolean exceptionPrinted = false;

    public void dumpAllStackTraces(PrintStream out, String dumpTag, boolean ignoreThisThread) {
        try {
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();

            // A null tag prints no header, while a blank tag prints the tag line and the time but
            // adds no indentation below them.
            if (dumpTag != null) {
                out.println(dumpTag);
                out.println("Time: " + getTime());
            }

            String ident = isNotBlank(dumpTag) ? "\t" : "";
            // When ignore is null the filter keeps every thread, since no map key equals null.
            Thread ignore = ignoreThisThread ? Thread.currentThread() : null;

            stackTraces.entrySet().stream()
                    .filter(en -> !en.getKey().equals(ignore))
                    .sorted((t1, t2) -> t1.getKey().getName().compareTo(t2.getKey().getName()))
                    .forEach(x -> printStackForThread(x.getKey(), x.getValue(), ident, out));
            out.println();
        } catch (SecurityException e) {
            if (!exceptionPrinted) {
                SvLog.error.println("No permission to get stack trace.");
                exceptionPrinted = true;
            }
        }
    }

    private String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    private boolean isNotBlank(String dumpTag) {
        if (dumpTag == null) return false;
        if (dumpTag.isBlank()) return false;
        return true;
    }

    public void dumpAllStackTraces(PrintStream out) {
        dumpAllStackTraces(out, null, true);
    }

    private void printStackForThread(Thread thread, StackTraceElement[] stack, String ident, PrintStream out) {
        out.println(ident + thread.getName() + ":");
        for (StackTraceElement elem : stack) {
            out.println(ident + "\t" + elem);
        }
    }

    public void dumpAllStackTraces(PrintStream out, String dumpTag) {
        dumpAllStackTraces(out, dumpTag, true);
    }
}

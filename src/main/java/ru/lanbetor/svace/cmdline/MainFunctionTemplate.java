/*
 * Shared skeleton for command-line entry points: a subclass overrides exceptionMain or
 * exceptionMainWithCode, and mainTemplate runs it and ends the process with System.exit. A normal
 * return exits with the returned code. Argument errors and all other throwables are reported to
 * the console and the error log, then exit with 2. The finish hook runs before exit on the normal
 * path and in reportAndExit.
 */
package ru.lanbetor.svace.cmdline;

import java.io.PrintStream;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.StdLogs;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;

@SuppressWarnings("nls")
public abstract class MainFunctionTemplate {

    public void mainTemplate(String[] args, String toolName) {
        int exitCode = 0;

        try {
            exitCode = exceptionMainWithCode(args);
        } catch (ProgArgException e) {
            // ProgArgException is caught before the generic Throwable branch so that bad arguments
            // get the '--help' hint instead of a bare problem message.
            reportProgArgErrorAndExit(e, toolName); //тут System.exit
        } catch (SvaceProjectException e) {
            SvLog.console.println("Problem detected: " + nonNullStr(e.getMessage()));
            SvLog.console.println("    Possible fix: " + nonNullStr(e.getAdvice()));
            reportAndExit(e); //тут System.exit
        } catch (Throwable e) {
            SvLog.console.println("Problem detected: " + nonNullStr(e.getMessage()));
            reportAndExit(e); //тут System.exit
        }

        finish();
        System.exit(exitCode);
    }

    private static String nonNullStr(String str) {
        if (str == null) {
            return "[unknown]";
        }
        return str;
    }


    /**
     * reportAndExit already exits with 2; the System.exit(2) after it matters only if a subclass
     * overrides reportAndExit so that it returns.
     */
    protected void reportProgArgErrorAndExit(ProgArgException e, String toolName) {
        SvLog.criticalError.println(e.getMessage());
        SvLog.criticalError.println("Run svace " + toolName + " --help to see available options.");
        reportAndExit(e);
        System.exit(2);
    }

    /**
     * Unlike the method above, this skips the error log and the finish hook.
     */
    protected void shortReportProgArgErrorAndExit(ProgArgException e, String toolName) {
        // just print to console (!)
        SvLog.criticalError.println(e.getMessage());
        SvLog.criticalError.println("Run svace " + toolName + " --help to see available options.");
        System.exit(2);
    }

    public void reportAndExit(Throwable e) {
        // saving error
        if (SvLog.inited) {
            try {
                CommonSvLogUtils.writeExceptionToErrLog(e.getMessage(), e);
            } catch (Throwable reportFailure) {
                reportToLog("Error occured during reporting about report:", reportFailure, System.err);
                reportToLog("Original error:", e, System.err);
            }
        } else {
            // probably trace will be missed
            PrintStream realErrLogStream = StdLogs.ErrLog.getLogStreamIfExists();
            if (realErrLogStream != null) {
                e.printStackTrace(realErrLogStream);
            }
        }

        finish();
        System.exit(2);
    }

    private void reportToLog(String header, Throwable e, PrintStream log) {
        System.err.println(header);
        System.err.println(nonNullStr(e.getMessage()));
        e.printStackTrace(log);
    }


    protected int exceptionMainWithCode(String[] args) throws Exception {
        exceptionMain(args);
        return 0;
    }

    protected void exceptionMain(String[] args) throws Exception {
        // Reached only when a subclass overrides neither method; the exception then takes the
        // Throwable branch in mainTemplate and the process exits with 2.
        throw new SvaceIllegalStateException("You need to define exceptionMain or exceptionMainWithCode methods!");
    }

    protected void finish() {}
}

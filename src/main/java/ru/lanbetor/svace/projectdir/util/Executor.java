package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import ru.lanbetor.svace.projectdir.util.readers.OutputReader;

/**
 * Helper class to execute arbitrary commands.
 */
public class Executor {

    /**
     * Run the specified command, read stdout and optionally stderr,
     * and return the execution result.
     *
     * @param command the command to execute
     * @param wDir the directory to run this command in
     * @param outRd the destination for stdout
     * @param errRd the destination for stderr, if null then stderr is not checked
     * @return execution result
     *
     * @throws IOException in case of an IO error
     */
    public static ExecutionResult execute(String[] command, File wDir, OutputReader outRd, OutputReader errRd) throws IOException {
        return execute(command, wDir, outRd, errRd, new TreeMap<String, String>());
    }

    /**
     * Run the specified command with the specified environment variables,
     * read stdout and optionally stderr, and return the execution result.
     *
     * @param command the command to execute
     * @param wDir the directory to run this command in
     * @param outRd the destination for stdout
     * @param errRd the destination for stderr, if null then stderr is not checked
     * @param envVariablesAddons environment variables addons
     * @return execution result
     *
     * @throws IOException in case of an IO error
     */
    public static ExecutionResult execute(String[] command, File wDir, OutputReader outRd, OutputReader errRd, Map<String, String> envVariablesAddons) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // Set before the addons are applied, so an LC_ALL addon overrides it.
        pb.environment().put("LC_ALL", "C"); // force the C locale
        readEnvVariables(pb, envVariablesAddons);
        pb.directory(wDir);
        // Built before start and used to name both reader threads.
        String baseName = createBaseName(command);
        Process prc = pb.start();
        try {
            waitProcess(prc, baseName, outRd, errRd);
        } catch (InterruptedException e) {
            // Interrupted while the readers run: the process is destroyed and the data is empty.
            prc.destroy();
            return new ExecutionResult(ExecutionResult.Status.INTERRUPTED, null);
        }

        // Checked first, so bad stderr throws IOException even when stdout looks good.
        checkErrReader(errRd);

        // A stdout reader that checks output decides the result; the exit code is used only
        // otherwise.
        Optional<ExecutionResult> res = getExectionResultFromOutReader(outRd);
        if (res.isPresent()) {
            return res.get();
        }
        // The readers may finish before the process exits, so the exit value is polled.
        return waitProcessEnd(prc);
    }

    private static String createBaseName(String[] command) {
        StringBuilder baseNameBuilder = new StringBuilder(Thread.currentThread().getName());
        baseNameBuilder.append(" - running [");
        for (String arg: command) {
            String quote = "";
            // Arguments with spaces are quoted. Command {"ls", "-l"} on thread "main" gives "main
            // - running [ls -l ]".
            if (arg.indexOf(' ') >= 0) {
                quote = "\"";
            }
            baseNameBuilder.append(quote).append(arg).append(quote).append(' ');
        }
        baseNameBuilder.append(']');
        return baseNameBuilder.toString();
    }

    private static void readEnvVariables(ProcessBuilder pb, Map<String, String> envVariablesAddons) {
        // Names are matched ignoring case, so an addon "Path" updates an existing "PATH" instead
        // of adding a second variable. With PATH="/usr/bin" and addon Path=":/opt/bin" the result
        // is PATH="/usr/bin:/opt/bin".
        Map<String, String> existingToLowercase = new TreeMap<>();
        for (String varName : pb.environment().keySet()) {
            existingToLowercase.put(varName.toLowerCase(), varName);
        }
        for (String envVar : envVariablesAddons.keySet()) {
            String lCaseName = envVar.toLowerCase();
            String correctCaseName = existingToLowercase.get(lCaseName);
            if (correctCaseName == null) {
                correctCaseName = envVar;
            }
            String oldVal = pb.environment().get(correctCaseName);
            String newVal = "";
            // the PATH addon is appended to the existing value, other variables are replaced
            if (lCaseName.equals("path")) {
                newVal = oldVal == null ? "" : oldVal;
            }
            newVal += envVariablesAddons.get(envVar);
            pb.environment().put(correctCaseName, newVal);
        }
    }

    private static void waitProcess(Process prc, String baseName, OutputReader outRd,
            OutputReader errRd) throws InterruptedException {
        // One count per reader thread; waiting ends only when both have counted down.
        CountDownLatch blocker = new CountDownLatch(2);

        new Thread(new ReaderRunnable(outRd,
                                      prc.getInputStream(),
                                      blocker),
                   baseName + " - stdout reader").start();

        new Thread(new ReaderRunnable(errRd,
                                      prc.getErrorStream(),
                                      blocker),
                   baseName + " - stderr reader").start();

        blocker.await();
    }

    private static void checkErrReader(OutputReader errRd) throws IOException {
        if (errRd != null && !errRd.isGoodOutput()) {
            Object problem = errRd.getData();
            String problemMsg = null;
            if (problem != null) {
                problemMsg = problem.toString();
                // An empty message counts as missing, so the exception always carries text.
                if (problemMsg.isEmpty()) {
                    problemMsg = null;
                }
            }
            if (problemMsg == null) {
                problemMsg = "Unknown error";
            }
            throw new IOException(problemMsg);
        }
    }

    private static Optional<ExecutionResult> getExectionResultFromOutReader(OutputReader outRd) {
        if (outRd != null) {
            if (outRd.checksOutput()) {
                if (!outRd.isGoodOutput()) {
                    return Optional.of(new ExecutionResult(ExecutionResult.Status.FAILURE, outRd.getData()));
                } else {
                    return Optional.of(new ExecutionResult(ExecutionResult.Status.SUCCESS,  outRd.getData()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, so it is polled every
     * 100 ms. Success carries "0". An interrupt returns INTERRUPTED without destroying the
     * process.
     */
    private static ExecutionResult waitProcessEnd(Process prc) {
        for(;;){
            try {
                int exitValue = prc.exitValue();
                if (exitValue == 0) {
                    return new ExecutionResult(ExecutionResult.Status.SUCCESS, "0");
                }
                return new ExecutionResult(ExecutionResult.Status.FAILURE, "The process returned with error code: "+exitValue);
            } catch (IllegalThreadStateException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    return new ExecutionResult(ExecutionResult.Status.INTERRUPTED, "");
                }
            }
        }
    }

    /**
     * Run the specified command, read stdout, check stderr with a
     * BreakOnErrorReader, and return the execution result.
     *
     * @param command the command to execute
     * @param wDir the directory to run this command in
     * @param outRd the destination for stdout
     * @return execution result
     *
     * @throws IOException in case of an IO error
     */
    public static ExecutionResult execute(String[] command, File wDir, OutputReader outRd) throws IOException {
        // stderr is checked with a BreakOnErrorReader by default.
        return execute(command, wDir, outRd, new BreakOnErrorReader());
    }

    /**
     * Run the specified command without a reader for stdout, check stderr
     * with a BreakOnErrorReader, and return the execution result.
     *
     * @param command the command to execute
     * @param wDir the directory to run this command in
     * @return execution result
     *
     * @throws IOException in case of an IO error
     */
    public static ExecutionResult execute(String[] command, File wDir) throws IOException {
        // No stdout reader, so the exit code decides the result.
        return execute(command, wDir, null);
    }
}

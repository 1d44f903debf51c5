/*
 * Runs the svace-tar.py script under the configured Python executable in extract mode on one
 * archive, passing the zstd executable and "-d" as the last two arguments. It then answers each of
 * the script's per-entry prompts with "y" or "n" on stdin. Prompts must arrive in the order of the
 * files list and match "extract './<name>'?" byte for byte, or an IOException ends the run. Each
 * entry answered with "y" is put on the shared blocking queue only once the next prompt, or a zero
 * exit code for the last entry, shows it finished. The process is destroyed when runImpl ends, and
 * call logs any failure before rethrowing it.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.RunEnvironment;
import ru.lanbetor.svace.util.Utils;

/**
 * Worker that runs 'svace-tar' utility, monitors its questions about files to extract
 * and sends back its answers.
 */
public class TarWorker implements Callable<Void> {
    /**
     * Replies written to the script's stdin; the newline ends each answer.
     */
    private static final byte[] YES = Utils.toASCII("y\n");
    private static final byte[] NO = Utils.toASCII("n\n");

    private final File workingDir;
    private final File tarFile;
    private final File tarErr;
    /**
     * Entries in the exact order the script prompts for them; copied, so later changes to the
     * caller's collection do not affect the run.
     */
    private final List<String> files;
    /**
     * Entries that get a "y"; any other prompted entry gets a "n".
     */
    private final Set<String> filesToExtract;
    /**
     * Shared with the consumer; put blocks while a bounded queue is full.
     */
    private final BlockingQueue<String> extractedFiles;

    public TarWorker(File workingDir, File tarFile, File tarErr, Collection<String> files,
            Collection<String> filesToExtract, BlockingQueue<String> extractedFiles)
    {
        this.workingDir = workingDir;
        this.tarFile = tarFile;
        this.tarErr = tarErr;
        this.files = new ArrayList<>(files);
        this.filesToExtract = new HashSet<>(filesToExtract);
        this.extractedFiles = extractedFiles;
    }

    private String getLogMsgPrefix() {
        return "tar worker for '" + tarFile + "': ";
    }

    @Override
    public Void call() throws Exception {
        try {
            runImpl();
        } catch (Throwable ex) {
            CommonSvLogUtils.writeExceptionToErrLog(getLogMsgPrefix() + "failed", ex);
            throw ex;
        }
        return null;
    }

    private void runImpl() throws IOException {
        Process p = startTar();
        try (InputStream stdout = p.getInputStream();
                OutputStream stdin = p.getOutputStream()) {
            // Set when the thread is interrupted while reporting or waiting; it skips the
            // trailing-data and exit-code checks, so shutdown does not end in an IOException.
            boolean interrupted = false;
            // Entry answered with "y" whose report is held back until the next prompt; null after
            // a "n".
            String prevExtracted = null;
            for (String f : files) {
                // Synchronously (element by element) answer the tar util's prompts;
                // the previous file is reported once the next prompt has arrived.

                waitForNextPrompt(stdout, stdin, f);
                // An interruption here stops the loop, so no further prompts are answered.
                if (prevExtracted != null && !reportExtracted(prevExtracted)) {
                    interrupted = true;
                    break;
                }

                prevExtracted = startToExtractNextFile(stdout, stdin, f);
            }
            // After the last answer stdout must be at EOF; any further byte means the script
            // printed more than the list expects.
            if (!interrupted) {
                int b;
                if ((b = stdout.read()) != -1)
                    throw new IOException(getLogMsgPrefix() + "extra data in stdout: byte " + b);
            }
            if (!interrupted) {
                try {
                    // Reached only after stdout has hit EOF.
                    int exitCode = p.waitFor();
                    if (exitCode != 0)
                        throw new IOException(getLogMsgPrefix() + "tar exited with code " + exitCode);
                } catch (InterruptedException ie) {
                    SvLog.debug.println(getLogMsgPrefix() + "interrupted while waiting for tar termination");
                    interrupted = true;
                }
                // The last extracted entry has no later prompt to confirm it, so it is reported
                // only after a zero exit code.
                if (!interrupted && prevExtracted != null)
                    interrupted = !reportExtracted(prevExtracted);
            }
        } finally {
            // Kills the script if it is still running, for example after a prompt mismatch or an
            // interruption.
            p.destroy();
        }
    }

    /**
     * Returns false instead of throwing, so runImpl can stop early without reporting an error.
     */
    private boolean reportExtracted(String file) {
        try {
            extractedFiles.put(file);
            return true;
        } catch (InterruptedException ie) {
            SvLog.debug.println(getLogMsgPrefix() + "interrupted while reporting extracted file");
            return false;
        }
    }

    private void waitForNextPrompt(InputStream stdout, OutputStream stdin,
            String expectedFile) throws IOException
    {
        SvLog.debug.println(getLogMsgPrefix() + "expected file: " + expectedFile);

        // Example: for "src/a.c" the expected bytes are the UTF-8 form of "extract './src/a.c'?";
        // nothing after the question mark is read here.
        final byte[] expectedPrompt = Utils.toUTF8("extract './" + expectedFile + "'?");
        for (int i = 0; i < expectedPrompt.length; i++) {
            int b = stdout.read();
            if (b == -1)
                throw new IOException(getLogMsgPrefix() + "got an early EOF");
            // read returns 0..255 while Java bytes are signed, so the mask makes a byte such as
            // 0xD0 compare as 208 rather than -48.
            if (b != (expectedPrompt[i] & 0xff))
                throw new IOException(getLogMsgPrefix() + ": expected byte "
                        + expectedPrompt[i] + " at position " + i + " from '"
                        + expectedFile + "', got byte: " + b);
        }
    }

    /**
     * Returns the name when the answer is "y" and null when it is "n"; each answer is flushed so
     * it leaves the stream buffer at once.
     */
    private String startToExtractNextFile(InputStream stdout, OutputStream stdin,
            String expectedFile) throws IOException
    {
        if (filesToExtract.contains(expectedFile)) {
            SvLog.debug.println(getLogMsgPrefix() + "extracting " + expectedFile);
            stdin.write(YES);
            stdin.flush();
            return expectedFile;
        } else {
            SvLog.debug.println(getLogMsgPrefix() + "skipping " + expectedFile);
            stdin.write(NO);
            stdin.flush();
            return null;
        }
    }

    private Process startTar() throws IOException {
        List<String> tarCmdLine = new ArrayList<>();

        RunEnvironment runEnv = CommonStaticScope.getRunEnv();
        tarCmdLine.add(runEnv.getPythonExe().toString());
        tarCmdLine.add(new File(runEnv.getSvaceDist(), "scripts/svace-tar.py").toString());
        tarCmdLine.add("x");
        tarCmdLine.add(tarFile.getAbsolutePath());
        tarCmdLine.add(runEnv.getZstdExe().toString());
        tarCmdLine.add("-d");

        SvLog.debug.println(getLogMsgPrefix() + "cmdline: " + tarCmdLine);

        ProcessBuilder pb = new ProcessBuilder(tarCmdLine);
        // The script runs in workingDir, and its stderr goes to the tarErr file, so stderr output
        // never mixes into the stdout that is matched against prompts.
        pb.directory(workingDir);
        pb.redirectError(tarErr);
        return pb.start();
    }
}

/*
 * Prints remote analysis progress to standard output and keeps the result hashes once analysis
 * completes. Each state change sets the label for the carriage-return progress line. After any log
 * line arrives through readln, progress lines stop, so they do not mix with log output. The
 * Optional getters stay empty until analysisComplete runs.
 */
package ru.lanbetor.svace.cmdline.remote;

import java.util.Collection;
import java.util.Optional;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacksImpl;

public class CmdlineProgress extends SvaceRunStatusCallbacksImpl {
    private SvaceRunStatusCallbacks.AnalyzerState currentState = SvaceRunStatusCallbacks.AnalyzerState.TRANSFER;

    /**
     * volatile, so values written in analysisComplete are visible to getter calls from other
     * threads.
     */
    private volatile SvaceHash resultsHash = null;
    private volatile SvaceHash zipResultsHash = null;
    private boolean logsTransferred = false;

    public Optional<SvaceHash> getResultHash() {
        return Optional.ofNullable(resultsHash);
    }

    public Optional<SvaceHash> getZipResultHash() {
        return Optional.ofNullable(zipResultsHash);
    }

    @Override
    protected void statusChangeHandler(SvaceRunStatusCallbacks.AnalyzerState newState) {
        this.currentState = newState;
        // Ends the current carriage-return line so the next state's counter starts on a fresh
        // line.
        System.out.println();
    }

    @Override
    public void statusUpdateHandler(int current, int total) {
        if (!logsTransferred) {
            System.out.print(currentState.taskName + ": " + current + "/" + total + "\r");
        }
    }

    @Override
    public void readln(String line) {
        System.out.println(line);
        logsTransferred = true;
    }

    @Override
    public void analysisComplete(SvaceHash hash, SvaceHash zipResHash, Collection<String> reportfiles) {
        System.out.println("\nSvace results ID: " + hash.getAsciiHash());
        resultsHash = hash;
        zipResultsHash = zipResHash;
    }

    @Override
    public void analysisFailed(String message) {
        System.out.println("\nAnalysis failed: " + message);
    }

}

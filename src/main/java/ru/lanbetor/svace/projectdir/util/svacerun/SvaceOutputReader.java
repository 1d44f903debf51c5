/*
 * Interprets analyzer output line by line during a run; SvaceErrorReader forwards error-stream
 * lines here as well. Each line goes first to callbacks.readln. Outside preprocessing it is then
 * scanned for a "(cur/total)" progress counter. Known phase headers switch the callback state, and
 * two result lines record the hashes of the results and of the zipped result folder. The runner
 * reads these hashes after the process ends; each stays null if its line never appeared or failed
 * to parse. readLine holds the reader's lock, so lines from both streams are handled one at a
 * time.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.util.Optional;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks.AnalyzerState;

public class SvaceOutputReader extends LineOutputReader {
    private final SvaceRunStatusCallbacks callbacks;
    private SvaceHash result = null;
    private SvaceHash zippedResultFolder = null;
    
    public SvaceOutputReader(SvaceRunStatusCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    
    public SvaceHash getResult() {
        return result;
    }
    
    public SvaceHash getZippedResultFolder() {
        return zippedResultFolder;
    }
    
    @Override
    public void readLine(String line) {
        synchronized (this) {
            callbacks.readln(line);
            // The state is read before this line's own phase change, so a phase header line is
            // checked for progress under the previous state.
            AnalyzerState state = callbacks.getState(); 
            if (!state.equals(AnalyzerState.PREPROCESSING)) {
                tryToUpdateProgress(line);
            }
            // Phase headers are tested before the result prefixes, so each line triggers at most
            // one of these branches.
            Optional<AnalyzerState> status = parseLogLine(line);
            if (status.isPresent()) {
                callbacks.statusChanged(status.get());
            } else if (line.startsWith("Svace results ID (only svres): ")) {
                String hash = line.substring("Svace results ID (only svres): ".length());
                // "Svace results ID (only svres): abc" yields the hash text "abc".
                result = createSvaceHash(hash, SvaceObjectsType.ANALYSIS_RESULTS_V1);
            } else if (line.startsWith("Compressed analyzed folder: ")) {
                String hash = line.substring("Compressed analyzed folder: ".length());
                zippedResultFolder = createSvaceHash(hash, SvaceObjectsType.ANALYSIS_RESULTS_V3_ZIP);
            }
        }
    }

    /**
     * On a parse failure analysisFailed gets the exception text and null is stored; the runner
     * then sees no result and calls analysisFailed again with the collected error text.
     */
    private SvaceHash createSvaceHash(String hash, SvaceObjectsType type) {
        try {
            return SvaceHash.makeSvaceHash(hash, type);
        } catch (InternalSvaceProjectException e) {
            callbacks.analysisFailed(e.toString());
            return null;
        }
    }

    /**
     * Only the first '(' is considered. "** (12/340) done" gives statusUpdateHandler(12, 340),
     * while "(see a/b)" fails to parse as numbers and is ignored. indexOf from start returns
     * either -1 or a position at or after start, so the >= start test only rejects a missing '/'.
     */
    public void tryToUpdateProgress(String line) {
        int start = line.indexOf('(');
        if (start >= 0) {
            int delimeter = line.indexOf('/', start);
            if (delimeter >= start) {
                int end = line.indexOf(')', delimeter);
                if (end >= 0) {
                    String curStr = line.substring(start + 1, delimeter);
                    String numStr = line.substring(delimeter + 1, end);
                    try {
                        int cur = Integer.parseInt(curStr.trim());
                        int num = Integer.parseInt(numStr.trim());
                        callbacks.statusUpdateHandler(cur, num);
                    } catch (RuntimeException e) {
                        // The exception is discarded; the line is then treated as carrying no
                        // progress.
                        e.toString();
                    }
                }
            }
        }
    }

    /**
     * Headers are matched by prefix in this order; the first match wins and an unknown line gives
     * an empty Optional.
     */
    public static Optional<AnalyzerState> parseLogLine(String line) {
        if (line.startsWith("Main interprocedural analysis phase...")) {
            return Optional.of(AnalyzerState.INTERPROCEDURAL);
        } else if (line.startsWith("C++-specific analysis phase...")) {
            return Optional.of(AnalyzerState.CPP);
        } else if (line.startsWith("Running Clang Static Analyzer analysis...")) {
            return Optional.of(AnalyzerState.CSA);
        } else if (line.startsWith("Running Spotbugs analysis...")) {
            return Optional.of(AnalyzerState.SPOTBUGS);
        } else if (line.startsWith("Running Tags-javac analysis...")) {
            return Optional.of(AnalyzerState.TAGSJAVAC);
        } else if (line.startsWith("Running Goa static analysis...")) {
            return Optional.of(AnalyzerState.GOA);
        } else if (line.startsWith("Jar call graph module analysis...")) {
            return Optional.of(AnalyzerState.JAVA_JAR);
        } else if (line.startsWith("Building call graph...")) {
            return Optional.of(AnalyzerState.BUILDING_CALL_GRAPH);
        } else if (line.startsWith("Reading specifications...")) {
            return Optional.of(AnalyzerState.READING_SPECIFICATIONS);
        } else if (line.startsWith("Preliminary analysis phase...")) {
            return Optional.of(AnalyzerState.PRELIMINARY_ANALYSIS);
        }
        return Optional.empty();
    }
    
}

/*
 * Callbacks through which a run reports to its caller: raw lines, progress counters, phase changes
 * and the final outcome. AnalyzerState lists the phases, each with a cost number, a status prefix
 * and a display name. getNoCallbacksInstance returns an implementation that ignores lines and
 * state changes but still tracks the current state, which SvaceOutputReader reads to decide
 * whether to parse progress.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public interface SvaceRunStatusCallbacks {

    enum AnalyzerState {
        /**
         * No output header maps to TRANSFER, QUEUED, PREPROCESSING or FINISHING; QUEUED is the
         * starting state of SvaceRunStatusCallbacksImpl, and SvaceRunner sets PREPROCESSING before
         * starting the process.
         */
        TRANSFER(0, null, "Transferring"),
        QUEUED(0, null, "Queued"),
        PREPROCESSING(4, null, "Preprocessing"),
        CSA(50, "", "CSA analysis"),
        SPOTBUGS(30, "", "Spotbugs analysis"),
        TAGSJAVAC(20, "", "TagsJavac analysis"),
        GOA(10, "", "Goa analysis"),
        JAVA_JAR(3, "", "Java jar analysis"),
        BUILDING_CALL_GRAPH(7, "", "Building call graph"),
        READING_SPECIFICATIONS(2, "", "Reading specification"),
        PRELIMINARY_ANALYSIS(12, "", "Preliminary analysis"),
        INTERPROCEDURAL(85, "** (", "Main sensitive analysis"),
        CPP(5, "*** (", "C++-specific analysis"),        
        FINISHING(6, "", "Finishing analysis");
        
        public final int cost;
        final String statPrefix;
        public final String taskName;
        
        private AnalyzerState(int cost, String statPrefix, String taskName) {
            this.cost = cost;
            this.statPrefix = statPrefix;
            this.taskName = taskName;
        }
    }
    
    
    void statusUpdateHandler(int current, int total);
    void readln(String line);
    
    void analysisComplete(SvaceHash resHash, SvaceHash zipResHash, Collection<String> reportFiles);
    
    void analysisFailed(String message);

    AnalyzerState getState();

    void statusChanged(AnalyzerState newState);
    

    /**
     * Inherits the empty progress, completion and failure hooks and the state tracking of
     * SvaceRunStatusCallbacksImpl.
     */
    public static SvaceRunStatusCallbacks getNoCallbacksInstance() {
        return new SvaceRunStatusCallbacksImpl() {
            @Override
            public void readln(String line) {
                // do nothing
            }

            @Override
            protected void statusChangeHandler(AnalyzerState newState) {
                // do nothing
            }
        };
    }
}

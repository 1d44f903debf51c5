/*
 * Holds shared string constants: prefixes that label result, build, task and compressed-folder
 * identifiers, and banner messages naming each analysis or import step. Every member is public,
 * static and final, and the class has no methods.
 */
package ru.lanbetor.svace.cmdline;

public class SvaceMainCommon {
    /**
     * Each of these prefixes ends with ": ", so a value can be joined directly after it on the
     * same line.
     */
    public static final String resultHashPrefix = "Svace results ID (only svres): ";
    public static final String resultBuildHashPrefix = "Results are for build: ";
    public static final String resultTaskHashPrefix = "Results are for task: ";
    public static final String compressedAnalyzedFolderResult = "Compressed analyzed folder: ";

    /**
     * Labels the ID of the full results object, which by its own text also covers settings, unlike
     * the svres-only ID above.
     */
    public static final String fullResultHashPrefix = "Full results object ID (with settings etc.): ";

    /**
     * Banner texts for the analysis and import steps, each ending in "..."; the column alignment
     * is only for reading.
     */
    public static final String IMPORT_CSA_RESULTS               = "Importing Clang Static Analyzer results...";
    public static final String RUNNING_CSA                      = "Running Clang Static Analyzer analysis...";
    public static final String RUNNING_GOA                      = "Running Goa static analysis...";
    public static final String IMPORT_GOA_RESULTS               = "Importing Goa results...";
    public static final String RUNNING_SPOTBUGS                 = "Running Spotbugs analysis...";
    public static final String RUNNING_TAGS_JAVAC               = "Running Tags-javac analysis...";
    public static final String SVENG_FOR_GO                     = "Running SvEng analysis for Go...";
    public static final String SVENG_FOR_JAVA                   = "Running SvEng analysis for Java...";
    public static final String JAR_CALL_GRAPH_MODULE_ANALYSIS   = "Jar call graph module analysis...";
    public static final String BUILDING_CALL_GRAPH_ORDER        = "Construct call graph order...";
    public static final String BUILDING_CALL_GRAPH              = "Building call graph...";
    public static final String READING_SPECIFICATION            = "Reading specifications...";
    public static final String READING_CONTEXT_SPECIFICATION    = "Reading context specifications...";
    public static final String PRELIMINARY_ANALYSIS             = "Preliminary analysis phase...";
    public static final String SENSITIVE_PHASE_BANNER           = "Main interprocedural analysis phase...";
    public static final String CPP_PHASE_BANNER                 = "C++-specific analysis phase...";

}

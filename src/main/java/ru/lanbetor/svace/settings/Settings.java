/*
 * Declares every analysis option as a public final property field (boolean, integer, string,
 * string-set, map and special kinds), each built with its default value and help text, with
 * Section fields placed between groups as headings. Java runs these initializers in textual order
 * after the superclass constructor, so a field that reads another property, such as
 * THREAD_DISK_USE_NUMBER or NUM_SMT_SOLVERS, must stay below THREAD_NUMBER. The constructor then
 * calls initializeElements() and un-hides the options named by getEndUserFields(). checkSettings()
 * turns on profiling options when PROFILE is on, and fieldNameToPropertyName() turns double
 * underscores into dots.
 */
package ru.lanbetor.svace.settings;

import java.util.Arrays;
import java.util.List;

import ru.lanbetor.svace.log.SvLog;

/**
 * Every option is a final field, so the property objects are fixed for the life of an instance and
 * only their values change. Each instance creates its own objects through these initializers, so
 * two Settings never share a property object, and THREAD_DISK_USE_NUMBER always points at the
 * THREAD_NUMBER of its own instance.
 */
public class Settings extends AbstractSettings {
    /**
     * Heading for the options below that choose between full, server, client and incremental runs
     * and tune how fast analysis reuses stored data.
     */
    public final SectionI FAST_ANALYSIS = new Section("Settings related to fast analysis mode.");
    /**
     * Off by default, like CLIENT_MODE and INCREMENTAL_MODE, so a plain run performs a full
     * analysis unless one of these is switched on.
     */
    public final BoolPropI SERVER_MODE = new BoolProp(false,
            "In this mode svace store annotations and all other needed data.",
            "This data maybe used later by a client for fast analysis.");
    /**
     * Per their help text, MERGE_FAST_ANALYSIS_RESULTS_WITH_FULL_RESULTS,
     * JAVA_CLIENT_REANALYZE_LIST and C_CLIENT_REANALYZE_MODULE_LIST take effect only with this
     * flag on, and ANALYZE_PROCEDURES expects it too.
     */
    public final BoolPropI CLIENT_MODE = new BoolProp(false,
            "In this mode svace do not perform full project analysis.",
            "Svace will analyze only several files and get all other needed data", "about other files from svace server."); // TODO : RegistrySettings
    /**
     * Refined by ULTRA_INCREMENTAL_MODE and bounded by MAX_INCREMENTAL_ANALYSIS_DEPTH further
     * down; both of those only matter once this flag is true.
     */
    public final BoolPropI INCREMENTAL_MODE = new BoolProp(false,
            "Use incremental mode instead of fast analysis mode."); // TODO : RegistrySettings

    /**
     * Defaults to on, unlike the mode flags above, so linkage data is used whenever fast analysis
     * is active.
     */
    public final BoolPropI ENABLE_FA_LINKING = new BoolProp(true, "Enable using linkage information in fast analysis mode.");
    /**
     * Defaults to off, so client results cover only the re-analyzed files unless this flag asks
     * for them to be combined with the stored full results.
     */
    public final BoolPropI MERGE_FAST_ANALYSIS_RESULTS_WITH_FULL_RESULTS = new BoolProp(false,
            "When fast analysis is performed, svace may merge produced analysis results for modified files",
            "with analysis results obtained on base full analysis.",
            "This will emulate full analysis results obtained on changed code.",
            "Works only in CLIENT_MODE.");

    /**
     * The value names a file that lists the classes, not the classes themselves; the C counterpart
     * below follows the same file-based pattern.
     */
    public final StringPropI JAVA_CLIENT_REANALYZE_LIST = new StringProp("",
            "Perform fast analysis for classes noted by specified file ",
            "and use locally stored data. This option will be used only if ",
            "CLIENT_MODE option is set to true.");
    /**
     * Same shape as JAVA_CLIENT_REANALYZE_LIST, but the listed entries are C IR module files
     * rather than Java classes.
     */
    public final StringPropI C_CLIENT_REANALYZE_MODULE_LIST = new StringProp("",
            "Perform fast analysis for C ir module files noted by specified file ",
            "and use locally stored data. This option will be used only if ",
            "CLIENT_MODE option is set to true.");

    /**
     * Defaults to on, so during fast analysis the local call graph is combined with the main one
     * unless this is cleared.
     */
    public final BoolPropI MERGE_CALL_GRAPH_IN_FAST_ANALYSIS = new BoolProp(true, "Merge local and main call graph during fast analysis");
    /**
     * A folder name relative to the svace directory, shared by fast and incremental analysis; the
     * help text of PERSISTENT_MODE__COLLECT_ANNOTATION names the same analyze-storage folder.
     */
    public final StringPropI INCREMENTAL_ANALYSIS_OUTPUT_DIR = new StringProp("analyze-storage",
            "Folder name inside svace directory for storing results for fast analysis and incremental analysis."); // TODO : RegistrySettings
    /**
     * Affects how stored procedure annotations and analysis results are named on disk, so stores
     * written with one setting may not line up with runs using the other.
     */
    public final BoolPropI USE_ADVANCED_FILE_NAMING = new BoolProp(true,
            "Use advanced file naming for stored analysis data(procedure annotations and analysis results)."); // TODO : RegistrySettings 
    /**
     * Measured in seconds; the default 60 gives one minute of total waiting in remote fast
     * analysis, and 0 turns the limit off entirely.
     */
    public final IntPropI MAX_DATA_WAITING_TIME = new IntProp(60,
            "Overall time (s) of data waiting in case of remote fast analysis",
            "Default value is 60 seconds. Set to 0 to remove the limit.");
    /**
     * Uses -1 as its no-limit value, unlike MAX_DATA_WAITING_TIME where 0 removes the limit; any
     * other value trades precision for time according to the help text.
     */
    public final IntPropI MAX_INCREMENTAL_ANALYSIS_DEPTH = new IntProp(-1,
            "Specify a connection depth between changed procedure",
            "and procedure which has a path to that procedure. ",
            "Setting this option to non-default value may result in ",
            "time reduction, however analysis results may become less ",
            "precise. Set to -1 to remove limit. Default value is -1."); // TODO : RegistrySettings
    /**
     * Debug switch shared by fast and incremental analysis; off by default.
     */
    public final BoolPropI DEBUG_FA = new BoolProp(false, "Print state for fast analysis and incremental analysis."); // TODO : RegistrySettings


    /**
     * Heading for PERSISTENT_MODE and its PERSISTENT_MODE__* sub-flags, which reuse data from an
     * earlier run.
     */
    public final SectionI PERSISTENT_SETTINGS = new Section("Setting for persistent analysis.");
        /**
         * Master switch for persistent analysis; each PERSISTENT_MODE__* flag below states it
         * applies only while this is on. It is listed in getEndUserFields(), while its sub-flags
         * are not.
         */
        public final BoolPropI PERSISTENT_MODE = new BoolProp(false,
            "Analysis will uses data that already have from previous run."); // TODO : RegistrySettings
        /**
         * fieldNameToPropertyName() maps this name to PERSISTENT_MODE.CSA; every
         * PERSISTENT_MODE__* field below gets a dotted name the same way, for example
         * PERSISTENT_MODE.SPOTBUGS.
         */
        public final BoolPropI PERSISTENT_MODE__CSA = new BoolProp(true, "Using persistend mode for CSA analysis (if PERSISTENT_MODE is on).");
        /**
         * Defaults to true, but SKIP_TAGS_JAVAC_ANALYSIS also defaults to true, so this only
         * matters once tags-javac analysis is enabled.
         */
        public final BoolPropI PERSISTENT_MODE__TAGS_JAVAC = new BoolProp(true, "Using persistend mode for Tags Javac analysis (if PERSISTENT_MODE is on).");
        public final BoolPropI PERSISTENT_MODE__SPOTBUGS = new BoolProp(true, "Using persistend mode for Spotbugs analysis (if PERSISTENT_MODE is on).");
        public final BoolPropI PERSISTENT_MODE__CALL_GRAPH = new BoolProp(true, "Using persistend mode for reading call graph for module (if PERSISTENT_MODE is on).");
        /**
         * The only phase flag here that defaults to false, so even with PERSISTENT_MODE on, the
         * preliminary-phase module analysis does not reuse earlier data unless this is set.
         */
        public final BoolPropI PERSISTENT_MODE__PRELIMINARY_ANALYSIS = new BoolProp(false, "Using persistend mode for module analysis on preliminary phase (if PERSISTENT_MODE is on).");
        public final BoolPropI PERSISTENT_MODE__MODULE_PARSING =  new BoolProp(true, "Using persistend mode for module reading (if PERSISTENT_MODE is on).");
        public final BoolPropI PERSISTENT_MODE__FUNC_ANALYSIS =  new BoolProp(true, "Using persistend mode for function analysis on main phase (if PERSISTENT_MODE is on).");
        /**
         * Writes into the analyze-storage folder named by INCREMENTAL_ANALYSIS_OUTPUT_DIR's
         * default; the help text excludes internal functions and advises against it for regular
         * runs.
         */
        public final BoolPropI PERSISTENT_MODE__COLLECT_ANNOTATION =  new BoolProp(false,
                "Save annotations by name to analyze-storage folder.",
                "Annotations for internal functions (static functions for C, private for Java, internal for Go) won't be collected.",
                "It is not recommended to use for regular analysis.");
        /**
         * Reading side of PERSISTENT_MODE__COLLECT_ANNOTATION; both default to false, so
         * collected-by-name annotations are neither written nor read unless someone opts in.
         */
        public final BoolPropI PERSISTENT_MODE__USE_ANNOTATION =  new BoolProp(false, "Use collected annotations by name.");
        /**
         * On by default, so persistent-cache operations are logged whenever PERSISTENT_MODE is
         * active.
         */
        public final BoolPropI PERSISTENT_MODE__LOGGING =  new BoolProp(true, "Log operation with persistent cache.");
        /**
         * A self-test for the first run, when the cache is still empty, that checks every hash is
         * unique; off by default.
         */
        public final BoolPropI PERSISTENT_MODE__TEST_FIRST_RUN_IS_UNIQUE = new BoolProp(false, "Test that during first run (cache is empty) ", "all hashes are unique.");

    /**
     * Heading for the options that shape console output, logging, skipped analyzers and the main
     * phases.
     */
    public final SectionI MAIN_ANALYSIS_SETTINGS = new Section("Main settings changing behaviour of analysis");
    /**
     * Listed in getEndUserFields(), so it stays visible to users even though it carries no help
     * text.
     */
    public final BoolPropI VERBOSE = new BoolProp(false, ""); // TODO : RegistrySettings
    /**
     * Defaults to true while VERBOSE defaults to false, so a default run keeps console output
     * short.
     */
    public final BoolPropI QUIET = new BoolProp(true, "Disable large console output"); // TODO : RegistrySettings
    public final BoolPropI USE_COLOR_OUTPUT = new BoolProp(true, "Use colors for console output."); // TODO : RegistrySettings
    /**
     * Off by default; when on, it covers every log, not just the console stream controlled by
     * QUIET.
     */
    public final BoolPropI DISABLE_ALL_LOGS = new BoolProp(false, "Disable all logs"); // TODO : RegistrySettings
    /**
     * Turns off the analyses that cross module boundaries; off by default.
     */
    public final BoolPropI LIGHTWEIGHT_ANALYSIS = new BoolProp(false, "Disable all inter-module analyses."); // TODO : RegistrySettings
    /**
     * Given in milliseconds, so the default 600 refreshes the console log a little under twice per
     * second.
     */
    public final IntPropI LOG_UPDATE_TIME = new IntProp(600, "Time (ms) of updating console log."); // TODO : RegistrySettings
    /**
     * Listed in getEndUserFields() and on by default.
     */
    public final BoolPropI LOG_SVACE_IGNORE = new BoolProp(true, "Log svace.ignore."); // TODO ? RegistrySettings
    /**
     * The help text places the warning log at analyze-res/<project-name>.warn.
     */
    public final BoolPropI LOG_WARN_MESSAGE = new BoolProp(true, "enable logging svace warning message to analyze-res/<project-name>.warn"); // TODO : RegistrySettings


    /**
     * Covers the engine's C/C++/Java analysis as a whole; the language-specific skip flags below
     * narrow it down instead.
     */
    public final BoolPropI SKIP_SVENG_ANALYSIS = new BoolProp(false, "Skip svace engine analysis (C/C++/Java)."); // TODO : RegistrySettings
    /**
     * Has no help text; off by default, like SKIP_BACKWARD_ANALYSIS next to it.
     */
    public final BoolPropI SKIP_FORWARD_AND_BACKWARD_ANALYSIS = new BoolProp(false);
    public final BoolPropI SKIP_BACKWARD_ANALYSIS = new BoolProp(false);
    /**
     * The skip flags from here down cover single languages or tools; most default to false, but
     * tags-javac and Goa default to true and run only when cleared.
     */
    public final BoolPropI SKIP_C_ANALYSIS = new BoolProp(false, "Skip analysis for C."); // TODO : RegistrySettingss
    public final BoolPropI SKIP_CSA_ANALYSIS =  new BoolProp(false, "Skip analysis of C/C++ code with Clang Static Analyzer."); // TODO : RegistrySettingss
    public final BoolPropI SKIP_JAVA_ANALYSIS = new BoolProp(false, "Skip analysis for Java."); // TODO : RegistrySettingss
    /**
     * Off by default, so SpotBugs runs on Java code unless skipped here or through
     * SKIP_JAVA_ANALYSIS.
     */
    public final BoolPropI SKIP_SPOTBUGS_ANALYSIS = new BoolProp(false, "Skip analysis of Java code with SpotBugs.");
    /**
     * Defaults to true, so tags-javac is off unless this is cleared; TAGS_JAVAC_SETTINGS and
     * PERSISTENT_MODE__TAGS_JAVAC matter only after that.
     */
    public final BoolPropI SKIP_TAGS_JAVAC_ANALYSIS =  new BoolProp(true, "Skip analysis of Java code with tags-javac."); // TODO : RegistrySettingss
    /**
     * Defaults to true, so Goa is skipped for Go projects unless this is cleared.
     */
    public final BoolPropI SKIP_GOA = new BoolProp(true, "Skip analysis Goa for go projects."); // TODO : RegistrySettingss



    /**
     * The preliminary phase and the main phase below are both on by default; the preliminary phase
     * is where the devirtualization flags further down take effect.
     */
    public final BoolPropI USE_PRELIMINARY_PHASE = new BoolProp(true, "Preliminary phase before running main sensitive phase");
    public final BoolPropI USE_MAIN_PHASE = new BoolProp(true);
    /**
     * Defaults to true; its help text marks it as not for manual setting.
     */
    public final BoolPropI USE_CPP_SPECIFIC_ANALYSIS = new BoolProp(true, "Indicates that C++ specific analyses are used. Shouldn't be set manually.");
    /**
     * Both compatibility flags default to true, so the older behaviours they guard stay active
     * unless each is cleared separately.
     */
    public final BoolPropI COMPATIBILITY_2_1_22 = new BoolProp(true, "Use some old ways to be more similar with 2.1.22 release behavior.");
    public final BoolPropI COMPATIBILITY_2_3_0 = new BoolProp(true, "Use some old ways to be more similar with 2.3.0 release behavior.");
    /**
     * Off by default, so Java method signatures in svres files keep the return value type unless
     * this is turned on.
     */
    public final BoolPropI REMOVE_JAVA_RET_VAL_TYPE = new BoolProp(false,
            "Use old format of 'function' tag in svres files. Exclude the return value type from Java method signature.");
    public final BoolPropI DISABLE_NONDETERMINISTIC_COMPONENTS = new BoolProp(false, ""); // TODO : RegistrySettings
    /**
     * The three devirtualization flags combine: the base analysis is on, the new extra analysis is
     * off in general, but the Java-only variant is on, so Java gets the new analysis by default
     * while other languages do not.
     */
    public final BoolPropI USE_DEVIRTUALIZATION = new BoolProp(true, "During preliminary phase run analysis for devirtualization.");
    public final BoolPropI USE_NEW_DEVIRTUALIZATION = new BoolProp(false, "During preliminary phase run additional new analysis for devirtualization.");
    public final BoolPropI USE_NEW_DEVIRTUALIZATION_FOR_JAVA = new BoolProp(true, "During preliminary phase run additional new analysis for devirtualization (for java only).");
    public final BoolPropI USE_STEENSGAARD = new BoolProp(false, "");
    /**
     * The default 10 caps tracked candidates per pointer at ten; 0 lifts the cap, so memory grows
     * with the number of candidates found.
     */
    public final IntPropI DEVIRTUALIZATION_MAX_POINTER_CANDIDATES = new IntProp(10, "Maximum number of candidates per pointers tracked by devirtualization analysis. 0 for unlimited");
    /**
     * Off by default; when on, overrider sets for Java methods are collected and made available to
     * detectors.
     */
    public final BoolPropI COLLECT_JAVA_METHOD_OVERRIDERS = new BoolProp(false, "Collect overriders set for Java methods and use this information from detectors");
    /**
     * On by default, so a svace directory produced by a different version is flagged at analysis
     * time.
     */
    public final BoolPropI CHECK_BUILD_VERSION = new BoolProp(true, "Check that svace directory was created by expected version of Svace.",
                                                                    "Using different svace versions may lead to unexpected results."); // TODO : RegistrySettings
    /**
     * Off by default.
     */
    public final BoolPropI RU_LANG = new BoolProp(false, "Customization to russion."); // TODO : RegistrySettings
    /**
     * Listed in getEndUserFields(); off by default, so results stay as a plain folder.
     */
    public final BoolPropI ZIP_ANALYZE_RES = new BoolProp(false, "Create zip file for content of folder with analysis results."); // TODO ? RegistrySettings

    /**
     * Heading for switches guarding features in transition; most options in this group have no
     * help text, so their effect can only be learned from the code that reads them.
     */
    public final SectionI TRANSITION_SETTINGS = new Section("A temporary settings for things that are currently changed.",
            "Some new features should be implemented under option of this section,",
            " later the option will be set to on,", " and then the option will be removed.");
    /**
     * Several transition flags such as this one default to true, meaning the new behaviour is
     * already active and clearing the flag restores the old one.
     */
    public final BoolPropI JAVA_TEMPORARY_WORKAROUND = new BoolProp(true); // TODO : RegistrySettings
    /**
     * Its help text limits it to C and C++; it is on by default.
     */
    public final BoolPropI AGGRESSIVE_ESCAPE_ANALYSIS = new BoolProp(true, "Only for C and C++."); // TODO : RegistrySettings
    public final BoolPropI COMPILER_GENERATED_RET_NODES = new BoolProp(true); // TODO : RegistrySettings
    /**
     * Both SVRES version flags default to true.
     */
    public final BoolPropI SVRES_VERSION_2_2 = new BoolProp(true);  // TODO : RegistrySettings
    public final BoolPropI SVRES_VERSION_2_3 = new BoolProp(true);  // TODO : RegistrySettings
    public final BoolPropI MEMORY_LEAK_EX_SUPPRESS = new BoolProp(false);
    public final BoolPropI STRLEN_PATH_SENS = new BoolProp(true);
    public final BoolPropI NEW_DEADLOCK = new BoolProp(false);
    public final BoolPropI COLLECT_VALUE_IDS_NUMBER = new BoolProp(false);
    /**
     * Off by default; the help text describes it as rebuilding ICMP instructions to simplify the
     * control-flow graph.
     */
    public final BoolPropI REPLACE_CONDITIONS_BY_ICMP = new BoolProp(false, "Simplify control-flow graph by restoring ICMP instruction.");
    public final BoolPropI WIDE_ITERATIVE_VARS_BEFORE_LOOP = new BoolProp(false);
    /**
     * Defaults to true but only matters when INCREMENTAL_MODE, which defaults to false, is
     * switched on.
     */
    public final BoolPropI ULTRA_INCREMENTAL_MODE = new BoolProp(true, "If INCREMENTAL_MODE is true than do aggressive incremental analysis:",
            " do not analyze everything that is possible.");
    /**
     * Both specification-reading phase flags default to true.
     */
    public final BoolPropI READING_SPECIFICATION_PHASE = new BoolProp(true);
    public final BoolPropI READING_CONTEXT_SPECIFICATION_PHASE = new BoolProp(true);
    /**
     * On by default, with no help text.
     */
    public final BoolPropI USE_LLVM_12 = new BoolProp(true);
    public final BoolPropI USE_MODULE_BASED_PROCEDURE_SERIALIZATOR = new BoolProp(false);
    public final BoolPropI DO_NOT_EMIT_DEREF_OF_NULL_COND_FOR_MAYBE = new BoolProp(false);
    public final BoolPropI USE_SIMPLE_ATTRIBUTE_MAP = new BoolProp(true);


    /**
     * Heading for development-only switches; the help text expects all of them off in a stable
     * release.
     */
    public final SectionI DEVELOPMENT_SETTINGS = new Section("Settings for development version. ",
                                                             "For stable release version all those option should be turned off.");
    /**
     * Three size caps on conditions stored in annotations: height 20 and 80 tree nodes for checker
     * conditions, and height 15 for the current global condition.
     */
    public final IntPropI MAX_COND_HEIGHT_TO_ANNOTATE = new IntProp(20, "Max height for conditions of checkers that is added to annotation");
    public final IntPropI MAX_COND_NODES_NUM_TO_ANNOTATE = new IntProp(80, "Max tree size for conditions of checkers that is added to annotation");
    public final IntPropI MAX_GLOBAL_COND_HEIGHT_TO_ANNOTATE = new IntProp(15, "Max height for current global conditions that is added to annotation");
    /**
     * The default 3 allows a result to travel from callee to caller at most three times.
     */
    public final IntPropI CALL_PROPAGATION_DEPTH = new IntProp(3, "Max number of propagation from callee to caller");
    /**
     * On by default, with no further explanation in the help text.
     */
    public final BoolPropI SAME_CALL_DETECTION = new BoolProp(true, "enable same calls detection");
    /**
     * Off by default, so the call graph is analyzed as one piece.
     */
    public final BoolPropI SPLIT_CG = new BoolProp(false, "Split call graph and analyze it separately.");
    public final BoolPropI TVID_FIXES = new BoolProp(false); // TODO : RegistrySettings
    /**
     * Measured in bits; the default 32 means values wider than 32 bits exceed what AML stores.
     */
    public final IntPropI AML_BASE_VALUE_ID_SIZE = new IntProp(32, "Max size of values stored in AML (in bits).");
    public final BoolPropI CREATE_NEW_VAL_IDS_FOR_TRUNC = new BoolProp(false);
    public final BoolPropI TAINTED_ARRAY_PARSING = new BoolProp(false); // TODO : RegistrySettings

    /**
     * Heading for options controlling how procedure annotations are stored and how large they may
     * grow.
     */
    public final SectionI ANNOTATION_SETTINGS = new Section("Annotation properties settings");
    /**
     * On by default, so saved annotations are gzip-compressed; turning it off trades disk space
     * for skipping compression.
     */
    public final BoolPropI COMPRESS_ANNOTATIONS = new BoolProp(true, "Compress saved procedure annotations by gzip."); // TODO : RegistrySettings
    /**
     * Off by default, so XML serialization is not used.
     */
    public final BoolPropI USE_XML_SERIALIZATION = new BoolProp(false);
    /**
     * The default 250 caps elements per annotation; its help text names the trade-off between
     * precision and memory.
     */
    public final IntPropI MAX_ANNOTATION_SIZE = new IntProp(250, "The maximum number of elements per annotation.",
            "Increasing this value may improve analysis precision,", "but might lead to superfluous memory consumption.");
    /**
     * The default 30 limits globals pulled in from callees only; globals mentioned directly in the
     * function do not count against it.
     */
    public final IntPropI MAX_ANNOTATION_DERIVED_GLOBALS_SIZE = new IntProp(30,
            "The maximum number of globals that we added from called function.",
            "If global is directly mentioned in function than this limit doesn't affect it.");
    /**
     * With the default 200, storing 1000 annotations needs at least 5 files; lower values mean
     * more files, higher values larger ones.
     */
    public final IntPropI ANNOTATION_IN_FILE_NUM = new IntProp(200, "The maximum number of annotation stored in one file.",
            "Bigger values may increase used disk size.", "Small values may lead to performance degradation.");
    /**
     * When true, annotation creation is skipped altogether; off by default.
     */
    public final BoolPropI DO_NOT_CREATE_ANNOTATIONS = new BoolProp(false, "If true then annotation creating will be skipped."); // TODO : RegistrySettings
    public final BoolPropI USE_MODULE_BASED_CALL_GRAPH_ORDER = new BoolProp(true, "Deprecated option, no effect. TODO : remove"); // TODO - remove after testing.
    /**
     * The five integer limits from here to ANNOTATION_MAX_COND_HEIGHT have no help text; their
     * defaults are 7, 6, 7, 3 and 50.
     */
    public final IntPropI ANNOTATION_WALKER_MAX_DEPTH1 = new IntProp(7);
    public final IntPropI ANNOTATION_WALKER_MAX_DEPTH2 = new IntProp(6);
    public final IntPropI MAX_ANNOTATION_DEP_PATH = new IntProp(7);
    public final IntPropI MAX_ANNOTATION_DEREF_PATH = new IntProp(3);
    public final IntPropI ANNOTATION_MAX_COND_HEIGHT = new IntProp(50);





    /**
     * Heading for threading, dispatcher, timeout, caching and demangling options.
     */
    public final SectionI LIGHT_ANALYSIS_SETTINGS = new Section("Light analysis settings");

    /**
     * Declared before every field that reads it, which matters because initializers run in textual
     * order; it is also listed in getEndUserFields().
     */
    public final IntPropI THREAD_NUMBER =
            new AutoIntProp(AutoIntProp.SpecialValues.Max, new ThreadsNumberConverter(), "Number of threads for analysis.");
    /**
     * Built from a default of 10 and a reference to THREAD_NUMBER; by the help text's MIN rule, 4
     * threads give 4 disk threads and 32 threads give 10.
     */
    public final IntPropI THREAD_DISK_USE_NUMBER
            = LimitedIntProp.create(10, THREAD_NUMBER,
            "It limits some threads that use disk.",
            "Note: actual used thread number for disk operation is MIN(THREAD_NUMBER, THREAD_DISK_USE_NUMBER)."
            );
    /**
     * The dispatcher stops taking new tasks once more than 2000 build modules are waiting.
     */
    public final IntPropI TASK_DISPATCHER_BUILD_SIZE_NEW_TASK_LIMIT = new IntProp(2000,
            "Dispatcher won't get new task if build modules number more that this limit.");
    /**
     * A percentage of THREAD_NUMBER, not a count: with 16 threads, 16 * 66 / 100 is about 10.6, so
     * the preference for build tasks starts once the build queue passes roughly 10 entries.
     */
    public final IntPropI TASK_DISPATCHER_BUILD_SIZE_REDUCE_LIMIT_KOEF = new IntProp(66,
            "If there is now any analysis job dispatcher will prefer build task if build queue more than this limit.",
            "Note it's coefficient in percent from threads number.",
            "Actual value is THREAD_NUMBER * TASK_DISPATCHER_BUILD_SIZE_REDUCE_LIMIT_KOEF / 100");
    /**
     * A soft limit of 2 loading modules at once; per the help text the dispatcher goes past it
     * only when no analysis task is available.
     */
    public final IntPropI TASK_DISPATCHER_BIG_LOADING_MODULE_SIZE = new IntProp(2,
            "Dispatcher is trying to maximize number of loading modules at the moment.",
            "The parameter is a soft limit for number of loading modules.",
            "Dispatcher add more loading module only of there are not any analysis task.");
    /**
     * The default 100 bounds how many already-loaded procedures are checked in one pass.
     */
    public final IntPropI TASK_DISPATCHER_CHECKED_PREFFERED_PROC_NUMBER = new IntProp(100,
            "Number of checked procedures that they are already loaded");
    /**
     * Works together with TASK_DISPATCHER_SMALL_ANALYZE_SIZE: by default the check for loaded
     * procedures runs at least every 2000th dispatch.
     */
    public final IntPropI TASK_DISPATCHER_PREFFERED_NEXT_RUN_EVERY_N = new IntProp(2000,
            "Every N run check available procedures that are already loaded.",
            "Look also to TASK_DISPATCHER_SMALL_ANALYZE_SIZE.");
    /**
     * The second trigger for the costly loaded-procedure check, with a default of 20; the help
     * text justifies the cost by the gain when such a procedure is found.
     */
    public final IntPropI TASK_DISPATCHER_SMALL_ANALYZE_SIZE = new IntProp(20,
            "Another limit for checking available procedures that are already loaded.",
            "Other limit is TASK_DISPATCHER_PREFFERED_NEXT_RUN_EVERY_N.",
            "Checking available procedures is relatively expensive operation",
            " but if it found any procedure it may increase overall performance");
    /**
     * The default 3000 caps the analyze queue; above it, no new tasks are fetched.
     */
    public final IntPropI TASK_DISPATCHER_BIG_ANALYZE_SIZE = new IntProp(3000,
            "Do not get new tasks if analyze queue more that this limit.");

    /**
     * Off by default, with no help text.
     */
    public final BoolPropI PRACTISE_THREAD_SUICIDE = new BoolProp(false); // TODO : RegistrySettings

    // TODO : RegistrySettings
    public final IntPropI PROCEDURE_ANALYSIS_TIMEOUT = new IntProp(22000,
            "Timeout for analysis of one procedure (measured in internal events).",
            "Set to 0 to disable the timeout.",
            "Reducing the timeout may reduce the analysis time (but can make the",
            "quality of analysis results worse).");
    // TODO : RegistrySettings
    public final IntPropI PROCEDURE_ANALYSIS_CPU_TIMEOUT =
            new IntProp(300000,
                "Timeout for analysis of one procedure (in milliseconds of processor time). No timeout if set to 0."); // TODO : RegistrySettings

    /**
     * All three per-procedure timeouts turn off at 0; this real-time one defaults to 900000 ms,
     * which is 15 minutes, against 300000 ms or 5 minutes of CPU time for the one above. The
     * real-time and CPU-time timeouts are listed in getEndUserFields().
     */
    public final IntPropI PROCEDURE_ANALYSIS_REAL_TIMEOUT =
            new IntProp(900000,
                "Timeout for analysis of one procedure (in milliseconds). No timeout if set to 0."); // TODO : RegistrySettings

    /**
     * On by default, so one function failing with an exception does not stop the whole analysis.
     */
    public final BoolPropI IGNORE_MINOR_ERRORS =
            new BoolProp(true, "Do not stop the analysis if the analysis of a particular function",
                    "locally failed with an exception."); // TODO : RegistrySettings
    /**
     * Off by default.
     */
    public final BoolPropI USE_REMOVE_EDGE_INFO = // TODO : RegistrySettings
            new BoolProp(false, "Tell Svace to use information about removed edges");
    /**
     * On by default, so the IR files in ./specifications are reused; turning it off recompiles the
     * library on every run.
     */
    public final BoolPropI USE_PRECOMPILED_LIBRARY = // TODO : RegistrySettings
            new BoolProp(true, "Use precompiled intermediate representation files found in",
                    "directory ./specifications. If set to false, library will be",
                    "recompiled from source on each run of analysis.");
    /**
     * Off by default.
     */
    public final BoolPropI AGRESSIVE_RESOURCE_ATTRIBUTE_MERGE =
            new BoolProp(false, "Use aggressive resource flag merge in nondeterministic conditions");

    /**
     * Switches with more than 50 cases may fall back to a simpler analysis.
     */
    public final IntPropI MAX_ANALYZED_SWITCH_CASES =
            new IntProp(50, "For switches with cases more then this limit maybe applied more simple analysis."); // TODO : RegistrySettings

    /**
     * Default 1000 entries; the help text states the cache does not change results, only memory
     * use, so lowering it is safe for correctness.
     */
    public final IntPropI VALUE_MAP_SIZE_LIMIT = new IntProp(1000,
            "Default size of cache for value ids.",
            "This cache doesn't affect to analysis result.",
            "it's needed for reducing memory using where a lot of similar values and locations are used.",
            "But for case where a lot of non-connected values the cache may itself use a lot of memory.");


    /**
     * On by default, with no help text.
     */
    public final BoolPropI DO_NOT_LINK_VARIABLES = new BoolProp(true); // TODO : RegistrySettings
    /**
     * The default 10 means pointer dereferences involving more than ten buffers are not handed to
     * the handler for the extra buffers.
     */
    public final IntPropI BUFFERS_NUM_LIMIT_FOR_POINTER_DEREF = new IntProp(10,
            "For pointer dereference with different number of buffers ",
            "Svace won't ru handler for more buffers than this limit.");
    /**
     * Duplicate removal and its aggressive variant below both default to true.
     */
    public final BoolPropI REMOVE_DUPLICATES = new BoolProp(true, "Remove procedure duplicates"); // TODO : RegistrySettings
    public final BoolPropI AGGRESSIVE_DUPLICATES_REMOVING = new BoolProp(true); // TODO : RegistrySettings
    public final BoolPropI CAREFUL_LINK = new BoolProp(false); // TODO : RegistrySettings
    /**
     * Off by default, so the normal path and the catch branch are joined without the aggressive
     * attribute merge.
     */
    public final BoolPropI NONDETERMINISTIC_MERGE_WITH_CATCH =
            new BoolProp(false,
                    "Svace will aggressively merge attributes in the join of normal execution branch ",
                    "and branch from catch block"); // TODO : RegistrySettings


    /**
     * A mode whose results feed a dynamic analysis rather than people; off by default.
     */
    public final BoolPropI DYNAMIC_ANALYSER_HELPER = new BoolProp(false,
            "Special mode of analysis.",
            "Results of analysis will be used by dynamic analysis (not by humans)."); // TODO : RegistrySettings
    /**
     * Off by default; when on, a CFG hash is computed for every procedure.
     */
    public final BoolPropI CALCULATE_CFG_HASHES =
            new BoolProp(false, "Calculate hash for cfg of every procedure."); // TODO : RegistrySettings
    /**
     * All three demangler choices default to true; USE_MS_DEMANGLER is also listed in
     * getEndUserFields().
     */
    public final BoolPropI USE_NEW_DEMANGLER =
            new BoolProp(true, "Use a patched c++filt."); // TODO : RegistrySettings
    public final BoolPropI USE_MS_DEMANGLER =
            new BoolProp(true, "Use a ms demangler from llvm."); // TODO : RegistrySettings
    public final BoolPropI USE_SVACEFILT =
            new BoolProp(true, "Use svacefilt demangler - llvm-based common demangling tool."); // TODO : RegistrySettings
    /**
     * Default size 200000 entries for the in-memory demangling cache.
     */
    public final IntPropI CPPFILT_CACHE_SIZE =
            new IntProp(200000, "In-memory cache size for result of demangling."); // TODO : RegistrySettings

    /**
     * On by default, with no help text.
     */
    public final BoolPropI SOURCE_FILE_MODULE_SORTING =
            new BoolProp(true); // TODO : RegistrySettings
    /**
     * Off by default, so SMT requests do not get their own thread pool.
     */
    public final BoolPropI SMT_THREAD_POOL =
            new BoolProp(false, "Use a special thread pool for solving smt-requests."); // TODO : RegistrySettings
    /**
     * On by default, with no help text.
     */
    public final BoolPropI INHERITED_MAP_PARENT_REBASE_OPTIMIZATION =
            new BoolProp(true); // TODO : RegistrySettings




    /**
     * Heading for options of the engine core: widening, memory model, loop handling and size
     * limits on joined values.
     */
    public final SectionI SVENG_CORE_SETTINGS = new Section("Settings for SVace Engine core.");
        public final BoolPropI USE_WIDENING = new BoolProp(true); // TODO : RegistrySettings
        public final BoolPropI NEW_ARRAY_INDEX_AMLS = new BoolProp(true);
        public final BoolPropI TYPED_VALUE_IDS = new BoolProp(true);
        public final BoolPropI UPDATE_HISTORY_MEM_MODEL = new BoolProp(true);
        public final BoolPropI UPDATE_HISTORY_INDEX_AMLS  = new BoolProp(true, "This option binds amls which are elements of the same array.");
        public final BoolPropI USE_JOIN_CACHE = new BoolProp(true);  // TODO : RegistrySettings
        /**
         * The default 0 means no limit is applied.
         */
        public final IntPropI DST_TO_SRC_APPLY_LIMIT = new IntProp(0, "0 - no limit.");
        /**
         * By default loops are traversed twice.
         */
        public final IntPropI NUMBER_OF_LOOP_PASSES = new IntProp(2, "The number of times analysis traverses loops.");
        /**
         * A loop is unrolled only when it has at most this many iterations, so with the default 5
         * a five-iteration loop is unrolled and a six-iteration loop is not.
         */
        public final IntPropI LOOP_UNROLL_NUMBER = new IntProp(5, "Analysis will unroll a loop, if it has not bigger than LOOP_UNROLL_NUMBER iterations."); // TODO : RegistrySettings
        public final BoolPropI RUN_GLOBAL_VAR_HANDLER = new BoolProp(true, "Run special handler for global variables.");
        /**
         * AMLs taller than 6 are counted as too long by default.
         */
        public final IntPropI TOO_LONG_AML_HEIGHT = new IntProp(6, "Amls with height more than this value will be considered as too long."); // TODO : RegistrySettings
        public final IntPropI INDEX_ACCESS_STEP_LIMIT = new IntProp(10);
        public final BoolPropI USE_COND_JOIN_VALUES = new BoolProp(false); // TODO : RegistrySettings
        /**
         * The default 20 is the lower of two join-size caps; MAX_JOIN_VALUE_SIZE below uses 150.
         */
        public final IntPropI MAX_DELAYED_VALUE_SIZE = new IntProp(20,
                "Delayed value ids result from joining other values.",
                "Normally their size is small enough.",
                "This value limits the maximum size of joined elements.");
        /**
         * Shares most of its help text with MAX_DELAYED_VALUE_SIZE but caps joined values at 150
         * elements rather than 20.
         */
        public final IntPropI MAX_JOIN_VALUE_SIZE = new IntProp(150,
                "Normally their size is small enough.",
                "This value limits the maximum size of joined elements.");

    /**
     * Heading for dataflow-phase options: interval analysis, narrowing, DFA limits and skip flags.
     */
    public final SectionI DATAFLOW_ANALYSIS_SETTINGS = new Section("Dataflow analysis settings");
        public final BoolPropI DATAFLOW_CHECK_TIMEOUT = new BoolProp(true); //TODO : RegistrySettings
        /**
         * Each transfer function may be applied at most 20 times by default; 0 removes the cap.
         */
        public final IntPropI INTERVAL_ANALYSIS_LIMIT = new IntProp(20,
                "Specify how many times each transfer function is allowed to be applied.",
                "Use zero for unlimited number.");
        /**
         * On by default; its help text warns it may produce much data.
         */
        public final BoolPropI INTERVAL_ANALYSIS_HANDLE_ASSUME_EQ = new BoolProp(true,
                "Handle 'assume eq'-instructions for the interval analysis. It probably generates a lot of data."); // TODO : RegistrySettings
        public final BoolPropI CLEANUP_SOME_DATAFLOW_CONTEXTS = new BoolProp(true,
                "Remove unused attributes from contexts after the dataflow phase."); // TODO : RegistrySettings
        /**
         * After widening, narrowing runs for at most 3 iterations by default.
         */
        public final IntPropI MAX_ITER_NARROWING = new IntProp(3, "Number of iterations after widening"); // TODO : RegistrySettings
        public final BoolPropI UNREACHABLE_CODE_CAST_HANDLING = new BoolProp(true); // TODO : RegistrySettings
        public final BoolPropI ALIAS_SETS_ANALYSIS = new BoolProp(false); // TODO : RegistrySettings.
        /** Enables new intervals analysis */
        public final BoolPropI INTERVAL_CHAINS_ANALYSIS = new BoolProp(true); // TODO : RegistrySettings
        /**
         * Defines limit of overall amount of PointChain elements in all intervals
         * If this limit is exceeded, the interval is transformed to NoLimits.
         * */
        public final IntPropI INTERVALS_CHAIN_LIMIT = new IntProp(20); // TODO : RegistrySettings
        /**
         * Two large default caps for the main DFA and mem2reg, 30000 and 50000, with no help text
         * or stated unit.
         */
        public final IntPropI DFA_MAIN_LIMIT = new IntProp(30000);
        public final IntPropI DFA_MEM2REG_LIMIT = new IntProp(50000);
        public final BoolPropI RUN_DFA_NPD_CHECKERS = new BoolProp(false);
        /**
         * SKIP_DFA covers the data-flow phase itself, while SKIP_PRELIMINARY_DFA below covers only
         * its preliminary-phase run.
         */
        public final BoolPropI SKIP_DFA =
                new BoolProp(false, "Skip data-flow analysis phase."); // TODO : RegistrySettings
        public final BoolPropI SKIP_PRELIMINARY_DFA =
                new BoolProp(false, "Skip data-flow analysis on preliminary phase."); // TODO : RegistrySettings
        /**
         * Off by default.
         */
        public final BoolPropI ORDER_CALL_GRAPH_TOPOLOGICALLY_ON_PRELIMINARY_PHASE =
                new BoolProp(false, "Order call graph topologically on the preliminary phase.") ; // TODO : RegistrySettings
        public final BoolPropI LOOP_ITERATIONS_ANALYSIS = new BoolProp(true); // TODO : RegistrySettings
        /**
         * The counter is on by default, and its variant that leaves out calls is off.
         */
        public final BoolPropI MEMORY_STORE_COUNTER = new BoolProp(true); // TODO : RegistrySettings
        public final BoolPropI MEMORY_STORE_COUNTER_WITHOUT_CALLS = new BoolProp(false); // TODO : RegistrySettings


    // TODO : RegistrySettings
    public final SectionI WARNINGS_SETTINGS = new Section("Warning related settings");
    /**
     * On by default; filtering of warnings by source code and rules takes place only while this is
     * true.
     */
    public final BoolPropI ENABLE_WARNING_SUPPRESSION =
            new BoolProp(true,
                "If set to true, warnings are filtered in accordance with source code ",
                "and filtering rules.");
    /**
     * On by default, so warnings located in source that was not captured are dropped.
     */
    public final BoolPropI SUPPRESS_WARNINGS_WITHOUT_SOURCE = // TODO -> Registry
            new BoolProp(true,
                "If set to true, warnings which are located on the source code ",
                "svace failed to intercept, will be suppressed.");
    /**
     * On by default, so warnings of types that do not apply to a language are dropped.
     */
    public final BoolPropI SUPPRESS_WARNINGS_WITH_WRONG_LANGUAGE = // TODO -> Registry
            new BoolProp(true,
                "If set to true, warnings which are reported for languages where ",
                "defects of specific types shouldn't be reported, will be suppressed.");
    /**
     * On by default, with no help text.
     */
    public final BoolPropI SAVE_WARNINGS_BEFORE_SUPPRESSION =
            new BoolProp(true); // TODO : RegistrySettings
    /**
     * On by default, with a threshold of 300 in the next option.
     */
    public final BoolPropI SUPPRESS_SIMILAR_WARNINGS =
            new BoolProp(true, "-");
    public final IntPropI SUPPRESS_SIMILAR_WARNINGS_TRESHOLD =
            new IntProp(300, "-"); // TODO : RegistrySettings
    /**
     * On by default; per the help text it applies only to some warnings.
     */
    public final BoolPropI SUPPRESS_WARNINGS_BY_SIMILAR_SOURCE =
            new BoolProp(true,
                "Suppress warnings if they have the similar origin of primary trace.",
                "Note: it affect only on some warnings."); // TODO : RegistrySettings
    /**
     * On by default, with no help text.
     */
    public final BoolPropI HIDE_UNCLEAR_NAMES =
            new BoolProp(true); // TODO : RegistrySettings
    /**
     * Variable names longer than 150 characters are cut in messages by default.
     */
    public final IntPropI MAX_LENGTH_OF_VARIABLE_NAMES_IN_MESSAGES =
            new IntProp(150,
                "The maximum length for variable name in messages.",
                "Longer names will be trimmed."); // TODO : RegistrySettings

    /**
     * On by default, so warning messages are emitted without newlines.
     */
    public final BoolPropI REMOVE_NEWLINES =
            new BoolProp(true, "Do not emit newlines in warning messages."); // TODO : RegistrySettings
    /**
     * Off by default; when on, a GCC-style report is produced in addition to the normal output.
     */
    public final BoolPropI GNU_FORMAT_RESULTS =
            new BoolProp(false,
                "Additionally report warnings in a format similar to how GCC reports compilation warnings"); // TODO : RegistrySettings
    /**
     * Off by default, so plain-text output does not print full traces.
     */
    public final BoolPropI FULL_TEXT_TRACES =
            new BoolProp(false, "Print full traces for the warnings printed in a plain text format"); // TODO : RegistrySettings
    public final BoolPropI PRINT_WARNING_MODULE = // TODO : RegistrySettings
            new BoolProp(false,
                "Print module for warning.");


    public final StringPropI AUTOGENERATED_FILE_REGEXP = new StringProp(""); // TODO : RegistrySettings

    /**
     * A count limit that works with PERCENT_OF_WARNINGS_IN_FILE_LIMIT; with defaults, 300 warnings
     * of one type in a file that are 15% of that type project-wide pass both 250 and 10%, while
     * the same 300 at 6% do not pass the percent limit. 0 disables it.
     */
    public final IntPropI NUMBER_OF_WARNINGS_IN_FILE_LIMIT = // TODO -> Registry
            new IntProp(250,
                "If a file contains more warning of some type (of all files) that limit only one will be emitted.",
                "Note: both limits NUMBER_OF_WARNINGS_IN_FILE_LIMIT and " +
                        "PERCENT_OF_WARNINGS_IN_FILE_LIMIT should hold.",
                "0 - disable.");  // TODO : RegistrySettings

    /**
     * A percentage, with a default of 10, checked together with NUMBER_OF_WARNINGS_IN_FILE_LIMIT;
     * 0 disables it.
     */
    public final IntPropI PERCENT_OF_WARNINGS_IN_FILE_LIMIT = // TODO -> Registry
            new IntProp(10,
                "If a file contains more percent (of all files) of warning of some type that limit only one will be emitted.",
                "Note: both limits NUMBER_OF_WARNINGS_IN_FILE_LIMIT and " +
                        "PERCENT_OF_WARNINGS_IN_FILE_LIMIT should hold.",
                "0 - disable.");  // TODO : RegistrySettings

    /**
     * Off by default.
     */
    public final BoolPropI AGGRESSIVE_TAINTED =
            new BoolProp(false, "Aggressively assign and propagate taintness"); // TODO : RegistrySettings
    /**
     * Off by default; when on, unknown functions are ignored by the resource leak checkers.
     */
    public final BoolPropI HOLLY_SILLINESS =
            new BoolProp(false, "Ignore unknown functions for resource leak checkers."); // TODO : RegistrySettings

    /**
     * The general suppression for functions compiled with errors is off, while the narrower one
     * for sensitive warnings below is on, so by default only warnings sensitive to compilation
     * errors are dropped there. Both are listed in getEndUserFields().
     */
    public final BoolPropI SUPPRESS_WARNINGS_IN_NOT_COMPILED_FUNCTION =
            new BoolProp(false,
                    "Suppress warnings in functions that were compiled by svace compiler with errors."); // TODO : RegistrySettings
    public final BoolPropI SUPPRESS_SENSITIVE_WARNINGS_IN_NOT_COMPILED_FUNCTION =
            new BoolProp(true,
                    "Suppress warnings that are sensitive to compilation errors",
                    " in functions that were compiled by svace compiler with errors."); // TODO : RegistrySettings
    /**
     * Off by default, so svres files hold only ASCII; listed in getEndUserFields().
     */
    public final BoolPropI ALLOW_UNICODE_IN_RESULTS =
            new BoolProp(false, "if false than svres file will contain only ASCII symbols."); // TODO ? RegistrySettings

    /**
     * Heading for SMT solver choice, timeouts, memory and request limits.
     */
    public final SectionI SMT_SETTINGS = new Section("Settings for smt solver.");
        /**
         * Off by default, so Z3 is used; YICES_TIMEOUT only matters once this is on.
         */
        public final BoolPropI USE_YICES = new BoolProp(false, "use yices instead of z3"); // TODO : RegistrySettings
        public final IntPropI YICES_TIMEOUT = new IntProp(90, "timeout for one yices smt query."); // TODO : RegistrySettings
        /**
         * A deterministic budget for one Z3 query, 120000000 rlimit units, next to Z3_TIME_LIMIT's
         * wall limit of 300000 ms, which is 5 minutes.
         */
        public final IntPropI Z3_RLIMIT =  new IntProp(120000000, "deterministic timeout for one z3 sat query (since z3 4.4.1)"); // TODO : RegistrySettings
        public final IntPropI Z3_TIME_LIMIT = new IntProp(300000, "timeout for one z3 sat query (in ms).");
        /**
         * On by default; PROFILE also turns it on through checkSettings().
         */
        public final BoolPropI SMT_TIME_RECORDING = new BoolProp(true, "enable smt requests time recording"); // TODO : RegistrySettings
        /**
         * Measured in megabytes, so the default 1024 caps each Z3 process at 1 GiB.
         */
        public final IntPropI Z3_MEMORY_LIMIT = new IntProp(1024, "hard upper limit for z3 memory consumption (in megabytes).");
        /**
         * The default 1000 bounds SMT requests per function made inside cycles.
         */
        public final IntPropI SMT_REQUESTS_IN_CYCLES_LIMIT = new IntProp(1000, "Maximum number of smt request per function in cycles.");
        /**
         * After 64 incremental definitions the solver state is reset, by the help text.
         */
        public final IntPropI SMT_INCREMENTAL_DEFS_LIMIT = new IntProp(64, "Maximum number of definitions submitted incrementally to SMT solver. Solver state will be reset when this limit is reached."); // TODO : RegistrySettings
        public final BoolPropI Z3_UNREACHABLE_CODE_EX = new BoolProp(false, "enable z3 unreachable code"); // TODO : RegistrySettings
        /**
         * On by default, with no help text, unlike GENERATE_SMTLIB2_FOR_ALL below, which defaults
         * to off.
         */
        public final BoolPropI GENERATE_SMTLIB2_FOR_UNKNOWN = new BoolProp(true); // TODO : RegistrySettings
        public final BoolPropI GENERATE_SMTLIB2_FOR_ALL =
            new BoolProp(false, "Generates lots of text files. Also calculates additional performance metrics related to SMT."); // TODO : RegistrySettings
        /**
         * The default is read from THREAD_NUMBER.getVal() when this initializer runs, before
         * initializeElements() or any copy, so a THREAD_NUMBER reporting 8 then gives 9; later
         * changes to THREAD_NUMBER do not alter this int.
         */
        public final IntPropI NUM_SMT_SOLVERS =
                new IntProp(THREAD_NUMBER.getVal() + 1, "Max number of SMT solver processes to spawn.");
        /**
         * Two per-checker request budgets: 50 per strongly connected component and 1000 per
         * procedure.
         */
        public final IntPropI MAX_SMT_PER_CHECKER_IN_SCC = new IntProp(50, "Number of smt request per one strongly connected component.");
        public final IntPropI MAX_SMT_PER_CHECKER_IN_PROC = new IntProp(1000, "Number of smt request per a procedure.");
        /**
         * Off by default, with no help text.
         */
        public final BoolPropI ADD_VALUE_INTERVAL_ANALYSIS_RESULTS = new BoolProp(false);
        /**
         * On by default; per its help text it affects only requests that are not put into the
         * queue.
         */
        public final BoolPropI USE_SMT_CACHE =
            new BoolProp(true, "If true then use smt request caching for those that are not put to request queue"); // TODO : RegistrySettings
        /**
         * Requests that crashed the solver are kept in err-smt by default.
         */
        public final StringPropI SMT_ERROR_REQUEST_DIR =
                new StringProp("err-smt", "Path to the directory where SMT requests resulted in solver crashes will be stored."); // TODO : RegistrySettings
        public final BoolPropI USE_SYSTEM_SOLVER =
            new BoolProp(false, "If true then try to launch z3 solver if such can be found in $PATH"); // TODO - make this work
        /**
         * Counted in millions of rlimit steps for Z3, so 1500 is 1.5 billion steps per function,
         * 12.5 times the 120000000 per-query Z3_RLIMIT.
         */
        public final IntPropI SOLVER_DTIME_PROCEDURE_TIMEOUT = new IntProp(1500, "Limit for deterministic time taken by solver per function (for z3 number means millions of rlimit steps)");

        /**
         * A string set of procedure linked names whose whole solver session is written out;
         * SMT_RECORDING_PROC_DIR sets where.
         */
        public final StringSetPropI SMT_RECORDING_PROC_SESSION = new StringSetProp("Write whole solver session for specified procedure to file. Use procedure linked name."); // TODO ? RegistrySettings
        /**
         * The solver session logs go under smt-proc by default.
         */
        public final StringPropI SMT_RECORDING_PROC_DIR = new StringProp("smt-proc", "Direcory for solver session logs."); // TODO ? RegistrySettings

    /**
     * Heading for LLVM parsing, caches for procedures and structures, and build architecture.
     */
    public final SectionI PARSE_SETTINGS = new Section("Parse settings");
    /**
     * Off by default, so a critical error in a module skips the whole target; on, only that module
     * is skipped.
     */
    public final BoolPropI LLVMPARSE_IGNORE_CRITICAL_ERRORS =
            new BoolProp(false, "If true than in case of cirical error for some module only this module will be skipped.",
                    "Fi false than all analysis for target will be skipped."); //TODO : RegistrySettings
    /**
     * Listed in getEndUserFields() with a default of 60; its help text names the trade-off between
     * garbage collection cost and speed.
     */
    public final IntPropI GLOBAL_MODULE_CACHE_SIZE =
        new IntProp(60,
            "Maximum cache size for data from global sections of LLVM files.",
            "Decrease this value if garbage collection becomes too costly.",
            "Increase this value to improve performance if enough memory is available.");

    /**
     * Counted in bitcode files, default 60; listed in getEndUserFields().
     */
    public final IntPropI LLVMPARSE_CACHE_SIZE =
            new IntProp(60, "Cache size for data used by llvmparser.It is measured in bitcode files."); // TODO : RegistrySettings

    /**
     * 8388608 is 8 × 1024 × 1024; the help text says complex bitcode needs a large stack.
     */
    public final IntPropI LLVMPARSE_STACK_SIZE =
            new IntProp(8388608, "A stack size for thread that call llvmprase.",
                    "Some complex bitcode files require big stack size."); // TODO : RegistrySettings
    /**
     * On by default and memory-hungry per its help text, so it is the first thing to check on
     * small machines.
     */
    public final BoolPropI USE_PROCEDURE_CACHE = new BoolProp(true, "Use efficient cache for procedure." +
            "The cache demand a lot of memory." +
            "So it may not work on machines with small amount of memory."); // TODO : RegistrySettings
    /**
     * The disk cache is on, while storing every procedure only on disk is off by default.
     */
    public final BoolPropI CLEAN_UP_PROCEDURE_CACHE = new BoolProp(true); // TODO : RegistrySettings
    public final BoolPropI USE_PROCEDURE_DISK_CACHE = new BoolProp(true, "Store procedure to disk.");
    public final BoolPropI STORE_PROCEDURE_ONLY_ON_DISK = new BoolProp(false, "Store all procedure to disk.");
    /**
     * Default 1000 procedures in memory; lowering it saves memory.
     */
    public final IntPropI PROCEDURE_CACHE_SIZE = new IntProp(1000,
            "In-memory cache size for cache of loaded procedures.",
            "Reduce this number in case of low memory."); // TODO : RegistrySettings

    /**
     * Counted in modules; 0 keeps every structure in memory, so lowering this to 0 has the
     * opposite effect of lowering it to a small positive number.
     */
    public final IntPropI STRUCTURES_CACHE_SIZE = new IntProp(1000,
            "In-memory cache size for information about structure types.",
            "It is measured in modules.",
            "Reduce this number in case of low memory.",
            "If set to 0 than all structures will be stored in memory.",
            "We recommend to use values bigger than threads number and smaller than total modules number."); // TODO : RegistrySettings

    public final BoolPropI DEBUG_PROCEDURE_CACHE = new BoolProp(false, ""); // TODO : RegistrySettings
    public final BoolPropI LLVMPARSE_DEBUG_CACHE =
            new BoolProp(false, "Turn on debugging for cache in llvmparse."); // TODO : RegistrySettings
    /**
     * Listed in getEndUserFields(); values run from 0 to 5, and 5 may slow parsing.
     */
    public final IntPropI LLVMPARSE_DEBUG_LEVEL =
            new IntProp(0, "LLVM parse debug level.",
                    "From 0 to 5.",
                    "5 is most detailed level. Performance degradation is possible."); // TODO : RegistrySettings
    /**
     * On by default, choosing an LRU policy; off switches to a random policy.
     */
    public final BoolPropI LLVMPARSE_USE_LRU_CACHE =
            new BoolProp(true, "Use last recently used cache for llvm parse if true.", "Use random cache if false."); // TODO : RegistrySettings
    /**
     * Its help text lists four values; x64-linux is the default.
     */
    public final StringPropI BUILD_HOST = new StringProp("x64-linux",
            "Host architecture that this Svace distribution was built for.",
            "Can be one of x86-linux, x64-linux, x86-windows, x64-windows"); // TODO : RegistrySettings
    /**
     * The default all keeps bitcode of every listed architecture; a single name limits analysis to
     * that target.
     */
    public final StringPropI BUILD_TARGET = new StringProp("all",
            "Target architecture of IR bitcode to select for analysis.",
            "Can be all, x86, x64, mips, mips64, powerpc, powerpc64, sparc, sparc64, riscv32, riscv64, "
            + "arm, aarch64 or hexagon."); // TODO : RegistrySettings


    /**
     * C++11 and C++14 are both off by default.
     */
    public final BoolPropI CPP11 = new BoolProp(false, "Use C++11 for compiling."); // TODO : RegistrySettings
    public final BoolPropI CPP14 = new BoolProp(false, "Use C++14 for compiling."); // TODO : RegistrySettings

    /**
     * Heading for Java-specific options: JAR handling, Android stubs, package exclusion and field
     * initialization.
     */
    public final SectionI JAVA_SETTINGS = new Section("Java specific settings");
    /**
     * On by default, so JAR code is analyzed; FORCE_JAR_FILES below can still add JARs when this
     * is off.
     */
    public final BoolPropI USE_JAR_FILES =
            new BoolProp(true, "Use code from jar files during analysis."); // TODO : RegistrySettings
    public final StringSetPropI FORCE_JAR_FILES =
        new StringSetProp("Has priority over collected JARs and could work with USE_JAR_FILES", "option disabled (but disabled in fast analysis mode for now)");
    /**
     * A string set of class-name prefixes; only JAR classes matching one of them are picked.
     */
    public final StringSetPropI FILTER_JAR_CLASSES_BY_PREFIX =
            new StringSetProp("Pick only classes from JAR files with specified prefix");
    /**
     * On by default, so classes that also have a specification are still analyzed in their user
     * form.
     */
    public final BoolPropI JAVA_ANALYZE_ORIGINAL = new BoolProp(true,
            "If this option set to false then Svace will skip original ",
            "user implementation of classes for which we have specification."); // TODO ? RegistrySettings
    /**
     * Off by default, so each SCC is walked once.
     */
    public final BoolPropI DOUBLE_CALL_GRAPH_WALK =
            new BoolProp(false, "Analyze methods in SCC twice"); // TODO (?) delete
    /**
     * On by default.
     */
    public final BoolPropI JAVA_LOAD_STATISTICAL_INFO_IN_FAST_ANAL =
            new BoolProp(true, "Use statistical information in fast analysis");
    /**
     * The pattern is in regex syntax: the optional (system_)? group covers both
     * android_stubs_current_intermediates and android_system_stubs_current_intermediates paths.
     */
    public final ExtendedBoolPropI AVOID_ANDROID_STUB_JAVA_LIB =
            new ExtendedBoolProp(true, "target/common/obj/JAVA_LIBRARIES/android_(system_)?stubs_current_intermediates",
                    "Android has a stub implementation of Java standard library. When this option ",
                    "is turned on, Svace will not analyze this library."); // TODO : move to spacific platform's settings
    /**
     * Takes a comma-separated list of packages; its help text gives the config command form.
     */
    public final StringSetPropI EXCLUDE_JAVA_EXTERNAL_PACKAGES =
            new StringSetProp("List all packages from external jars and other resources you want to skip during analysis.",
                    "Format: svace config EXCLUDE_JAVA_EXTERNAL_PACKAGES <package>(,<package>)*"); // TODO : RegistrySettings
    /**
     * Both field-initialization options default to false.
     */
    public final BoolPropI INITIALIZE_FINAL_FIELDS =
            new BoolProp(false, "Whether to initialize final fields in the beginning of the constructor"); // TODO ? RegistrySettings
    public final BoolPropI INITIALIZE_FIELDS_WITH_UNINIT_CONSTANT =
            new BoolProp(false, "Whether to initialize fields with UninitConstant by default"); // TODO ? RegistrySettings
    /**
     * Off by default.
     */
    public final BoolPropI NEW_JAVA_REPRESENTATION =
            new BoolProp(false, "Use new IJavaRepresentation implementation"); // TODO ? RegistrySettings

    /**
     * Heading for Go-specific options.
     */
    public final SectionI GO_SETTINGS = new Section("Go specific settings");
    /**
     * On by default, so ssadump produces naive SSA without mem2reg or constant propagation.
     */
    public final BoolPropI IS_SSADUMP_NAIVE_SSA_ENABLED =
            new BoolProp(true, "Disable ssadump's mem2reg and constant propagation optimizations. Just naive SSA is generated.");

    /**
     * Heading for control-flow graph build options.
     */
    public final SectionI CFG_BUILD_SETTINGS = new Section("Control flow graph build settings");
    /**
     * On by default, with a help text warning about Java.
     */
    public final BoolPropI PACK_CFG = new BoolProp(true, "THIS OPTION DOES NOT WORK WITH JAVA!"); //TODO : RegistrySettings
    public final BoolPropI REMOVE_FALSE_FROM_PHI = new BoolProp(true); // TODO ? RegistrySettings
    public final BoolPropI CFG_LOOP_TRANSFORMATIONS = new BoolProp(true); // TODO ? RegistrySettings
    /**
     * On by default.
     */
    public final BoolPropI CFG_JOIN_SPLITTING_FOR_DEEPER_IDOMINATORS =
            new BoolProp(true,
                "Splitting join nodes helps to find deeper immediate dominators for its particular parts.");
    /**
     * On by default, with no help text.
     */
    public final BoolPropI MEM2REG = new BoolProp(true); // TODO ? RegistrySettings

    /**
     * Heading for options that change how the functional tests run.
     */
    public final SectionI TEST_SETTINGS = new Section("Settings customizing behaviour of functional tests");
        /**
         * Inverts the expected outcome: a failing test counts as correct, though it still must
         * compile.
         */
        public final BoolPropI TEST_MUST_FAIL = new BoolProp(false,
            "If set to true, defines that correct result of testing is test failure,",
            "as opposed to normal testing. Test still must compile.");//TODO ? RegistrySettings
        public final BoolPropI SKIP_TESTS = new BoolProp(false,
            "If set to true, instructs test suite constructor to ignore",
            "tests in current directory"); //TODO ? RegistrySettings
        public final BoolPropI SKIP_LIBRARY = new BoolProp(false,
            "If set to true, library mockup search will ignore current",
            "directory."); //TODO ? RegistrySettings
        public final BoolPropI RECOMPILE_TESTS = new BoolProp(false,
            "If set to true, every test and dependent library files will be always recompiled. ",
            "This option is needed to debug new compiler extensions."); //TODO ? RegistrySettings
        /**
         * A list separated by spaces or commas; per the help text every named file must exist or
         * the tests fail.
         */
        public final StringPropI TEST_LIBRARY_PATH = new StringProp("",
            "A space- or comma-separated list of library (specification) files" +
            "used for the current test, or of directories with such files." +
            "Specified files must exist, otherwise the tests will fail."); //TODO ? RegistrySettings
        /**
         * On by default, so test output goes to a log file rather than the console.
         */
        public final BoolPropI HIDE_TEST_OUTPUT = new BoolProp(true,
            "If set to true, directs test code to redirect standard",
            "output from stdout and stderr to log file, so that console doesn't", "show progress. ",
            "If set to false, enables console output."); //TODO ? RegistrySettings
        /**
         * Off by default, so tests already filed as bugs or enhancements do not count as failures.
         */
        public final BoolPropI FAIL_CATEGORIZED_TESTS = new BoolProp(false,
                "If set to true, tests that are already categorized as",
                "bugs or enhancements will fail just as any other failing test."); //TODO ? RegistrySettings
        /**
         * Off by default; marks that Svace is analyzing its own functional tests.
         */
        public final BoolPropI ANALYSIS_TESTS = new BoolProp(false, "If set to true, analysis is running in test mode",
                "(i.e. Svace is analyzing its own functional tests).");

        // TODO: Move to specific for analyser tests
        public final BoolPropI TURN_ON_ALL_WARNINGS = new BoolProp(false,
                    "Turn on all warnings, even those that aren't enabled.",
                    "It's an internal option. Don't change it."); //TODO ? RegistrySettings
        /**
         * Off by default, with no help text.
         */
        public final BoolPropI TURN_ON_ALL_PLUGINS = new BoolProp(false); //TODO ? RegistrySettings

        /**
         * Runs each test twice, the second time with only the warnings that fired in the first
         * run.
         */
        public final BoolPropI TEST_DEPENDENCIES = new BoolProp(false,
                "Run every test twice:", "1. enable all warnings and run", "2. enable only warnings that were fired on 1st phase."); //TODO : RegistrySettings
        /**
         * The plain check compares the reloaded annotations, while PURE_CHECK_SAVED_ANNOTATIONS
         * below reloads them without checking equality.
         */
        public final BoolPropI CHECK_SAVED_ANNOTATIONS = new BoolProp(false,
                "Always load saved annotations (to test serialization)."); //TODO ? RegistrySettings
        public final BoolPropI PURE_CHECK_SAVED_ANNOTATIONS = new BoolProp(false,
                "Always load saved annotations (to test serialization), but don`t check equality."); //TODO ? RegistrySettings
        /**
         * Off by default, so specifications are analyzed again for each test.
         */
        public final BoolPropI CACHE_SPECIFICATIONS = new BoolProp(false,
                "Analyze specifications only once for all tests."); //TODO : RegistrySettings
        public final BoolPropI USE_NEW_LRU_CACHE_FOR_ANNOT = new BoolProp(false); //TODO : RegistrySettings
        public final BoolPropI USE_NEW_LRU_CACHE = new BoolProp(false); //TODO : RegistrySettings
        /**
         * On by default, so non-library functions get the USER subtype.
         */
        public final BoolPropI USE_UNCHECKED_FUNC_RES__USER = new BoolProp(true,
                "Emit USE_UNCHECKED_FUNC_RES.USER instead of USE_UNCHECKED_FUNC_RES.LIB for non library functions."); //TODO : RegistrySettings
        // TODO : Move to JAVA special settings page
        public final BoolPropI TEST_JAVAC = new BoolProp(false, "Run javac checkers for testing."); //TODO ? RegistrySettings
        /**
         * The javac, clang and kotlinc test checkers are each off by default.
         */
        public final BoolPropI TEST_CLANG = new BoolProp(false, "Run clang checkers for testing."); //TODO ? RegistrySettings
        public final BoolPropI CLANG_FUZZY_CAUTION_MODE =
                new BoolProp(false, "Use fuzzy caution mode by clang for tests."); //TODO ? RegistrySettings
        public final BoolPropI TEST_KOTLINC = new BoolProp(false, "Run kotlinc checkers for testing."); //TODO ? RegistrySettings
        /**
         * Seed 0 leaves the handler order unchanged; any other value permutes it.
         */
        public final IntPropI HANDLERS_PERMUTIATION_SEED =
                new IntProp(0, "Seed for the permutation of handler list before call.", "Nothing to do if 0."); // TODO : RegistrySettings
        /**
         * When left at its default, the clang bundled with Svace is used.
         */
        public final StringPropI CLANG_PATH_DIR =
                new StringProp("",
                        "Path to clang dir where /bin/clang is located.",
                        "If empty clang from Svace distributive will be used."); // TODO : RegistrySettings

    /**
     * Heading for experimental options.
     */
    public final SectionI EXPERIMENTS_SETTINGS = new Section("Settings for experiments.");
        /**
         * Off by default; when on, no annotations are created and calls are not analyzed.
         */
        public final BoolPropI DISABLE_INTER_PROC_ANALYSIS =
                new BoolProp(false,
                    "Do not create annotations and analyse function calls."); // TODO : RegistrySettings
        public final BoolPropI ENABLE_HASH_PRINT =
                new BoolProp(false, "Do not print client hash and name to server hash and name conformity"); // TODO : RegistrySettings

    /**
     * Heading for debugging, profiling, drawing and narrowed-analysis options.
     */
    public final SectionI DEBUG_SETTINGS = new Section("Settings for debugging.");
        public final BoolPropI DEBUG_WARN = new BoolProp(false, ""); // TODO : RegistrySettings
        public final BoolPropI ENABLE_ANNOTATION_DEBUG_OUT =
                new BoolProp(false, "Debug output of information about annotation", "creation/application process."); // TODO : RegistrySettings
        /**
         * Off by default; DETAILED_OBJECT_DEBUG_LOGS and its stack-trace variant work only with
         * this on.
         */
        public final BoolPropI UNDER_DEBUGGER =
                new BoolProp(false, "Change program behavior so that it's easier to inspect", "when using a debugger.");
        /**
         * Off by default.
         */
        public final BoolPropI SELF_CHECK = new BoolProp(false, "Enable some self checking.");
        public final BoolPropI LOGGIN_LLVM_CACHE = new BoolProp(false);
        public final BoolPropI PRINT_OFF_HEAP_CACHE_STATISTIC = new BoolProp(false); // TODO : RegistrySettings
        public final BoolPropI PRINT_PERFORMANCE_STATISTIC = new BoolProp(true); // TODO : RegistrySettings
        public final BoolPropI PRINT_PERFORMANCE_STATISTIC_EX = new BoolProp(false); // TODO : RegistrySettings
        public final BoolPropI PRINT_NO_LOCK__STAT__EX__STORAGE = new BoolProp(false); // TODO : RegistrySettings
        /**
         * Its help text requires UNLIMITED_MEMORY to be enabled for this check.
         */
        public final BoolPropI CHECK_ANNOTATION_REMOVING = new BoolProp(false, "UNLIMITED_MEMORY should be enabled.");
        public final BoolPropI PRINT_LLVM_CALLS = new BoolProp(false, "Print calling callbacks for llvmparse."); // TODO : RegistrySettings
        public final BoolPropI PRINT_STATISTICS_FOR_DUPLICATES =
                new BoolProp(false, "Print statistics for duplicates"); // Todo : RegistrySettings
        public final BoolPropI PRINT_CALL_GRAPH =
                new BoolProp(false, "Print call graph before remove loops and after"); // Todo : RegistrySettings

        /**
         * Scope can be narrowed with DEBUG_ONLY_MODULES, which appears further down.
         */
        public final BoolPropI PRINT_LOCAL_CALL_GRAPHS =
                new BoolProp(false, "Print call graphs for all modules. You may specify modules by " +
                        "'DEBUG_ONLY_MODULES'" + " setting."); // TODO : RegistrySettings
        public final BoolPropI CALL_GRAPH_BUILD_LOG =
                new BoolProp(false, "Print additional information about building call graph to console."); // TODO : RegistrySettings
        public final BoolPropI PRINT_MODULE_PATH =
                new BoolProp(false); // TODO : RegistrySettings
        public final BoolPropI PRINT_POSSIBLE_EXCEPTIONS =
                new BoolProp(false, "For every function print the exceptions which could be thrown by that function"); // TODO : RegistrySettings
        public final BoolPropI PRINT_CLASS_MAP =
                new BoolProp(false, "Print map class -> its module"); // TODO : RegistrySettings
        public final BoolPropI PRINT_DEVIRT_LOG =
                new BoolProp(false, "Print the log of java method devirtualization"); // TODO : RegistrySettings
        public final BoolPropI PRINT_METHODS_WITH_UNREACHABLE_EXIT =
                new BoolProp(false, "Print the log of java methods with unreachable exit."); // TODO : RegistrySettings
        /**
         * Defaults to true and is listed in getEndUserFields(); PROFILE also enables it through
         * checkSettings().
         */
        public final BoolPropI SIMPLE_PROFILER_LOG =
                new BoolProp(true,
                    "Collect performance metrics about handler callbacks and write performance log files to the output directory"); // TODO : RegistrySettings
        /**
         * The default 20 limits how many top time consumers are written to the error log after a
         * real timeout.
         */
        public final IntPropI TIMEOUT_PROFILE_OP_LIMIT =
            new IntProp(20, "Number of top time consumers that will be output to err-log in case of real timeout."); // TODO : RegistrySettings
                /**
                 * Off by default; PROFILE turns it on through checkSettings().
                 */
                public final BoolPropI TIME_PROFILER_LOG =
                    new BoolProp(false, "Collect log about time of different operation."); // TODO : RegistrySettings
                public final BoolPropI ANNOTATION_SIZE_PROFILER =
                    new BoolProp(false, "Collect information about attributes that are stored in all annotations."); // TODO : RegistrySettings
                public final BoolPropI CONTEXT_SIZE_PROFILER =
                    new BoolProp(false, "Collect information about attributes that are stored in sample contexts."); // TODO : RegistrySettings
                /**
                 * The default 5000 means only one context in every 5000 is profiled, and only
                 * while CONTEXT_SIZE_PROFILER is on.
                 */
                public final IntPropI PROFILE_EVERY_NTH_CONTEXT =
                    new IntProp(5000, "How often run context profiling (See option CONTEXT_SIZE_PROFILER)."); // TODO : RegistrySettings
                public final BoolPropI PRELIMINARY_DFA_PROFILER =
                    new BoolProp(false, "Profile DFA on preliminary phase."); // TODO : RegistrySettings
                /**
                 * Listed in getEndUserFields(); off by default.
                 */
                public final BoolPropI PRINT_UNKNOWN_FUNCTIONS = // TODO : RegistrySettings
                        new BoolProp(false, "Print the names of external functions with missing definitions",
                                "(i.e. not present in the source code)."); // TODO : RegistrySettings
                public final BoolPropI PRINT_SCC_CALL_GRAPH_INFO =
                    new BoolProp(false, "Print Information about found maximal strongly connected components in call graph"); // TODO : RegistrySettings
                public final BoolPropI PRINT_TERM_FUNC_STAT =
                    new BoolProp(false, "Print statistic about 'termination' functions."); // TODO : RegistrySettings
                /**
                 * An empty set means debug output for every function; adding names narrows it to
                 * those functions.
                 */
                public final StringSetPropI DEBUG_ONLY_FUNCTIONS =
                    new DebugConstraintsProp("Svace will produce detailed debug output",
                                                "(in case of printing CFG, annotations or something like this)",
                                                "only for specified test functions. ",
                                                "If you specify no function constraints then Svace produce debug output",
                                                "(controlled by other options) for every function."); // TODO : RegistrySettings
                /**
                 * Same narrowing as DEBUG_ONLY_FUNCTIONS, applied to modules.
                 */
                public final StringSetPropI DEBUG_ONLY_MODULES =
                    new DebugConstraintsProp("Svace will produce detailed debug output for specified modules."); // TODO : RegistrySettings

                /**
                 * Takes function names, with * standing for every annotation.
                 */
                public final StringSetPropI DEBUG_ANNOTATIONS =
                    new DebugExactlyConstraintsProp("Print annotations of specified functions." +
                        "You can specify '*' to print every annotation."); // TODO : RegistrySettings
                public final BoolPropI LOG_APPLY_TO =
                    new BoolProp(false, "Log apply-to algorithm"); // TODO : RegistrySettings
                /**
                 * LOG_CFG is the base switch; the LOG_CFG_* options below add source locations,
                 * instruction classes, edges, internal edges and contexts to the same log output.
                 */
                public final BoolPropI LOG_CFG =
                    new BoolProp(false, "Print control flow graphs into the log file"); // TODO : RegistrySettings
                public final BoolPropI LOG_CFG_SOURCE_LOCATION =
                    new BoolProp(false, "Print instruction source locations of instructions ",
                                "while printing control flow graphs into the log file."); // TODO : RegistrySettings
                public final BoolPropI LOG_CFG_INSTRUCTION_CLASSES =
                    new BoolProp(false, "Print Java classes of instructions ",
                                "while printing control flow graphs into the log file."); // TODO : RegistrySettings
                /**
                 * Edges inside basic blocks are left out here and come from LOG_CFG_INTERNAL_EDGES
                 * instead.
                 */
                public final BoolPropI LOG_CFG_EDGES =
                    new BoolProp(false, "Print IN and OUT edges of instruction environments ",
                                "while printing control flow graphs into the log file.",
                                "Note: edges inside basic blocks will be not printed."); // TODO : RegistrySettings
                public final BoolPropI LOG_CFG_INTERNAL_EDGES =
                    new BoolProp(false, "Print edges inside basic blocks ",
                                        "while printing control flow graphs into the log file."); // TODO : RegistrySettings
                public final BoolPropI LOG_CFG_ATTRIBUTES =
                    new BoolProp(false,
                                "Print contexts on edges while printing control flow graphs into the log file."); // TODO : RegistrySettings
                public final BoolPropI LOG_CFG_ATTRIBUTES_IN_SEPARATE_FILES =
                    new BoolProp(false, "Print contexts in separate files."); // TODO : RegistrySettings
                /**
                 * DRAW_CFG is the base switch for graphviz pictures; the DRAW_CFG_* options below
                 * refine that output, per their help text.
                 */
                public final BoolPropI DRAW_CFG =
                    new BoolProp(false, "Print control flow graphs into $HOME/svace-res/control-flow-graphs",
                                        " in graphviz format"); // TODO : MOTO_CLEANUP
                public final BoolPropI DRAW_CFG_SOURCE_LOCATION =
                    new BoolProp(false, "Print instruction source locations of instructions ",
                                "while printing control flow graphs in graphviz format (See DRAW_CFG option)."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_INSTRUCTION_CLASSES =
                    new BoolProp(false, "Print Java classes of instructions ",
                                "while printing control flow graphs in graphviz format (See DRAW_CFG option)."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_EDGES =
                    new BoolProp(false, "Print IN and OUT edges of instruction environments ",
                                "while printing control flow graphs in graphviz format (See DRAW_CFG option).",
                                "Note: edges inside basic blocks will be not printed."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_SEPARATE_BB_INSTS =
                    new BoolProp(false, "Separate basic blocks into its instructions ",
                                "while printing control flow graphs in graphviz format (See DRAW_CFG option)."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_EXPAND_SCC_INSTS =
                    new BoolProp(false, "Expand strongly connected components into its instructions ",
                                "while printing control flow graphs in graphviz format (See DRAW_CFG option)."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_DATAFLOW =
                    new BoolProp(false, "Print control flow graphs with dataflow contexts into $HOME/svace-res/control-flow-graphs",
                                        " in graphviz format"); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_ATTRIBUTES =
                    new BoolProp(false, "Print control flow graphs with sensitive analysis contexts", " in graphviz format"); //TODO : RegistrySettings
                /**
                 * On by default, so the intermediate .dot files are removed once the .svg pictures
                 * exist.
                 */
                public final BoolPropI DRAW_DELETE_DOT_FILE =
                    new BoolProp(true,
                                 "Svace produce intermediate .dot files before producing .svg pictures.",
                                 "This option can be used to delete or not delete .dot files."); // TODO : RegistrySettings
                public final BoolPropI DRAW_JOIN_CONTEXTS =
                    new BoolProp(false, "Draw all joined contexts for joins"); // TODO : RegistrySettings
                public final BoolPropI DRAW_CFG_CONSTRUCTION =
                    new BoolProp(false, "Draw the process of CFG construction"); // TODO : RegistrySettings
                public final BoolPropI DEBUG_CONTEXTS =
                    new BoolProp(false, "Print contexts for every edge in every possible log or picture"); // TODO : RegistrySettings
                /**
                 * An empty set prints every attribute; naming attributes narrows the output to
                 * them.
                 */
                public final StringSetPropI DEBUG_ONLY_ATTRIBUTES =
                    new DebugConstraintsProp("Svace will print detailed attribute information only for specified attributes. ",
                                             "If you specify nothing then all attributes will be printed."); // TODO : RegistrySettings
                public final BoolPropI DRAW_CALL_GRAPH = new BoolProp(false, "Print call graph"); // TODO : RegistrySettings
                public final BoolPropI DRAW_GRAPH_ORDER = new BoolProp(false, "Print graph order"); // TODO : RegistrySettings
                /**
                 * Of the four DebugObjectPrintParams flags only PRINT_LONG defaults to on.
                 */
                public final BoolPropI USE_LONG_TO_STRINGS =
                    new BoolProp(true, "Set PRINT_LONG parameter for default DebugObjectPrintParams"); //TODO : RegistrySettings
                public final BoolPropI USE_LONG_DEF_TO_STRINGS =
                    new BoolProp(false, "Set PRINT_LONG_DEF parameter for default DebugObjectPrintParams"); //TODO : RegistrySettings
                public final BoolPropI USE_LONG_COND_TO_STRINGS =
                    new BoolProp(false, "Set PRINT_LONG_COND parameter for default DebugObjectPrintParams"); //TODO : RegistrySettings
                public final BoolPropI USE_LONG_ATTR_KEY_TO_STRINGS =
                    new BoolProp(false, "Set PRINT_LONG_ATTR_KEY parameter for default DebugObjectPrintParams"); //TODO : RegistrySettings
                public final BoolPropI SAVE_DATA_FOR_VIEWER =
                    new BoolProp(false, "Save debug data in order to inspect later with special viewer"); // TODO : RegistrySettings
                /**
                 * Off by default; when on, only the call graph is built.
                 */
                public final BoolPropI SKIP_MAIN_ANALYSIS_PHASE =
                    new BoolProp(false, "Skip main analysis phase (only build the call graph)"); // TODO : RegistrySettings
                public final BoolPropI SKIP_SENSITIVE_PHASE =
                        new BoolProp(false); // TODO : RegistrySettings
                /**
                 * The two options work together: with the default true below, symbol analysis runs
                 * 100 times; clearing it reduces that to one run.
                 */
                public final BoolPropI MEASURE_SYMBOL_ANALYSIS_SPEED =
                        new BoolProp(false,
                            "Measure symbol analysis speed. Don't perform other kinds of analysis.",
                            "Symbol analysis is run 100 times.",
                            "Use 'time' utility to measure analysis speed."); // TODO : RegistrySettings
                public final BoolPropI MEASURE_SYMBOL_ANALYSIS_SPEED_RUN_100_TIMES =
                        new BoolProp(true,
                            "Turn this off if you want to use the previous option",
                            "with symbol analysis running just 1 iteration instead of 100."); // TODO : RegistrySettings
                public final BoolPropI DRAW_ATTRIBUTES_ON_EDGES =
                        new BoolProp(false, "Draw attributes on context pictures for edges."); // TODO : RegistrySettings
                public final BoolPropI DRAW_PREANNOT_CONTEXTS =
                        new BoolProp(false, "Draw context just before generation of the annotation. ",
                                "Draws points to relations and value id for every aml."); // TODO : RegistrySettings
                public final StringSetPropI DRAW_CONTEXTS_FOR_EDGES =
                        new StringSetProp(
                            "Draw contexts for specified edges. Edges should be specified as <function_name>:E'<edge_number> separated by comma."); // TODO : RegistrySettings
                public final StringSetPropI DRAW_BACK_CONTEXTS_FOR_EDGES =
                        new StringSetProp("Draw backward contexts for specified edges. ",
                            "Now works only for edges around join instructions."); // TODO : RegistrySettings
                public final StringSetPropI DRAW_CONTEXTS_HIGHLIGHT =
                        new StringSetProp("When svace will draw contexts for edges, specified attribute keys",
                            "will be highlighted."); // TODO : RegistrySettings
                /**
                 * On by default, so dependency edges appear when a context is drawn.
                 */
                public final BoolPropI DRAW_DEPENDENCIES_IN_CONTEXT =
                        new BoolProp(true,
                            "Draw dependency edges in while drawing context for some edge."); // TODO : RegistrySettings
                public final BoolPropI DRAW_JAVA_CLASSES = new BoolProp(false, "Draws java class hierarchy"); // TODO : RegistrySettings
                /**
                 * SKIP_ANALYSIS keeps parsing to measure its speed, while
                 * SKIP_ANALYSIS_AND_PARSING below skips parsing as well and only builds and tests
                 * the call graph.
                 */
                public final BoolPropI SKIP_ANALYSIS =
                        new BoolProp(false, "Skip analysis. "
                            + "Do only parsing.",
                            "The option is needed only for measure parsing speed."); // TODO : RegistrySettings
                public final BoolPropI SKIP_ANALYSIS_AND_PARSING =
                        new BoolProp(false, "Skip analysis and parsing.",
                            "Build call graph and test it."); // TODO : RegistrySettings
                public final BoolPropI PRINT_STATISTIC =
                        new BoolProp(false, "Print information about collected statistic"); // TODO : RegistrySettings
                /**
                 * Counted in minutes, so the default 600 dumps stack traces every 10 hours; 0
                 * turns the dump off.
                 */
                public final IntPropI STACK_DUMP_FREQUENCY =
                        new IntProp(600,
                            "Frequency(in minutes) of dumping stack state traces. Set to 0 to disable this log."); // TODO : RegistrySettings

                /**
                 * A chain of dependencies: this needs UNDER_DEBUGGER, and
                 * DETAILED_OBJECT_DEBUG_LOGS_STACKTRACES needs both.
                 */
                public final BoolPropI DETAILED_OBJECT_DEBUG_LOGS =
                        new BoolProp(false,
                            "Worked only with UNDER_DEBUGGER.",
                            "Svace will print collected detailed debug informaion into special files."); // TODO : RegistrySettings
                public final BoolPropI DETAILED_OBJECT_DEBUG_LOGS_STACKTRACES =
                        new BoolProp(false,
                            "Worked only with DETAILED_OBJECT_DEBUG_LOGS and UNDER_DEBUGGER.",
                            "Svace will add stack traces to the collected detailed debug information."); // TODO : RegistrySettings

                /**
                 * On by default, so annotations on disk are removed after the analysis.
                 */
                public final BoolPropI CLEAR_ANNOTATIONS =
                        new BoolProp(true,
                            "Clear annotations from disk after the analysis."); // TODO : RegistrySettings

                public final StringSetPropI REMOVE_CG_EDGES =
                    new StringSetProp("Remove specified edges from call graph.");
                /**
                 * Needs full function names; ANALYZE_C_SUB_CALL_GRAPH below is a single string
                 * instead, based on a graph order log.
                 */
                public final StringSetPropI ANALYZE_SUB_CALL_GRAPH =
                    new StringSetProp("Analyze only specified functions and necessary dependencies. Need to specify full function name."); // TODO : RegistrySettings


                public final StringPropI ANALYZE_C_SUB_CALL_GRAPH =
                    new StringProp("", "Analyze only specified functions and necessary dependencies. The option uses graph order log reduced by cgop."); // TODO : RegistrySettings
                /**
                 * ANALYZE_MODULES and SKIP_ANALYZE_MODULES are both listed in getEndUserFields().
                 */
                public final StringSetPropI ANALYZE_MODULES =
                    new StringSetProp("Analyze only specified modules."); // TODO : RegistrySettings
                public final StringSetPropI SKIP_ANALYZE_MODULES =
                    new StringSetProp("Skip analysis specified modules."); // TODO : RegistrySettings

                /**
                 * Uses display names and, per its help text, needs CLIENT_MODE together with
                 * ANALYZE_MODULES.
                 */
                public final StringSetPropI ANALYZE_PROCEDURES =
                        new StringSetProp("Analyze only specified procedures. "
                            + "Denote procedures with its display name. Should be used with client mode and specified ANALYZE_MODULES option."); // TODO : RegistrySettings
                public final StringSetPropI ANALYZE_JVM_COMPILATIONS =
                    new StringSetProp("Analyze only specified JVM compilations IDs, pretending that no other compilations exist in the project directory."); // TODO : RegistrySettings

                /**
                 * Both filters take an absolute path to a JSON file: this one a reduced call
                 * graph, the next one a duplicate map from a full analysis.
                 */
                public final StringPropI CALL_GRAPH_FILTER =
                        new StringProp("", "Option for sub call graph analysis with set of used modules. "
                            + "Specify absolute path to file in json format with already reduced call graph."); // TODO : RegistrySettings

                public final StringPropI DUPLICATES_MAP_FILTER =
                        new StringProp("", "Option for sub call graph analysis with set of used modules. "
                            + "Specify absolute path to file in json format with procedures duplicate map from full analysis."); // TODO : RegistrySettings

                /**
                 * The server output name and the stored server output path are both string
                 * options.
                 */
                public final StringPropI SET_SERVER_OUTPUT_DIR_NAME = new StringProp(
                        "", "Set name for output server data directory"); // TODO : RegistrySettings
                public final StringPropI USE_SERVER_OUTPUT_DIR =
                        new StringProp("", "Use data from stored server output"); // TODO : RegistrySettings
            // TODO : RegistrySettings
            public final BoolPropI DEBUG_LINKER = new BoolProp(false,
                    "Use only linker information for resolving external links",
                    "and use heuristic algorithm to check information from linker. "
                    + "Also stop analysis after resolving external calls");
            /**
             * Off by default.
             */
            public final BoolPropI PRINT_ADDITIONAL_JAVA_LOG = new BoolProp(false, "Create addition log for java front-end output");
            /**
             * On by default, so the full tags-javac option list is logged.
             */
            public final BoolPropI PRINT_TAGS_JAVAC_ANALYSIS_OPTIONS = new BoolProp(true, "Log tags-javac full-list options");
            public final BoolPropI CHECK_ATTRIBUTE_CONSISTENSY =
                    new BoolProp(false); // TODO : RegistrySettings
            public final BoolPropI DEBUG_LINKER_ERROR =
                    new BoolProp(false); // TODO : RegistrySettings
            public final BoolPropI PRINT_EXTRA_INFO =
                    new BoolProp(false); // TODO : RegistrySettings
            public final BoolPropI PRINT_EXTRA_INFO2 =
                    new BoolProp(false); // TODO : RegistrySettings
            public final BoolPropI TEST_ANNOT_ATTRIBUTES =
                    new BoolProp(false); // TODO - Remove
            /**
             * The help text points to DRAW_LOCK_SUBGRAPHS or DUMP_LOCK_GRAPH for large projects.
             */
            public final BoolPropI DRAW_FULL_LOCK_GRAPH =
                    new BoolProp(false, "Use this option when you need to visualize full call graph extended by information about synchronization. " +
                            "Do not use it on huge projects, use 'DRAW_LOCK_SUBGRAPHS' or 'DUMP_LOCK_GRAPH'" +
                            " option instead.");
            /**
             * Maps a method name to a depth: positive values bound the subgraph, negative means
             * maximum depth, and 0 does nothing.
             */
            public final MapPropI DRAW_LOCK_SUBGRAPHS =
                    new MapStringToIntProp("Choose the roots of subgraphs and depth for each one. " +
                            "Root is name of method. Depth is sum of synchronizations and calls starting from root. " +
                            "Depth should be greater than 0. Negative value will be treated as maximum possible depth. " +
                            "If depth is zero, nothing will be done.");
            public final BoolPropI DUMP_LOCK_PAIRS =
                    new BoolProp(false, "Dump map (pair of locks to deadlock info) collected during LockGraphAnalysis.");
            public final BoolPropI DUMP_LOCK_STAT =
                    new BoolProp(false, "Dump different statistic information related to LockGraph construction.");
            public final BoolPropI DUMP_LOCK_GRAPH =
                    new BoolProp(false, "Dump LockGraph.");

            /**
             * With the default 0 no module is skipped; with 3, modules 0, 3 and 6 are kept and 1,
             * 2, 4 and 5 are skipped.
             */
            public final IntPropI RETAINS_MODULES_BY_MOD =
                    new IntProp(0,
                    "Ignore if 0.",
                    "Otherwise skip modules with number 'n' for which", " n % RETAINS_MODULES_BY_MOD != 0."); // TODO : RegistrySettings
            // TODO : Remove DO_NOT_USE
            public final IntPropI ANALYZE_ONLY_PROCEDURES_WITH_HEIGHT_IN_CALL_GRAPH =
                    new IntProp(0); // TODO : RegistrySettings

            public final BoolPropI LOG_MODULE_CALLS_INFO =
                    new BoolProp(false); // TODO : RegistrySettings
            public final BoolPropI PRINT_CALL_FUNC_LOCATION = new BoolProp(false); // TODO : RegistrySettings
            /**
             * Listed in getEndUserFields(); PROFILE also turns it on through checkSettings().
             */
            public final BoolPropI EXTENDED_LOGS = new BoolProp(false, "Print more logs about analysis.", " Those logs are needed for Svace developers."); // TODO : RegistrySettings
            public final BoolPropI CHECK_BOUND_GETERS_USAGE_IN_EMPTY_INTERVALS = new BoolProp(false); // TODO - Remove (At the moment it is possible in C/C++)
            /**
             * An integer default of 85 with no help text.
             */
            public final IntPropI CLOSE_TO_TIMEOUT_COEF = new IntProp(85); // TODO - Remove (This is experimental option)
            public final BoolPropI CHECK_DETERMINISTICS = new BoolProp(false); // TODO - Remove (Experimental option for development version)
            /**
             * On by default, so preliminary phase activity is logged.
             */
            public final BoolPropI PRINT_PRELIMINARY_PHASE_LOG = new BoolProp(true, "Log preliminary phase activity."); // TODO ? RegistrySettings
            public final BoolPropI FILTER_GLOBAL_CALLGRAPH =new BoolProp(false); // TODO - Remove (Experimental option for development version)
            public final IntPropI MEASURE_BACKWARD_ANALYSIS_MEMORY_WITH_FREQUENCY = new IntProp(0); // TODO - Remove (Experimental option for development version)
            public final BoolPropI ENABLE_ATTRIBUTE_CLEAN_BEFORE_BACKWARD_ANALYSIS = new BoolProp(false); // TODO - Remove (Experimental option for development version)

    /**
     * Heading for thresholds and switches of individual warning types; the double underscores in
     * their names become dots through fieldNameToPropertyName().
     */
    public final SectionI WARNING_TYPES_SETTINGS = new Section("Settings related to some particular warning."); // TODO : RegistrySettings
        /**
         * A default of 16 with no stated unit.
         */
        public final IntPropI STACK_EXCEED__FUNC_CALL_STACK_INCRESE = new IntProp(16, ""); // TODO : Registry
        /**
         * fieldNameToPropertyName() maps this to STACK_EXCEED.LIMIT; the default 1048576 is 1024 ×
         * 1024 pointer-sized units. Listed in getEndUserFields().
         */
        public final IntPropI STACK_EXCEED__LIMIT = new IntProp(1048576, "Limit of stack in pointer sizes."); // TODO : Registry
        /**
         * Byte limits: 10000 for the big local variable warning and 30000 for the huge one; both
         * are listed in getEndUserFields().
         */
        public final IntPropI LOCAL_VAR__BIG__LIMIT = new IntProp(10000, "Limit in bytes for warning LOCAL_VAR_BIG."); // TODO : Registry
        public final IntPropI LOCAL_VAR__HUGE__LIMIT = new IntProp(30000, "Limit in bytes for warning LOCAL_VAR_HUGE."); // TODO : Registry
        /**
         * Byte limits for procedure parameters, 128 for big and 512 for huge; both are listed in
         * getEndUserFields().
         */
        public final IntPropI PROC_PAR_BIG__THRESHOLD = new IntProp(128, "Limit in bytes for warning LOCAL_VAR_BIG."); // TODO : Registry
        public final IntPropI PROC_PAR_HUGE__THRESHOLD = new IntProp(512, "Limit in bytes for warning LOCAL_VAR_HUGE."); // TODO : Registry
        public final BoolPropI TAINTED_INT__LOOP__SUPPRESS = new BoolProp(true);
        /**
         * Off by default, so leaks inside main are not reported.
         */
        public final BoolPropI MEMORY_LEAK__CHECK_MAIN =
                new BoolProp(false,
                    "Most operation systems clear all resources when program terminates.",
                    "So it's not necessary cleanup memory in 'main' function.",
                    "If this option is true then svace will find memory and resource leak in main function too."); // TODO : Registry
        /**
         * On by default; its help text accepts likely false positives.
         */
        public final BoolPropI MEMORY_LEAK__EMIT_A_LOT = new BoolProp(true, "Emit memory leak warnings even so it's probably false positive.");
        public final BoolPropI MEMORY_LEAK__SUPPRESS_FOR_TEMPLATES = new BoolProp(true, "Do not emit memory leaks for templates.");
        public final BoolPropI LEAK__SUPPRESS_SIMILAR = // TODO : Registry
                new BoolProp(false);
        public final BoolPropI MEMORY_LEAK__SEARCH_LEAKS_VIA_CALLS_NEW = // TODO : Registry
                new BoolProp(true,
                        "Search memory/resouce leaks that were caused by overriding variables during function calls."); // TODO : Registry
        /**
         * Allocation arguments below 5000 give the MINOR subtype of the two
         * DEREF_OF_NULL.RET.ALLOC warnings.
         */
        public final IntPropI DEREF_OF_NULL_RET_ALLOC__SMALL_ARGUMENT = new IntProp(5000, "If argument of allocation function is less "
                + "than this value than .MINOR subtype will be emitted for DEREF_OF_NULL.RET.ALLOC and DEREF_OF_NULL.RET.ALLOC.PROC."); // TODO : Registry

        /**
         * The default 5 limits counterexample traces; listed in getEndUserFields().
         */
        public final IntPropI STAT__EXAMPLES_NUMBER = new IntProp(5, "A number of traces for counterexamples."); // TODO : Registry
        /**
         * A verbosity level from 0 to 3; 0 disables the log, and DEREF_OF_NULL__RET__STAT below
         * uses the same scale.
         */
        public final IntPropI PRINT_DATA_FOR_UNCHECKED_FUNC_RES__STAT = new IntProp(0, // TODO : Registry
                "Verbosity of printing data collected for UNCHECKED_FUNC_RES.STAT to a separate log file. "
                + "'0': disabled, '1': print only success rate for each called function, "
                + "'2': print traces with source file names for all locations accounted for, "
                + "'3': print traces with full source paths.");
        public final IntPropI PRINT_DATA_FOR_DEREF_OF_NULL__RET__STAT = new IntProp(0, // TODO : Registry
                "Verbosity of printing data collected for DEREF_OF_NULL.RET.STAT to a separate log file. "
                + "'0': disabled, '1': print only success rate for each called function, "
                + "'2': print traces with source file names for all locations accounted for, "
                + "'3': print traces with full source paths.");
        /**
         * Each GROUP_RESULTS_OF_* flag defaults to true and is listed in getEndUserFields(), so
         * grouped reports are the default; HIDE_OTHER_EXAMPLES_OF_NO_LOCK_GUARD further down is
         * not grouped this way.
         */
        public final BoolPropI GROUP_RESULTS_OF_STAT_CHECKERS =
                new BoolProp(true, "For each statistic key, emit all suspicious calls found by stat checker in a single warning report."); // TODO : Registry
        public final BoolPropI GROUP_RESULTS_OF_BUFFER_OVERFLOW__PROC =
                new BoolProp(true, "For each function, emit all suspicious calls found by BUFFER_OVERFLOW.PROC in a single warning report."); // TODO : Registry
        public final BoolPropI GROUP_RESULTS_OF_UNCHECKED_FUNC_RES__STAT =
                new BoolProp(true, "For each function, emit all suspicious calls found by UNCHECKED_FUNC_RES.STAT in a single warning report."); // TODO : Registry
        public final BoolPropI GROUP_RESULTS_OF_DEREF_OF_NULL__RET__STAT =
                new BoolProp(true, "For each function, emit all suspicious calls found by DEREF_OF_NULL.RET.STAT in a single warning report."); // TODO : Registry
        public final BoolPropI GROUP_RESULTS_OF_NO_LOCK__STAT__EX =
                new BoolProp(true, "For each statistic key, emit all suspicious calls found by NO_LOCK.STAT.EX in a single warning report."); // TODO : Registry
        public final BoolPropI GROUP_RESULTS_OF_NO_LOCK__GUARD =
                new BoolProp(true, "For each statistic key, emit all suspicious calls found by NO_LOCK.GUARD in a single warning report."); // TODO : Registry
        public final BoolPropI HIDE_OTHER_EXAMPLES_OF_NO_LOCK_GUARD =
                new BoolProp(false, "When this property is true, svace will show only first bug found by NO_LOCK.GUARD at each method."); // TODO : Registry
        /**
         * A percentage, 80 by default; listed in getEndUserFields().
         */
        public final IntPropI CALL_SUPER__STAT__THRESHOLD = new IntProp(80, "Threshold (percent) for the number of overrided methods which call base implementation"); // TODO : Registry
        /**
         * A percentage: with the default 70, 75 synchronized assignments out of 100 give 75%,
         * above the threshold, so the warning is reported.
         */
        public final IntPropI NO_LOCK__STAT__THRESHOLD = new IntProp(70, // TODO : Registry
                "Threshold (percent) for the ratio of synchronized assignments to the all assignment number above which Svace will report warning");
        /**
         * The lock-specific variant uses a higher percentage, 80, than NO_LOCK__STAT__THRESHOLD.
         */
        public final IntPropI NO_LOCK__STAT__EX__THRESHOLD = new IntProp(80,
                "Threshold (percent) for the ratio of synchronized assignments under specific lock to the all assignment number above which Svace will report warning"); // TODO : Registry
        public final BoolPropI NO_LOCK__STAT__EX__TWO_OF_THREE = new BoolProp(false,
                "This property shows if Svace should make alarm when 2 of 3 accesses to a variable under lock."); // TODO : Registry
        /**
         * Starts at depth 0; the default 6 limits how far synchronization information is gathered
         * in the call graph.
         */
        public final IntPropI NO_LOCK__STAT__EX__CALL_DEPTH = new IntProp(6,
                "Max depth (from 0 to any) in call graph for gathering information about field synchronization."); // TODO : Registry
        public final BoolPropI NO_LOCK__STAT__EX__STRICT = new BoolProp(false, "If true show only those warnings which had access write."); // TODO : Registry
        /**
         * Two deadlock bounds: at most 4 calls and 2 other locks between the pair of locks.
         */
        public final IntPropI DEADLOCK__CALL_DEPTH = new IntProp(4, "Max number of function's calls between two locks."); // TODO : Registry
        public final IntPropI DEADLOCK__LOCK_DEPTH = new IntProp(2, "Max number of other locks between two locks."); // TODO : Registry
        public final IntPropI DEADLOCK__EXAMPLES_MAX_NUMBER = new IntProp(3, "Max number of deadlock examples."); // TODO : Registry
        /**
         * With the default 80, a function whose result is checked in 85 of 100 calls reaches 85%,
         * above the threshold, so UNCHECKED_FUNC_RES.STAT is reported for the rest.
         */
        public final IntPropI UNCHECKED_FUNC_RES__STAT__THRESHOLD = new IntProp(80, // TODO : Registry
                "Threshold (percent) for the ratio of function calls with the checked result to the all function calls above which Svace will report UNCHECKED_FUNC_RES.STAT");
        public final IntPropI DANGLING_POINTER__STAT__THRESHOLD = new IntProp(66, // TODO : Registry
                "Threshold (percent) for the ratio of free calls with setting pointer value to zero the all free calls above which Svace will report UNCHECKED_FUNC_RES.STAT");
        public final BoolPropI UNCHECKED_FUNC_RES__STAT__IGNORE_ARRAY_LENGTH =
                new BoolProp(false); // TODO : Registry
        /**
         * A percentage, 80 by default, listed in getEndUserFields();
         * DEREF_OF_NULL__RET__STAT__MAX_FAILS_IN_FILE below suppresses it in files with more than
         * 100 unchecked dereferences.
         */
        public final IntPropI DEREF_OF_NULL__RET__STAT__THRESHOLD = new IntProp(80, // TODO : Registry
                "Threshold (percent) for the ratio of function calls with the result checked for NULL before dereference to the all function calls with the dereferenced result above which Svace will report DEREF_OF_NULL.RET.STAT");
        public final IntPropI DEREF_OF_NULL__RET__STAT__MAX_FAILS_IN_FILE = new IntProp(100, // TODO : Registry
                "Do not report DEREF_OF_NULL.RET.STAT if the number of unchecked dereferences in a single file is more than the specified value.");
        public final BoolPropI SUPPRESS_DEREF_OF_NULL_CONST =
                new BoolProp(true,
                    "If true, some unreliable warnings will be suppressed.",
                    "It is not affected java analysis now."); // TODO ? RegistrySetings (BUG)
        public final BoolPropI SUPPRESS_DEREF_OF_NULL__RET =
                new BoolProp(true, "If true, some unreliable warnings will be suppressed."); // TODO ? RegistrySettings (BUG)
        /**
         * Stored as text, not as an integer property, so whatever reads it has to parse the
         * decimal -2.0 itself; its help text says higher values suppress more.
         */
        public final StringPropI DEREF_OF_NULL__RET__ZRANK =
                new StringProp("-2.0",
                    "Z-rank for suppression DEREF_OF_NULL.RET.",
                    "Bigger values suppress more warnings."); // TODO ? RegistrySettings (BUG)
        /**
         * Off by default, meaning PtrIsSetToNull does propagate through calls in C; the help text
         * states Java always propagates it.
         */
        public final BoolPropI INTER_PROC_PTR_IS_SET_TO_NULL =
                new BoolProp(false,
                    "Only for C: if false than PtrIsSetToNull will be propagated throw function calls.",
                    "For java svace always propagates this flag."); // TODO ? RegistrySetings  (DFA settings)
        public final BoolPropI SUPPRESS_DIVISION_BY_ZERO =
                new BoolProp(true, "If true, some DIVISION_BY_ZERO warnings will be suppressed."); // TODO ? RegistrySetings (BUG)
        /**
         * On by default.
         */
        public final BoolPropI BUFFER_UNDEFLOW_ENABLED =
                new BoolProp(true, "Turn on experimental BUFFER_UNDERFLOW checker."); // TODO ? RegistrySetings (BUG)
        /**
         * A case-insensitive regex that allows an optional quote and ampersand around names such
         * as pwd, passwd, passphrase, iv, privkey, anything containing password, or private or
         * secret followed by more characters.
         */
        public final StringPropI SENSITIVE_NAME_REGEX =
                new StringProp("(?i)\"?&?(pwd|passwd|passphrase|\\w*password\\w*|iv|privkey|private\\w+|secret\\w+)\"?",
                        "Regex for sensitive variable names."); //TODO ? RegistrySettings (BUG)
        /**
         * On by default; per its help text, grouping can give bloated warnings with unclear
         * traces.
         */
        public final BoolPropI NO_CATCH__GROUP_BY_SUBTYPE =
                new BoolProp(true,
                        "Whether to group NO_CATCH for one function by subtype of NO_CATCH warning " +
                                "(NO_CATCH__LIBRARY, NO_CATCH__LIBRARY__PEDANTIC, etc.)" +
                                "Note that it can result in bloated warnings with unclear traces."); //TODO ? RegistrySettings (BUG)

    /**
     * Heading for options of analysis with tags-javac.
     */
    public final SectionI TAGS_JAVAC_SETTINGS = new Section("Settings for analysis with tags-javac.");
        public final StringPropI TAGS_JAVAC_JAVA_EXE_PATH =
                new StringProp("",
                    "Path to a Java executable (11 or later) that should be used to run tags-javac on analysis phase." +
                    " By default, it is set to the empty string, which means that the path used on the build phase" +
                            " and stored in the build object will be used if it exists, or the path to Java bundled" +
                            " with Svace otherwise."); // TODO : RegistrySettings
        /**
         * -1 means the heap size recorded on the build phase is used.
         */
        public final IntPropI TAGS_JAVAC_MEMORY = new IntProp(-1, "Maximum size of Java heap (in MB) that tags-javac may use." +
                " By default, it is set to -1 which means that the value specified on the build phase" +
                " and stored in the build object will be used."); // TODO : RegistrySettings

    /**
     * Heading for SpotBugs options.
     */
    public final SectionI SPOTBUGS_SETTINGS = new Section("Settings for analysis with SpotBugs.");
        /**
         * Heap limit in MB, 2048 by default.
         */
        public final IntPropI SPOTBUGS_MEMORY = new IntProp(2048, "Maximum size of Java heap (in MB) that SpotBugs may use." +
                " By default, it is set to 2048 MB."); // TODO : RegistrySettings

    /**
     * Heading for CSA options.
     */
    public final SectionI CSA_SETTINGS = new Section("Settings for analysis with CSA.");
        /**
         * On by default; the help text says sources are always kept when SVACE_DEBUG is set.
         */
        public final BoolPropI CSA_REMOVE_SOURCE_ON_FAIL =
                new BoolProp(true, "If set to true then remove the sources for CSA analysis. If set to false then retain them if CSA analysis failed. "
                        + " The sources are also retained always if SVACE_DEBUG is set."); // TODO : RegistrySettings
        /**
         * Off by default, so warnings are not split into per-module files.
         */
        public final BoolPropI SAVE_CSA_WARNINGS_BY_MODULE =
                new BoolProp(false, "If set to true then after loading warnings for every module",
                                    " they will be stored to separate file (svres and txt).");  // TODO ? RegistrySettings (?)

    /**
     * Heading for C# analyzer options.
     */
    public final SectionI C_SHARP_SETTINGS = new Section("Settings for C# analyzer.");
        /**
         * The default holds two names separated by a comma.
         */
        public final StringPropI CSCC__IGNORE_BOOL_CONDITION_IF_NAME_CONTAINS =
                new StringProp("DEBUG,VERBOSE", "Variable name pattern to ignore in conditions"); // TODO ? RegistrySettings (BUG)
        public final IntPropI CSCC__NO_BASE_CALL__STAT__THRESHOLD =
                new IntProp(65, "Threshold (in percents) of considering function as usually calling super (base) function"); // TODO ? RegistrySettings (BUG)
        /**
         * The threshold 80 and the bias 3 below are the two parameters of the same suppression
         * formula.
         */
        public final IntPropI CSCC__DEREF_OF_NULL__RET__STAT_THRESHOLD =
                new IntProp(80, "STAT_THRESHOLD parameter (in percents) for DEREF_OF_NULL.RET suppression formula"); // TODO ? RegistrySettings (BUG)
        public final IntPropI CSCC__DEREF_OF_NULL__RET__STAT_BIAS =
                new IntProp(3, "STAT_BIAS parameter for DEREF_OF_NULL.RET suppression formula"); // TODO : Registry (BUG)
        public final IntPropI CSCC__NO_LOCK__STAT__THRESHOLD =
                new IntProp(70, "Threshold (in percents) for no lock stat checker"); // TODO ? RegistrySettings (BUG)
        /**
         * A regex over caller names with character classes allowing either case of the first
         * letter; the callee regex below matches Equals or equals.
         */
        public final StringPropI CSCC__WRONG_ARGUMENTS_ORDER__CALLER_NAME =
                new StringProp("verse|vert|[sS]wap|[uU]ndo|[eE]xchange|[rR]otate|[tT]rans|[Ff]lip|[rR]otation",
                        "Blacklist regexp of caller function name"); // TODO : RegistrySettings (BUG)
        public final StringPropI CSCC__WRONG_ARGUMENTS_ORDER__CALLEE_NAME =
                new StringProp("[Ee]quals",
                        "Blacklist regexp of callee function name"); // TODO : RegistrySettings (BUG)


    /**
     * Heading for Kotlin analyzer options.
     */
    public final SectionI KOTLIN_SETTINGS = new Section("Settings for Kotlin analyzer.");
        /**
         * On by default, so as and !! count as dereferences of their first argument.
         */
        public final BoolPropI KOTLIN__DEREF_ON_ASSERT_NOT_NULL = new BoolProp(true,
                "Kotlin 'as' and '!!' dereference its first argument if this property is on"); // TODO : RegistrySettings (BUG)
        /**
         * The two version strings are passed as compiler options in the test system, per the help
         * text.
         */
        public final StringPropI KOTLIN_LANGUAGE_VERSION =
                new StringProp("defaultLanguageVersion",
                        "Value of '-language-version' option of Kotlin compiler for test system"); // TODO : RegistrySettings (BUG)
        public final StringPropI KOTLIN_API_VERSION =
                new StringProp("defaultApiVersion",
                        "Value of '-api-version' option of Kotlin compiler for test system"); // TODO : RegistrySettings (BUG)

    /**
     * Heading for the disk-space check and hash seeds.
     */
    public final SectionI OTHER_SETTINGS = new Section("Other settings");
        /**
         * On by default and listed in getEndUserFields().
         */
        public final BoolPropI CHECK_FREE_DISK_SPACE = new BoolProp(true,
                "Check for availability of disk space estimated to be necessary",
                "for performing analysis."); // TODO : RegistrySettings
        /**
         * Four fixed integer seeds with no help text; changing them may change any hash built from
         * them.
         */
        public final IntPropI HASH_CODE_SEED1 = new IntProp(1019); // TODO : RegistrySettings
        public final IntPropI HASH_CODE_SEED2 = new IntProp(3119999); // TODO : RegistrySettings
        public final IntPropI HASH_CODE_SEED3 = new IntProp(319); // TODO : RegistrySettings
        public final IntPropI MODULE_HASH_CODE_SEED = new IntProp(711); // TODO : RegistrySettings


    /**
     * Heading for options that switch other options on or off.
     */
    public final SectionI META_SETTINGS = new Section("settings for enable/disable other settings.");
        /**
         * checkSettings() reads this flag and turns on SIMPLE_PROFILER_LOG, SMT_TIME_RECORDING,
         * TIME_PROFILER_LOG and EXTENDED_LOGS; listed in getEndUserFields().
         */
        public final BoolPropI PROFILE = new BoolProp(false,
                "If the option is true than all lightweight profiling logs will be enabled.",
                "Results will be put to folder 'profiling' in analyze-res."); //TODO ? RegistrySettings

    /**
     * Heading for annotation caching and memory handling.
     */
    public final SectionI MEMORY_SETTINGS = new Section("Memory management settings");
        /**
         * The four choices are auto, offheap, disk and mem, with Auto as the default.
         */
        public final SaveAnnotationPropI ANNOTATION_CACHE =
                new SaveAnnotationProp(SaveAnnotationProp.Value.Auto,
                    "auto - default value,",
                    "offheap - store annotations in offheap memory,",
                    "disk - save all annotations on disk,",
                    "mem - store all annotations in memory."); // TODO : RegistrySettings
        /**
         * On by default, so lock graphs and statistics are saved to disk.
         */
        public final BoolPropI PROC_ANALISYS_RESULTS_CACHE = new BoolProp(true, "Save LockGraph and Statistics on disk");
        public final BoolPropI USE_BYTE_ARRAY_PROVIDER =
                new BoolProp(false, "Temporary option."); // TODO : RegistrySettings
        /**
         * The default 0 is the byte size below which an annotation counts as small.
         */
        public final IntPropI SMALL_ANNOTATION_SIZE_IN_BYTES =
                new IntProp(0, "The size (in bytes) of annotation that analyser count as small."); // TODO : RegistrySettings
        /**
         * The default cache holds 5000 annotations; with DYNAMIC_ANNOTATION_CACHE_SIZE on, the
         * help text allows it to move between 500 and 50000.
         */
        public final IntPropI ANNOTATION_CACHE_SIZE =
                new IntProp(5000, "The size (in annotations) of the annotation cache.");
                // TODO : RegistrySettings
        public final BoolPropI DYNAMIC_ANNOTATION_CACHE_SIZE =
                new BoolProp(true,
                "If true then ANNOTATION_CACHE_SIZE maybe changed during analysis.",
                "Changing depends from memory consumption.",
                "Current size may be in interval [an_size/10;an_size*10]."); // TODO : RegistrySettings

        /**
         * Off by default.
         */
        public final BoolPropI ALWAYS_PREPARE_ANNOTATIONS = new BoolProp(false,
            "Should Svace always prepare and save annotations."); // TODO : RegistrySettings

        /**
         * Off by default; when on in server mode, annotations are saved for every method met.
         */
        public final BoolPropI ANALYZE_ALL_METHODS_IN_SERVER_MODE = new BoolProp(false,
            "Analyze and save annotations for all met methods during server analysis."); // TODO : RegistrySettings

    /**
     * Heading for linkage options used to resolve calls between procedures.
     */
    public final SectionI LINK_SETTINGS = new Section("Settings for internal SvEng linkkage.");
        /**
         * Off by default; with AGGRESSIVE_LINKAGE also off, heuristics are not used.
         */
        public final BoolPropI USE_ONLY_LINKER_INFO =
                new BoolProp(false, "Use only linker information for resolving external links"); // TODO : Registry
        public final BoolPropI AGGRESSIVE_LINKAGE = // TODO : Registry
                new BoolProp(false, "Use heuristics to link procedures."); // TODO : Registry
        /**
         * On by default.
         */
        public final BoolPropI USE_RUNLINK = new BoolProp(true, "Enable runlink."); // TODO : Registry

        /**
         * Both specification-linking options default to true.
         */
        public final BoolPropI APPLY_SPECIFICATIONS_TO_INTERNAL_CALLS =
                new BoolProp(true, "If true than apply specifications for calling procedures in the same file."); // TODO : Registry
        public final BoolPropI LINK_TEMPLATE_SPECIFICATIONS =
                new BoolProp(true, "Try to resolve template specifications for functions."); // TODO : Registry


    /**
     * Builds a new list on each call from the fields named inside; unhideEndUserFields() uses it,
     * so adding an option here makes it visible to users from the constructor on.
     */
    public List<SettingsElement> getEndUserFields() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries; it
        // keeps the order written here, 38 entries from PROCEDURE_ANALYSIS_REAL_TIMEOUT to
        // ALLOW_UNICODE_IN_RESULTS.
        return Arrays.asList(PROCEDURE_ANALYSIS_REAL_TIMEOUT, PROCEDURE_ANALYSIS_CPU_TIMEOUT, CHECK_FREE_DISK_SPACE, THREAD_NUMBER,
                GLOBAL_MODULE_CACHE_SIZE, LLVMPARSE_CACHE_SIZE, LLVMPARSE_DEBUG_LEVEL, USE_MS_DEMANGLER, PERSISTENT_MODE,
                LOG_SVACE_IGNORE, VERBOSE, SIMPLE_PROFILER_LOG, PRINT_UNKNOWN_FUNCTIONS, EXTENDED_LOGS, PROFILE, ZIP_ANALYZE_RES,
                STACK_EXCEED__LIMIT, LOCAL_VAR__BIG__LIMIT, LOCAL_VAR__HUGE__LIMIT, PROC_PAR_BIG__THRESHOLD, PROC_PAR_HUGE__THRESHOLD, STAT__EXAMPLES_NUMBER,
                ANALYZE_MODULES, SKIP_ANALYZE_MODULES, SUPPRESS_WARNINGS_IN_NOT_COMPILED_FUNCTION,
                SUPPRESS_SENSITIVE_WARNINGS_IN_NOT_COMPILED_FUNCTION, GROUP_RESULTS_OF_STAT_CHECKERS,
                GROUP_RESULTS_OF_UNCHECKED_FUNC_RES__STAT, GROUP_RESULTS_OF_DEREF_OF_NULL__RET__STAT,
                GROUP_RESULTS_OF_NO_LOCK__STAT__EX, GROUP_RESULTS_OF_NO_LOCK__GUARD, GROUP_RESULTS_OF_BUFFER_OVERFLOW__PROC,
                CALL_SUPER__STAT__THRESHOLD, NO_LOCK__STAT__THRESHOLD, NO_LOCK__STAT__EX__THRESHOLD,
                UNCHECKED_FUNC_RES__STAT__THRESHOLD, DEREF_OF_NULL__RET__STAT__THRESHOLD, ALLOW_UNICODE_IN_RESULTS
        );
    }

    /**
     * Reads the current values, so it only has an effect when called after PROFILE has been set;
     * it only turns options on and never turns them off again.
     */
    public void checkSettings() {
        // When PROFILE is off, nothing happens and no output is printed.
        if (PROFILE.isOn()) {
            // The header is printed even if all four options are already on.
            SvLog.console.println("Option '" + PROFILE + "' is enabled. Other options will be enabled:");
            // With defaults, SIMPLE_PROFILER_LOG and SMT_TIME_RECORDING are already true, so only
            // TIME_PROFILER_LOG and EXTENDED_LOGS change and are reported.
            enableOptionIfNot(SIMPLE_PROFILER_LOG);
            enableOptionIfNot(SMT_TIME_RECORDING);
            enableOptionIfNot(TIME_PROFILER_LOG);
            enableOptionIfNot(EXTENDED_LOGS);
        }
    }

    /**
     * Turns the option on and reports it only if it was off, so repeated calls print nothing new.
     */
    private void enableOptionIfNot(BoolPropI option) {
        // Options already on are left unchanged and are not reported.
        if (option.isOff()) {
            // The option is changed first and then reported, so the console line follows the
            // change.
            option.setVal(true);
            SvLog.console.println("Option '" + option + "' turned on.");
        }
    }

    /**
     * Only entries that are OptionSettingsKey are changed; anything else in the list is skipped
     * without error.
     */
    public void unhideEndUserFields() {
        // getEndUserFields() is called again here, so the listed options are read at the moment
        // this runs.
        for (SettingsElement elem: getEndUserFields()) {
            // The cast is safe because the instanceof check above guards it.
            if (elem instanceof OptionSettingsKey)
                ((OptionSettingsKey)elem).setHidden(false);
        }
    }


    /**
     * By the time this body runs, every field initializer has already run, so all properties and
     * sections exist.
     */
    public Settings() {
        // The superclass receives the label for the config file.
        super("Svace config file");
        // Runs before un-hiding, so any hidden flag this step gives to the listed fields is then
        // reset to false.
        initializeElements();
        // Un-hiding is done for every instance, copies included, because the copy constructor goes
        // through this constructor.
        unhideEndUserFields();
    }

    /**
     * Builds a full default instance first and then takes the other instance's values;
     * NUM_SMT_SOLVERS therefore starts from this instance's own THREAD_NUMBER default before the
     * copy.
     */
    public Settings(Settings that) {
        // Delegating here keeps initialization and un-hiding in one place.
        this();
        // Copies values into this instance's own property objects.
        copyFieldValues(that);
    }

    /**
     * Overrides the base mapping from a field name to a property name.
     */
    @Override
    public String fieldNameToPropertyName(String fieldName) {
        // replaceAll treats __ as a regex, so DEREF_OF_NULL__RET__STAT__THRESHOLD becomes
        // DEREF_OF_NULL.RET.STAT.THRESHOLD, and names with single underscores stay as they are.
        return fieldName.replaceAll("__", ".");
    }

}

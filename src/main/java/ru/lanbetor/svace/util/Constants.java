/*
 * Shared string constants: file suffixes for bitcode, class files and Go IR, built language type
 * names, header keys, names of subfolders, and the name of the warning settings file.
 * CommonStaticScope uses the warning settings file name when it reloads warning configuration from
 * the system and global config dirs.
 */
package ru.lanbetor.svace.util;

public final class Constants {
    //extension suffixes
    public static final String BC_SUFFIX = ".bc";
    public static final String CLASS_SUFFIX = ".class";
    public static final String GO_IR_SUFFIX = ".go.json";
    //built language types
    public static final String TYPE_CXX = "cxx";
    public static final String TYPE_JAVA = "java";
    public static final String TYPE_GO = "go";
    //header keys
    public static final String HK_BC = "bc";
    public static final String HK_PLIST = "plist";
    public static final String HK_CSACMD = "csacmd";

    /**
     * Header keys are used as plain string identifiers, so each value has to stay distinct from
     * the others.
     */
    public static final String HK_SRC = "src";

    public static final String HK_JAVAC = "javac";
    public static final String HK_KOTLINC = "kotlinc";
    public static final String HK_GO_MODULE = "gomodule";
    public static final String HK_GO_CG = "gocg";
    public static final String HK_GOA = "goa-result";

    public static final String HK_REG = "reg";

    public static final String HK_REL = "rel";
    public static final String HK_SRCCOPY = "srccopy";
    public static final String HK_LITEDB = "litedb";
    public static final String HK_RUNLINK = "runlink";
    public static final String HK_SRCPATH = "srcpath";

    /**
     * Subfolder names are single path segments with no separators.
     */
    public static final String SUPPRESS_SUBFOLDER = "suppress";
    public static final String PROFILING_SUBFOLDER = "profiling";
    public static final String LOGS_SUBFOLDER = "logs";
    public static final String CALL_GRAPH_SUBFOLDER = "call-graph";
    public static final String LINK_INFO_SUBFOLDER = "link-info";
    public static final String DEBUG_SUBFOLDER = "debug";

    /**
     * Unlike the other header keys, this value ends with a semicolon, and that character is part
     * of the key.
     */
    public static final String HK_EXIT = "exit;";

    /**
     * Looked up in both the system and the global config dirs during warning config reloads.
     */
    public static final String WARN_SETTINGS_FILE_NAME = "warn-settings.txt";
}

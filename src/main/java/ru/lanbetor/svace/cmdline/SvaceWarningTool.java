/*
 * Implements the command-line entry for the 'warning' and 'config' settings tools. main wraps
 * readArgs and entryPoint in a MainFunctionTemplate, and any ProgArgException is passed on with
 * the tool name chosen by getToolName. readArgs turns the argument array into one ArgsData object,
 * which every later step reads and fills further. entryPoint then chooses between a project Svace
 * directory and a global target, builds the system-wide and user config paths from environment
 * variables, picks the target file and the CWE mapping file, and hands everything to
 * SvaceWarningToolImpl. printHelp and its helpers only write usage text.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import ru.lanbetor.svace.cmdline.config.ArgsData;
import ru.lanbetor.svace.cmdline.config.SvaceWarningToolImpl;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.Reliability;
import ru.lanbetor.svace.settings.Severity;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnSituationType;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;

/**
 * Main class for warning executable. Handles Svace directory logic,
 * parses command line parameters, calls SvaceWarningToolImpl.
 * See SvaceWarningToolImpl for warning and config business logic.
 */
public class SvaceWarningTool {

    /**
     * getToolName picks one of these two names by mode, and the chosen name goes both with
     * argument errors and to the project log setup.
     */
    private static String WARNING_TOOL_NAME = "warning";
    private static String CONFIG_TOOL_NAME = "config";

    public static void main(String args[]) {
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args) throws Exception {
                // Declared outside the try so the catch can see it; it stays null when readArgs
                // itself throws, so getToolName then falls back to the warning name even if
                // --mode-config was given.
                ArgsData argsData = null;
                try {
                    argsData = readArgs(args);
                    entryPoint(argsData);
                } catch (ProgArgException e) {
                    String toolName = getToolName(argsData);
                    shortReportProgArgErrorAndExit(e, toolName);
                }
            }
        };
        template.mainTemplate(args, WARNING_TOOL_NAME);
    }

    /**
     * A null argsData means readArgs failed before returning, and in that case the warning name is
     * used.
     */
    private static String getToolName(ArgsData argsData) {
        return (argsData == null || argsData.isWarningMode) ? WARNING_TOOL_NAME : CONFIG_TOOL_NAME;
    }

    /**
     * In warning mode the preset prefix set by --preset is prepended, e.g. preset 'fast' gives
     * 'fast-warn-settings.txt'. Config mode always uses 'settings.txt' and ignores any preset.
     */
    private static String getConfigName(ArgsData argsData) {
        if(argsData.isWarningMode)
            return argsData.configPresetName + "warn-settings.txt";
        else
            return "settings.txt";
    }

    /**
     * Besides building the path, this records the SVACE_SYSTEM_CONFIG directory in the run
     * environment, so it runs on every entryPoint call, even when -f gives the target file.
     */
    private static File getSystemConfigFile(String configFileName) {
    	File systemConfigDir = new File(System.getenv("SVACE_SYSTEM_CONFIG"));
    	CommonStaticScope.getRunEnv().setSvaceSystemConfigDir(systemConfigDir);
    	File systemConfig = new File(systemConfigDir, configFileName);
    	return systemConfig;
    }

    /**
     * Same layout as the system file, but under the directory in SVACE_GLOBAL_CONFIG and without
     * touching the run environment.
     */
    private static File getUserConfigFile(String configFileName) {
    	File userConfigDir = new File(System.getenv("SVACE_GLOBAL_CONFIG"));
    	File userConfig = new File(userConfigDir, configFileName);
    	return userConfig;
    }

    /**
     * Fills targetFile only when neither -f FILE nor -f - was given; the precedence is then
     * --system, then --global, then the file inside the Svace directory. The local case relies on
     * entryPoint having set svaceDir, which it does whenever none of --global, --system or -f was
     * used.
     */
    private static void setUpTargetFile(ArgsData argsData, String configFileName,
    	File systemConfig, File userConfig
    ) {
        if (!argsData.targetFileStdio && argsData.targetFile == null) {
            if (!argsData.isSystem) {
                if (!argsData.isGlobal) {
                    argsData.targetFile = new File(argsData.svaceDir, configFileName);
                }
                else {
                    argsData.targetFile = userConfig;
                }
            } else {
                argsData.targetFile = systemConfig;
            }
        }
    }

    /**
     * Points at the CWE mapping under the distribution directory only when that directory exists;
     * otherwise cwesFile keeps whatever value ArgsData already had.
     */
    private static void tryToSetUpCweConfig(ArgsData argsData) {
        File configDir = CommonStaticScope.getRunEnv().getSvaceDist();
        if (configDir != null && configDir.exists()) {
            argsData.cwesFile = new File(configDir, "config/cwe/warn-to-cwe.xml");
        }
    }

    static void entryPoint(ArgsData argsData) throws Exception {
        // Any option that names a config outside a project drops the Svace directory, so SVACE_DIR
        // and --svace-dir are ignored, and it switches logging to global tool mode.
        if (argsData.isGlobal || argsData.isSystem || argsData.targetFile != null || argsData.targetFileStdio) {
            argsData.svaceDir = null;
            CommonSvLogUtils.setGlobalToolMode();
        } else {
            // Neither --svace-dir nor SVACE_DIR was given, so the search starts from the working
            // directory.
            if (argsData.svaceDir == null) {
                argsData.svaceDir = new File(".");
            }

            // fromApproxPath gives null when no Svace directory is found from the given path, and
            // that becomes an argument error reported like a bad option.
            SvaceProjectDir prjDir = SvaceProjectDir.fromApproxPath(argsData.svaceDir);
            if (prjDir == null) {
                throw new ProgArgException("Error: '" + argsData.svaceDir +
                    "' is not a Svace directory, use 'svace init' to create one");
            }

            // Replaced with the resolved project path, so that setUpTargetFile puts the local
            // config file in the project directory itself rather than in the approximate starting
            // path.
            argsData.svaceDir = prjDir.getPath();

            String toolName = getToolName(argsData);
            CommonSvLogUtils.setDefaultFilesProvider(prjDir, toolName);
        }

        // Runs after the Svace directory is settled in argsData and before the config paths below
        // are built.
        CommonStaticScope.getRunEnv().loadSvaceDirEnvVars();

        String configFileName = getConfigName(argsData);
        File systemConfig = getSystemConfigFile(configFileName);
        File userConfig = getUserConfigFile(configFileName);

        // Both steps complete argsData before SvaceWarningToolImpl is constructed from it, so any
        // change to targetFile or cwesFile must happen before that construction.
        setUpTargetFile(argsData, configFileName, systemConfig, userConfig);
        tryToSetUpCweConfig(argsData);

        SvaceWarningToolImpl toolImpl = new SvaceWarningToolImpl(argsData);
        toolImpl.apply(systemConfig, userConfig);
    }

    /**
     * Upper-cases with Locale.ROOT so the key does not depend on the default locale (Turkish
     * rules, for example, would map 'i' to a dotted capital), then applies the SuppressionSettings
     * keyword replacement. It runs on the whole key argument before that argument is split on
     * commas.
     */
    private static String normalizeName(String name) {
        return name.toUpperCase(Locale.ROOT).replace(SuppressionSettings.SLASH_CAPITAL_KEYWORD,
            SuppressionSettings.SLASH_KEYWORD);
    }

    /**
     * Scans options left to right, and each option only sets flags. The only successful exit is
     * the '--' branch, which reads an optional key and value and then checks option combinations;
     * without an explicit '--' the loop ends in an error. Environment values are read first, so a
     * later --svace-dir overrides SVACE_DIR.
     */
    static ArgsData readArgs(String[] args) {
        ArgsData argsData = new ArgsData();

        // Only presence is tested, so any value, even an empty one, turns debug mode on.
        if( System.getenv("SVACE_DEBUG") != null ) {
            argsData.isDebugMode = true;
        }

        String svaceDirString = System.getenv("SVACE_DIR");
        if( svaceDirString != null ) {
            argsData.svaceDir = new File(svaceDirString);
        }

        for (int optInd = 0; optInd < args.length; optInd++) {
            String curOpt = args[optInd];

            // Help is printed for the mode known at this point, so '--mode-config --help' prints
            // config help while '--help --mode-config' prints warning help; the process then exits
            // with status 0.
            if (curOpt.equals("--help")) {
                printHelp(System.out, argsData.isWarningMode);
                System.exit(0);
            } else if (curOpt.equals("--mode-config")) {
                argsData.isWarningMode = false;
            } else if (curOpt.equals("--get-val")) {
                // --get-val prints only the value, so it also forces quiet mode.
                argsData.isGetValueMode = true;
                argsData.isQuiet = true;
            } else if (curOpt.equals("-q") || curOpt.equals("--quiet")) {
                argsData.isQuiet = true;
            } else if (curOpt.equals("-l") || curOpt.equals("--list")) {
                argsData.listMode = true;
            } else if (curOpt.equals("-p") || curOpt.equals("--parents")) {
                argsData.readParents = true;
            } else if (curOpt.equals("-i") || curOpt.equals("--info")) {
                argsData.isPrintInfo = true;
            } else if (curOpt.equals("-a") || curOpt.equals("--all")) {
                // --all is shorthand for list mode, showing defaults, reading parents and extended
                // mode together.
                argsData.listMode = true;
                argsData.showDefault = true;
                argsData.readParents = true;
                argsData.extendedMode = true;
            } else if (curOpt.equals("--show-hidden")) {
                argsData.showHidden = true;
            } else if (curOpt.equals("--unset")) {
                argsData.unsetMode = true;
            } else if (curOpt.equals("--unset-all")) {
                argsData.unsetAllMode = true;
            } else if (curOpt.equals("--system")) {
                argsData.isSystem = true;
            } else if (curOpt.equals("--global")) {
                argsData.isGlobal = true;
            } else if (curOpt.equals("--and")) {
                argsData.intersect = true;
            } else if (curOpt.equals("-f") || curOpt.equals("--file")) {
                // Consumes the next argument as the file; '-' selects stdin and stdout and also
                // sets quiet mode, as the help text states.
                String fileArg = args[++optInd];
                if (fileArg.equals("-")) {
                    argsData.targetFileStdio = true;
                    argsData.isQuiet = true;
                } else {
                    argsData.targetFile = new File(fileArg);
                }
            } else if (curOpt.equals("--svace-dir")) {
                argsData.svaceDir = new File(args[++optInd]);
            } else if (curOpt.equals("--preset") && argsData.isWarningMode) {
                String presetName = args[++optInd];
                if(presetName != null && !presetName.isEmpty()) {
                    argsData.configPresetName = presetName.replaceAll("\\W", "") + "-";
                }
            } else if (curOpt.equals("--ignore-additional-xml-warnings")) {
                argsData.ignoreAdditionalSuppressionSettings = true;
            } else if (curOpt.equals("--")) {
                // The argument after '--', if there is one, is the key; it is normalized here and
                // split on commas further below.
                if (++optInd < args.length) {
                    if (argsData.unsetAllMode) {
                        throw new ProgArgException("Error: Can't use a specific key while unsetting all of them");
                    }
                    if (argsData.listMode) {
                        throw new ProgArgException("Error: Can't use a specific key in config listing mode");
                    }
                    argsData.configKey.add(normalizeName(args[optInd++]));
                } else {
                    // With no key, only --list, --unset-all or an explicit -f target is accepted,
                    // and --unset always needs a key.
                    if (argsData.unsetMode || !(
                        argsData.listMode || argsData.unsetAllMode || argsData.targetFile != null || argsData.targetFileStdio
                    )) {
                        throw new ProgArgException("Error: No key was specified");
                    }
                }
                // A second argument after '--' is the value to set, which conflicts with --unset.
                if (optInd < args.length) {
                    if (argsData.unsetMode) {
                        throw new ProgArgException("Error: Can't set and unset a value at the same time");
                    }
                    argsData.configValue = args[optInd++];
                }
                // Anything left after the key and value is an error; e.g. '-- A true x y' reports
                // 'Error: Unexpected arguments: 'x y''.
                if (optInd < args.length) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error: Unexpected arguments: '");
                    for (int i = optInd; i < args.length; i++) {
                        sb.append(args[i]);
                        if (i < args.length - 1) {
                            sb.append(" ");
                        }
                    }
                    sb.append("'");
                    throw new ProgArgException(sb.toString());
                }
                // A comma-separated key becomes several keys: 'DEREF_OF_NULL,DEREF_AFTER_NULL'
                // yields two entries. Before this point configKey holds at most the one element
                // added above.
                if (!argsData.configKey.isEmpty()) {
                    String whole = argsData.configKey.get(0);
                    argsData.configKey = CollectionUtils.createArrayList(whole.split(","), 0);
                }
                // These combination checks sit inside the '--' branch, the only path by which
                // readArgs returns, so they run on every successful parse after all options have
                // been seen.
                if (argsData.isGlobal && argsData.isSystem) {
                    throw new ProgArgException("Error: Option '--system' is incompatible with option '--global'");
                }

                if (argsData.unsetAllMode && argsData.listMode) {
                    throw new ProgArgException("Error: Option '--unset-all' is incompatible with option '--list'");
                }

                // Parent files are merged only for reading, so any set or unset request combined
                // with --parents is refused.
                if (argsData.readParents && (argsData.configValue != null || argsData.unsetMode || argsData.unsetAllMode)) {
                    throw new ProgArgException("Error: Won't read parent config files while making changes");
                }

                return argsData;
            } else {
                throw new ProgArgException("Error: Unknown option '" + curOpt + "'");
            }
        }

        // Reached only when no '--' appeared among the arguments.
        throw new ProgArgException("Error: Couldn't normalize options, try including argument '--' explicitly");
    }

    private static void printMultiline(PrintStream out, String... text) {
        for (String line : text) {
            out.println(line);
        }
    }

    /**
     * Warning mode prints its usage text, the shared options, the preset option, the property
     * value lists and the examples; config mode prints only its usage text and the shared options.
     */
    private static void printHelp(PrintStream out, boolean isWarningMode) {
        String warningPrefixText[] = {
            "Usage: svace warning [OPTIONS] [<warn-type> [<state>]]",
            "       svace warning [OPTIONS] --unset <warn-type>",
            "",
            "Manage warning settings (which warning types are enabled/disabled). In the",
            "first variant (without --unset), if only <warn-type> (key) is specified, get",
            "current state (value) of that warning type (--parents must be specified to",
            "take system-wide and user-specific configuration into account). If both",
            "<warn-type> and <state> are specified, set <warn-type> to <state>. Possible",
            "values for <state> are 'true', 'false' and 'hidden' (disables a warning type",
            "and hides it from output of '--all').",
            "",
            "Special warning name 'all' can be used to enable/disable all warning types",
            "at once, except for warning types hidden by default.",
            "Use special warning name 'hidden' to enable/disable warning types hidden by",
            "default."
        };

        String configPrefixText[] = {
            "Usage: svace config [OPTIONS] [<key> [<value>]]",
            "       svace config [OPTIONS] --unset <key>",
            "",
            "Manage configuration settings. In the first variant (without --unset), if ",
            "only <key> is specified, get current value assigned to that key (--parents ",
            "must be specified to take system-wide and user-specific configuration into ",
            "account). If both <key> and <value> are specified, set <key> to <value>. For ",
            "boolean keys, possible values are 'true' and 'false'. Some keys that control ",
            "internal (development) settings are 'hidden' and don't show by default, but "  ,
            "can be listed with --show-hidden."
        };

        String commonOptionsText[] = {
            "Common config options (shared by 'warning' and 'config' tools):",
            "  --global           : Work with user-specific configuration",
            "                       ~/.svace/<config-file>, rather than the local",
            "                       configuration $SVACE_DIR/<config-file>",
            "  --system           : Work with system-wide configuration",
            "                       /path/to/distro/config/<config-file>, rather than the",
            "                       local configuration $SVACE_DIR/<config-file>",
            "  -f, --file FILE    : Use specified config file instead of the one implied by",
            "                       options --global, --system, or current svace dir.",
            "                       If FILE is '-', read from stdin and write to stdout",
            "                       (implies --quiet).",
            "  --unset            : Remove the entry for specified key from config file (so",
            "                       that the default value or value specified in parent",
            "                       config files will be used instead).",
            "  --unset-all        : Clear the config file.",
            "  -l, --list         : List the entries specified in config file(s).",
            "  -a, --all          : List entries for all keys, including those not specified",
            "                       in config files. Don't list hidden keys, unless ",
            "                       --show-hidden is specified. Implies --parents.",
            "  --show-hidden      : When listing keys with --all or --list, show hidden keys",
            "                       as well.",
            "  -i, --info         : For each listed key, print a short description.",
            "  -p, --parents      : When reading from config file, take into account the",
            "                       settings specified in parent files. By default, apply",
            "                       system-wide, user-specific and then Svace directory",
            "                       or explicitly specified settings to form the list of",
            "                       modified settings and their values.",
            "                       If --global is specified, apply only system-wide and",
            "                       user-specific settings; if --system is specified,",
            "                       apply only system-wide settings.",
            "  --svace-dir PATH   : Specify a Svace directory, overriding current directory",
            "                       and $SVACE_DIR environment variable.",
            "  -q, --quiet        : Only print error messages (to stderr) and specifically",
            "                       requested output (to stdout).",
            "  --get-val          : Only print the value of specified key (without 'key = ')."
        };

        String warningOptionsText[] = {
            "Warning tool specific options:",
            "  --preset NAME      : Work with specific preset of options"
        };

        String warningExamplesText[] = {
            "Examples:",
            "# Get the state of warning type DEREF_AFTER_NULL, taking parent configuration",
            "# into account:",
            "    svace warning -p DEREF_AFTER_NULL",
            "",
            "# Disable DEREF_AFTER_NULL for all analysis invocations by current user:",
            "    svace warning --global DEREF_AFTER_NULL false",
            "",
            "# Disable DEREF_AFTER_NULL for java language:",
            "    svace warning JAVA.DEREF_AFTER_NULL false",
            "",
            "# Disable all warning for language CSHARP:",
            "    svace warning CSHARP false",
            "",
            "# Disable autofixes for all warnings (but do not change warnings themselfs):",
            "    svace warning AUTOFIX false",
            "",
            "# List all critical warnings:",
            "    svace warning CRITICAL",
            "",
            "# List all warnings with autofixes:",
            "    svace warning AUTOFIX",
            "",
            "# List all warnings of buffer overflow group:",
            "    svace warning TAINTED_SECTION",
            " or ",
            "    svace warning TAINTED",
            "",
            "# List all warnings by wildcard (only * is allowed):",
            "    svace warning DEREF_*_NULL*",
            "",
            "# List several categories:",
            "    svace warning DEREF_OF_NULL,DEREF_AFTER_NULL",
            "",
            "# Intersect several categories:",
            "    svace warning --and CRITICAL,JAVA",
            "",
            "# List all warning settings specified for current user, including a short",
            "# description for each warning type:",
            "    svace warning -lpi --global",
            "",
            "# Dump all information about the configuration that would be used during",
            "# analysis:",
            "    svace warning -lap --show-hidden"
        };

        if (isWarningMode) {
            printMultiline(out, warningPrefixText);
            out.println();
            printMultiline(out, commonOptionsText);
            out.println();
            printMultiline(out, warningOptionsText);
            out.println();
            printWarningSpecifiers(out);
            out.println();
            printMultiline(out, warningExamplesText);
        } else {
            printMultiline(out, configPrefixText);
            out.println();
            printMultiline(out, commonOptionsText);
        }
    }

    /**
     * T is unbounded, so the TestingMessage check is a reference comparison; it can match only for
     * WarnSituationType, and every constant of the other enums is printed.
     */
    private static <T> void printEnumValues(PrintStream out, T[] values) {
        for (T t: values) {
            if( t != WarnSituationType.TestingMessage )
                out.println("                 " + t);
        }
    }

    /**
     * Each property's possible values come straight from the enums, so adding an enum constant
     * changes the help text without editing this method.
     */
    private static void printWarningSpecifiers(PrintStream out) {
        printMultiline(
            out,
            "Warning type properties (displayed when option --info is given;",
            "see User Guide for more details):"
        );
        printMultiline(
            out,
            "  Situation  : What kind of situation is indicated by the issue.",
            "               Possible values:"
        );
        printEnumValues(out, WarnSituationType.values());
        printMultiline(
            out,
            "  Severity   : Potential danger represented by the issue, if it's correctly",
            "               detected. Possible values:"
        );
        printEnumValues(out, Severity.values());
        printMultiline(
            out,
            "  Reliability: How often the issues of this type are detected correctly",
            "               (in different projects). Possible values:"
        );
        printEnumValues(out, Reliability.values());
        printMultiline(
            out,
            "  Language   : For which languages warnings of this type are detected.",
            "               Possible values:"
        );
        printEnumValues(out, Language.values());
        printMultiline(
            out,
            "  Detection tools: Where the checker for the issue is implemented.",
            "               Possible values:"
        );
        printEnumValues(out, DetectionTool.values());
        printMultiline(
            out,
            "  Group      : A group which this warning type belongs to."
        );
    }
}

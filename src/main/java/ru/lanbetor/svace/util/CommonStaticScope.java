/*
 * Process-wide static state for the analyzer: debug, quiet and log-level flags, the run
 * environment, the current settings and suppression settings, warning types, a warning type name
 * table, and object-saving options read once from SVACE_OBJECTS_SAVE. reloadConfigChain rebuilds
 * the settings by layering system, global and then project or task configuration, each later layer
 * patching over the earlier ones. It installs the result through the setters only after every
 * layer has been applied. loadWarnTypeNames replaces the name table, and each later reload applies
 * that table to the new suppression settings. The config paths come from the run environment,
 * whose directory variables initRunEnv loads.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.UnknownPropertyException;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.settings.WarningTypeNameTable;
import ru.lanbetor.svace.warning.types.WarnTypes;

public class CommonStaticScope {
    public enum SaveSourceFilesMode {SECURE_MODE, SAMSUNG_SECURE_MODE, INSECURE_MODE};

    //main bootstrap stuff
    private static boolean isDebugMode;
    private static boolean isQuiet;
    private static LogLevel logLevel;
    private static final RunEnvironment runEnv;
    private static Settings settings;
    private static SuppressionSettings suppressionSettings;
    private static WarnTypes warnTypes;
    private static boolean isDBCleanupMode;
    /**
     * Part of SVACE_OBJECTS_SAVE before the first colon; empty means saving is off, otherwise it
     * is passed to createDirForReprWarn.
     */
    private static String saveSvaceObjs;
    /**
     * Chosen from the text after the first colon; it is SECURE_MODE when there is no colon or the
     * text is not recognized.
     */
    private static SaveSourceFilesMode saveSourceFiles;
    /**
     * Created lazily, at most once, by getReprDir.
     */
    private static File reprDir;

    static public Set<File> referencedLogFiles;

    private static WarningTypeNameTable nameTable;

    private CommonStaticScope() {}

    static {
        // The system property takes precedence over the environment variable, and an empty value
        // counts as unset.
        String propStr = System.getProperty("SVACE_OBJECTS_SAVE");
        String envStr = System.getenv("SVACE_OBJECTS_SAVE");
        String saveSvaceObjsFull;
        if (propStr != null && !propStr.isEmpty()) {
            saveSvaceObjsFull = propStr;
        } else if (envStr != null && !envStr.isEmpty()) {
            saveSvaceObjsFull = envStr;
        } else {
            saveSvaceObjsFull = "";
        }

        // For "out/objs:insecure" the directory part is "out/objs" and the mode is INSECURE_MODE;
        // for "out/objs" alone the mode stays SECURE_MODE.
        final int separator = saveSvaceObjsFull.indexOf(':');
        if (separator == -1) {
            saveSvaceObjs = saveSvaceObjsFull;
            saveSourceFiles = SaveSourceFilesMode.SECURE_MODE;
        } else {
            saveSvaceObjs = saveSvaceObjsFull.substring(0, separator);

            final String mode = saveSvaceObjsFull.substring(separator + 1);
            // Matching ignores case under Locale.ROOT, so "INSECURE" also selects the insecure
            // mode whatever the default locale is.
            switch (mode.toLowerCase(Locale.ROOT)) {
                case "insecure":
                    saveSourceFiles = SaveSourceFilesMode.INSECURE_MODE;
                    break;
                case "samsung_secure":
                    saveSourceFiles = SaveSourceFilesMode.SAMSUNG_SECURE_MODE;
                    break;
                default:
                    saveSourceFiles = SaveSourceFilesMode.SECURE_MODE;
                    break;
            }
        }

        isDebugMode = false;
        isQuiet = false;
        logLevel =  LogLevel.Default;
        // runEnv is final and assigned only here; its directory variables are filled in later by
        // initRunEnv.
        runEnv = new RunEnvironment();
        settings = new Settings();
        suppressionSettings = new SuppressionSettings();
        warnTypes = new WarnTypes();
        isDBCleanupMode = false;
        reprDir = null;
        referencedLogFiles = CollectionUtils.createLinkedHashSet();
        nameTable = new WarningTypeNameTable();
    }

    public static Settings getSettings() {
        return settings;
    }

    public static RunEnvironment getRunEnv() {
        ShorthandUtils.check(runEnv != null);
        return runEnv;
    }

    public static boolean saveSvaceObjs() {
        return !saveSvaceObjs.isEmpty();
    }

    public static SaveSourceFilesMode getModeOfSavingSourceFile() {
        return saveSourceFiles;
    }

    /**
     * Synchronized so that concurrent first calls create the directory once. It throws when no
     * save target was given.
     */
    public static synchronized File getReprDir() {
        if (saveSvaceObjs.isEmpty()) {
            final String message = "Directory for warnings reproducing wasn't created.";
            throw new SvaceIllegalStateException(message);
        }

        if (reprDir == null) {
            reprDir = FileUtils.createDirForReprWarn(saveSvaceObjs);
        }

        return reprDir;
    }

    public static void initRunEnv() {
        runEnv.loadSvaceDirEnvVars();
    }

    /**
     * Acts only when c-warn-names.txt exists in the system config dir. It then replaces the table
     * and renames the types in the current suppression settings; otherwise the existing table is
     * kept.
     */
    public static void loadWarnTypeNames() throws IOException {
        final File configDir = getRunEnv().getSvaceSystemConfigDir();
        File tableFile = new File(configDir, "c-warn-names.txt");
        if (configDir != null && tableFile.exists()) {
            nameTable = new WarningTypeNameTable();
            nameTable.applyFile(tableFile);

            suppressionSettings.renameTypes(nameTable);
        }
    }

    /**
     * Patches the given object in place from the system settings.txt; a missing file leaves it
     * unchanged.
     */
    public static void applySystemSettings(Settings settings) {
        final File systemConf = new File(runEnv.getSvaceSystemConfigDir(), "settings.txt");
        patchAbstractSettings(settings, systemConf);
    }

    /**
     * Rebuilds settings and suppression settings independently; a null argument falls back to the
     * project session's warning config path.
     */
    public static void reloadConfigChain(File customPrjWarningConfig) {
        reloadConfigChainForSettings();
        reloadConfigChainForWarnings(customPrjWarningConfig);
    }

    /**
     * Layers go system, then global, then the project config path, so later files override earlier
     * values. The static field is replaced only after all three layers are applied.
     */
    private static void reloadConfigChainForSettings() {
        final Settings conf = new Settings();
        applySystemSettings(conf);

        final File globalConf = new File(runEnv.getSvaceGlobalConfigDir(), "settings.txt");
        patchAbstractSettings(conf, globalConf);

        patchAbstractSettings(conf, runEnv.getSvaceProjectSession().getConfigPath());
        setSettings(conf);
    }

    private static void reloadConfigChainForWarnings(File customPrjWarningConfig) {
        final SuppressionSettings warnConf = new SuppressionSettings();
        // The current name table is applied to the fresh object before any warning file is patched
        // in.
        warnConf.renameTypes(nameTable);

        // The system file is looked up through getSystemConfigFileAndCheckPresets, whereas the
        // stream-based reload uses getSystemConfigFile.
        final File systemConf = runEnv.getSystemConfigFileAndCheckPresets(Constants.WARN_SETTINGS_FILE_NAME);
        patchAbstractSettings(warnConf, systemConf);

        final File globalConf = runEnv.getGlobalConfigFile(Constants.WARN_SETTINGS_FILE_NAME);
        patchAbstractSettings(warnConf, globalConf);

        File prjConf = customPrjWarningConfig;
        if (prjConf == null) {
            prjConf = runEnv.getSvaceProjectSession().getWarningConfigPath();
        }
        patchAbstractSettings(warnConf, prjConf);

        setSuppressionSettings(warnConf);
    }

    /**
     * Variant for a task configured by a stream and a prebuilt suppression object. The stream
     * takes the place of the project settings file, and customPrjWarningConfig is copied field by
     * field over the system and global warning files. customPrjWarningConfig is itself renamed
     * with the name table, so the caller's object is modified.
     */
    public static void reloadConfigChain(InputStream customBitcodeConfig, SuppressionSettings customPrjWarningConfig) {
        final Settings conf = new Settings();
        applySystemSettings(conf);

        final File globalConf = new File(runEnv.getSvaceGlobalConfigDir(), "settings.txt");
        patchAbstractSettings(conf, globalConf);
        patchAbstractSettings(conf, customBitcodeConfig, "Svace task's config");
        setSettings(conf);

        final SuppressionSettings warnConf = new SuppressionSettings();
        warnConf.renameTypes(nameTable);
        customPrjWarningConfig.renameTypes(nameTable);

        final File systemConf = runEnv.getSystemConfigFile(Constants.WARN_SETTINGS_FILE_NAME);
        patchAbstractSettings(warnConf, systemConf);

        final File globalWarnConf = runEnv.getGlobalConfigFile(Constants.WARN_SETTINGS_FILE_NAME);
        patchAbstractSettings(warnConf, globalWarnConf);

        patchAbstractSettings(warnConf, customPrjWarningConfig);

        setSuppressionSettings(warnConf);
    }

    /**
     * Does nothing, and prints nothing, unless the path is an existing regular file. On an I/O
     * failure the warning is printed and the "Loaded" message is skipped.
     */
    public static void patchAbstractSettings(AbstractSettings conf, File confPatch) {
        if (confPatch.isFile() && confPatch.exists()) {
            try {
                final InputStream in = new FileInputStream(confPatch);
                patchAbstractSettings(conf, in, "file " + confPatch);
                in.close();
            } catch (IOException e) {
                System.err.println("Warning: an I/O exception occurred while trying " +
                        "to load settings from file '" + confPatch + "':");
                e.printStackTrace(System.err);
                return;
            }
            if (!isQuietMode()) {
                System.out.println("Loaded '" + confPatch.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Unknown keys are listed on stderr and I/O errors are printed; neither is rethrown, so
     * loading continues with the next layer.
     */
    private static void patchAbstractSettings(AbstractSettings conf, InputStream confPatch, String streamName) {
        try {
            conf.applyFromStream(confPatch, streamName, null);
        } catch (UnknownPropertyException e) {
            System.err.println("Warning: Unknown properties specified in '" + streamName + "' will be ignored:");
            for (String key : e.getPropKeySet()) {
                System.err.println("  " + key);
            }
        } catch (IOException e) {
            System.err.println("Warning: An I/O exception occurred while trying " +
                    "to load settings from '" + streamName + "':");
            e.printStackTrace(System.err);
        }
    }

    /**
     * An IllegalArgumentException from copyFieldValues is reported as a settings type mismatch and
     * is not rethrown.
     */
    private static void patchAbstractSettings(AbstractSettings conf, AbstractSettings that) {
        try {
            conf.copyFieldValues(that);
        } catch (IllegalArgumentException e) {
            System.err.println("Warning: tried to apply wrong type settings: "
                    + that.getClass() + " on " + conf.getClass());
        }
    }

   /**
    * When the preliminary phase is off, prints a note for each of the seven listed warnings that
    * is enabled, then runs the settings' own checks.
    */
   public static void checkSettings() {
        if (!settings.USE_PRELIMINARY_PHASE.isOn()) {
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.STRING_OVERFLOW);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__ASYNC_UNSAFE);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__LONGJUMP);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__NO_ABORT);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__REC_RAISE);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__ACCESS_SHARED);
            checkWarningThatDependFromInsensitiveAnalysis(suppressionSettings.SIGHANDLER__SELF);
        }
        settings.checkSettings();
    }

    public static void setDebugMode(boolean isDebugMode) {
        CommonStaticScope.isDebugMode = isDebugMode;
    }

    public static void setLogLevel(LogLevel level) {
        CommonStaticScope.logLevel = level;
    }

    public static void setQuietMode(boolean isQuiet) {
        CommonStaticScope.isQuiet = isQuiet;
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }

    public static boolean isQuietMode() {
        return isQuiet;
    }

    public static boolean isVerboseMode() {
        return logLevel.equals(LogLevel.Verbose);
    }

    public static boolean isBriefMode() {
        return logLevel.equals(LogLevel.Brief);
    }

    /**
     * System.console() is non-null only when the JVM is attached to an interactive terminal.
     */
    public static boolean isInteractiveMode() {
        if (System.console() != null) {
            return true;
        }
        return false;
    }

    /**
     * Only a thread count of exactly 1 counts as single-threaded; any other value, including 0,
     * returns false.
     */
    public static boolean isSingleThread() {
        if (getSettings().THREAD_NUMBER.getVal() == 1) {
            return true;
        }
        return false;
    }

    private static void checkWarningThatDependFromInsensitiveAnalysis(WarnTypePropI warn) {
        if (warn.isEnabled()) {
            final String warnName = warn.getName();
            SvLog.console.println("Note: Correct analysis for warning '" + warnName + "'" +
                    " requires config option USE_PRELIMINARY_PHASE to be enabled.");
        }
    }

    public static SuppressionSettings getSuppressionSettings() {
        return suppressionSettings;
    }

    public static WarnTypes getWarnTypes() {
        return warnTypes;
    }

    public static void setSuppressionSettings(SuppressionSettings newSettings) {
        suppressionSettings = newSettings;
    }

    /**
     * Reads the current settings object, so the result follows later setSettings calls and
     * reloads.
     */
    public static boolean isTests() {
        return settings.ANALYSIS_TESTS.isOn();
    }

    public static void setSettings(Settings newSettings) {
        settings = newSettings;
    }

    public static void setDBCleanupMode() {
        isDBCleanupMode = true;
    }

    public static void unsetDBCleanupMode() {
        isDBCleanupMode = false;
    }

    public static boolean isDBCleanupMode() {
        return isDBCleanupMode;
    }

    /**
     * Holder class, so the location is built on the first getEmptySourceLocation call, and class
     * initialization ensures it is built once.
     */
    private static class EmptySLHolder {
        private static final SourceLocation loc = AbstractSourceLocation.createFor("foo.c", 1, false);
    }

    public static SourceLocation getEmptySourceLocation() {
        return EmptySLHolder.loc;
    }
}

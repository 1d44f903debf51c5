package ru.lanbetor.svace.projectdir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.updaters.UpdatersList;
import ru.lanbetor.svace.util.RunEnvironment;

/**
 * Class that represents svace project dir, which is a folder that contains
 * configuration files.
 */
public class SvaceProjectDir {

    /**
     * Path to the project directory
     */
    private final File path;

    SvaceProjectDir(File path) {
        this.path = path;
    }

    /**
     * Returns null when neither approxPath nor its .svace-dir subdirectory holds the version file.
     * The first check requires a regular file, while the second accepts any existing entry.
     */
    public static SvaceProjectDir fromApproxPath(File approxPath) {
        // 1. it may be a .svace-dir itself
        File versionFile = new File(approxPath, VERSION_FILE_NAME);
        if (versionFile.isFile())
            return new SvaceProjectDir(approxPath);
        // 2. ok, it may be an svace project dir
        File svaceSubdir = new File(approxPath, ".svace-dir");
        File subdirVersionFile = new File(svaceSubdir, VERSION_FILE_NAME);
        if (subdirVersionFile.exists())
            return new SvaceProjectDir(svaceSubdir);
        // 3. not found
        return null;
    }

    /**
     * Reads only the first line, trimmed. An empty file throws. Any value other than
     * SUPPORTED_FORMAT is passed to UpdatersList.tryUpdate.
     */
    public void checkDirFormat() throws SvaceProjectException {
        File versionFile = new File(path, VERSION_FILE_NAME);
        String formatLine;
        try (BufferedReader r = new BufferedReader(new FileReader(versionFile, StandardCharsets.UTF_8))) {
            String tmp = r.readLine();
            if (tmp == null)
                throw new SvaceProjectException("I/O Error: Unexpected EOF", "");
            formatLine = tmp.trim();
        } catch (IOException e) {
            throw new SvaceProjectException("I/O Error: " + e.getMessage(), "Make sure Svace directory path is correct", e);
        }

        if (!SUPPORTED_FORMAT.equals(formatLine)) {
            UpdatersList.tryUpdate(path, formatLine);
        }
    }

    /**
     * SVACE_DIR is used when set and non-empty. An empty value counts as unset and falls back to
     * the working directory.
     */
    public static File getDefaultSvaceDir() {
        String svaceDirString = System.getenv("SVACE_DIR");
        if (svaceDirString != null && !svaceDirString.isEmpty())
            return new File(svaceDirString);

        return new File(System.getProperty("user.dir"));
    }

    /**
     * A null from fromApproxPath is returned without any check.
     */
    public static SvaceProjectDir fromApproxPathAndCheck(File approxPath) throws SvaceProjectException {
        SvaceProjectDir r = fromApproxPath(approxPath);
        if (r != null)
            r.checkDirFormat();
        return r;
    }

    /**
     * Compared with the trimmed first line, so "2 " matches but "02" does not.
     */
    public static final String SUPPORTED_FORMAT = "2";
    public static final String VERSION_FILE_NAME = "svace-dir.version";

    /**
     * Returns path to the project directory
     *
     * @return path to the project directory
     */
    public File getPath() {
        return path;
    }

    /**
     * Returns path to the configuration file (settings.txt).
     *
     * @return path to the configuration file (settings.txt).
     */
    public File getConfigPath() {
        return new File(path, "settings.txt");
    }

    public File getWarningConfigPath() {
        // SVACE_CONFIG_PRESET_NAME=fast selects fast-warn-settings.txt. Unset or empty selects
        // warn-settings.txt.
        String configPresetName = System.getenv("SVACE_CONFIG_PRESET_NAME");
        String configPresetPrefix = getConfigPresetPrefix(configPresetName);
        File warnSettingsFile = new File(path, configPresetPrefix + "warn-settings.txt");

        RunEnvironment.checkThatPresetFileIsExist(configPresetName, warnSettingsFile, "project");
        return warnSettingsFile;
    }

    /**
     * Returns configuration preset prefix.
     *
     * @param configPresetName configuration preset name
     * @return configuration preset prefix
     */
    public static String getConfigPresetPrefix(String configPresetName) {
        return (configPresetName == null || configPresetName.isEmpty()) ? "" : (configPresetName + "-");
    }

    /**
     * @return the name of the project
     */
    public String getName() {
        // The name is the parent directory, e.g. /work/proj/.svace-dir gives proj. A path with no
        // parent makes getParentFile return null and throws NullPointerException.
        return path.getParentFile().getName();
    }

}

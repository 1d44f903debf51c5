/*
 * Mutable holder for the parsed options of the warning and config tools. SvaceWarningToolImpl
 * reads these flags to choose between the unset-all, list, show and set paths. When the target
 * file is opened for rewriting, its exclusive lock is kept in targetLock.
 */
package ru.lanbetor.svace.cmdline.config;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.List;

import ru.lanbetor.svace.util.CollectionUtils;

/**
 * Класс для хранения аргументов для svace warning и config.
 */
public class ArgsData {
    public boolean isWarningMode = true;
    public boolean isDebugMode = false;
    public boolean isQuiet = false;
    public boolean isGetValueMode = false;
    public File svaceDir;
    public File cwesFile;
    public File targetFile;
    /**
     * Set only by loadSettingsAndLock. Its channel is later truncated and rewritten, or closed if
     * key selection throws.
     */
    public FileLock targetLock;
    public boolean targetFileStdio = false;
    public List<String> configKey = CollectionUtils.createArrayList();
    public String configValue;
    public boolean intersect = false;
    public boolean isSystem = false;
    public boolean isGlobal = false;
    public boolean isPrintInfo = false;
    public boolean readParents = false;
    public boolean listMode = false;
    public boolean extendedMode = false;
    public boolean showDefault = false;
    public boolean showHidden = false;
    public boolean ignoreAdditionalSuppressionSettings = false;
    public boolean unsetMode = false;
    public boolean unsetAllMode = false;
    public String configPresetName = "";
}

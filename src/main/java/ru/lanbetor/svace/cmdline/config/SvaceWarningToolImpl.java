package ru.lanbetor.svace.cmdline.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.settings.AbstractSettings;
import ru.lanbetor.svace.settings.BoolPropI;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.settings.SettingsElement;
import ru.lanbetor.svace.settings.SettingsKey;
import ru.lanbetor.svace.settings.SettingsPrintConfig;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.SuppressionSettingsImpl;
import ru.lanbetor.svace.settings.UnknownPropertyException;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.warning.cwe.CweFileParser;

/**
 * Класс, реализующий логику утилит "svace warning" и "svace config".
 */
public class SvaceWarningToolImpl {
    private static String WARNING_TOOL_NAME = "warning";
    private static String CONFIG_TOOL_NAME = "config";

    private final ArgsData argsData;
    private final PrintStream out;
    private final PrintStream err;

    /**
     * Парсер файла с CWE
     */
    private final CweFileParser cweParser = new CweFileParser();

    /**
     * Конструктор, позволяющий явно указывать стримы stdout и stderr
     * @param argsData аргументы
     * @param out стрим stdout
     * @param err стрим stderr
     */
    SvaceWarningToolImpl(ArgsData argsData, PrintStream out, PrintStream err) {
        this.argsData = argsData;
        this.out = out;
        this.err = err;
    }

    /**
     * Конструктор, использующий стандартные stdout и stderr
     * @param argsData аргументы
     */
    public SvaceWarningToolImpl(ArgsData argsData) {
        this(argsData, SvLog.console, SvLog.error);
    }

    /**
     * unsetAll runs first and returns before any config is read. The target file is read after the
     * parent configs, and the parents are loaded with a null key set, so their keys never count as
     * present in the target file.
     */
    public void apply(File systemConfig, File userConfig) throws Exception {
        if (argsData.unsetAllMode) {
            unsetAll();
            return;
        }

        AbstractSettings curSettings = readConfigFile();
        // A system target has no parents. A global target reads only the system config as its
        // parent.
        if (argsData.readParents && !argsData.isSystem) {
            loadSettings(curSettings, null, systemConfig, argsData.isQuiet);
            if (!argsData.isGlobal) {
                loadSettings(curSettings, null, userConfig, argsData.isQuiet);
            }
        }
        if (argsData.cwesFile != null) {
            cweParser.parse(argsData.cwesFile);
        }

        Set<String> existingSettings = storeSettings(curSettings);

        applyImpl(curSettings, existingSettings);
    }

    /**
     * Обработка аргументов и применение настроек определенных в curSettings
     * @param curSettings настройки
     * @param existingSettings список ключей, для которых определены настройки в конфиг-файле
     * @throws IOException
     */
    public void applyImpl(AbstractSettings curSettings, Set<String> existingSettings) throws IOException {
        ShorthandUtils.requireStrict(existingSettings != null, "existingSettings is null");
        if(argsData.listMode) {
            listMode(curSettings);
        } else {
            SettingKeyAndLangList keysToSet;
            try {
                keysToSet = normalMode(curSettings);
            } catch (RuntimeException e) {
                if (argsData.targetLock != null) {
                    try {
                        argsData.targetLock.channel().close();
                    } catch (IOException closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            // This condition must match the one in storeSettings that takes targetLock. Otherwise
            // targetLock is null here for a file target.
            if((argsData.unsetMode || argsData.configValue != null))
                storeResultsToFile(curSettings, existingSettings, keysToSet);
        }
    }

    /**
     * Бросить исключение с сообщением об ошибке для конкретной настройки
     * @param key ключ, для которого была произведена ошибочная установка
     */
    private void fireProgArgException(SettingsKey key) {
        // Always throws, so callers never continue after it.
        String errorText = "Error: Illegal value: '"+ argsData.configValue +"'. " +
                "Possible values: " + key.possibleValuesHint() + ".";
        throw new ProgArgException(errorText);
    }

    /**
     * Удалить файл настроек
     * @throws IOException
     */
    private void unsetAll() throws IOException {
        if (argsData.targetFileStdio) {
            // With stdin as the target, the input is drained in 256-byte chunks and nothing is
            // written.
            int skipCount = 256;
            byte[] skipBuffer = new byte[skipCount];
            while(System.in.read(skipBuffer) != -1);
        } else {
            if (argsData.targetFile.isFile()) {
                if (argsData.targetFile.delete()) {
                    if (!argsData.isQuiet)
                        out.println("Successfully removed config file '" + argsData.targetFile + "'");
                } else {
                    throw new SvaceProjectException("Failed to remove config file '" + argsData.targetFile + "'",
                            "Check file permissions");
                }
            } else {
                if (!argsData.isQuiet)
                    out.println("Nothing to do: config file '" + argsData.targetFile + "' was already absent");
            }
        }
    }

    /**
     * Создать объект настроек
     * @return полученные настройки
     * @throws IOException
     */
    private AbstractSettings readConfigFile() throws IOException {
        AbstractSettings curSettings;
        if (argsData.isWarningMode) {
            SuppressionSettings supSettings = CommonStaticScope.getSuppressionSettings();
            CommonStaticScope.loadWarnTypeNames();
            // Failures loading warning extension files are fatal unless
            // ignoreAdditionalSuppressionSettings is set.
            if (!argsData.ignoreAdditionalSuppressionSettings &&
                supSettings.reportAdditionalWarningsLoadingExceptions(out))
                throw new RuntimeException("Loading of XML warning extension files failed.");
            curSettings = supSettings;
        } else {
            curSettings = new Settings();
        }
        return curSettings;
    }

    /**
     * Запись новых настроек из конфиг-файла
     * @param curSettings настройки
     * @return Список ключей для которых были определены настройки конфиг-файле
     * @throws IOException
     */
    private Set<String> storeSettings(AbstractSettings curSettings) throws IOException {
        Set<String> existingSettings = CollectionUtils.createHashSet();
        // Standard input is read without any lock, even when values are being changed.
        if (argsData.targetFileStdio) {
            curSettings.applyFromStream(System.in,
                    "standard input", existingSettings);
        } else if (argsData.configValue == null && !argsData.unsetMode) {
            loadSettings(curSettings, existingSettings, argsData.targetFile, argsData.isQuiet);
        } else {
            // Файл открывается в режиме 'rw' и захватывается блокировка; блокировка сохраняется
            // для последующей перезаписи файла.
            if (argsData.isDebugMode)
                System.err.println("Locking and reading the target file");
            // The exclusive lock and open file are kept in argsData.targetLock until
            // storeResultsToFile.
            loadSettingsAndLock(curSettings, existingSettings, argsData.targetFile, argsData);
        }
        return existingSettings;
    }

    /**
     * Режим работы, в котором выводится список настроек
     * @param curSettings настройки
     */
    void listMode(AbstractSettings curSettings) {
        SettingsPrintConfig config = createPrintConfig(argsData.isPrintInfo);
        for (SettingsKey key : curSettings.getKeyList(argsData.showHidden)) {
            // Top-secret keys are never listed. Default keys are listed only with showDefault.
            if ((!key.isDefault() || argsData.showDefault) && !key.isTopSecret()) {
                // In extended mode each warning key prints one line per language, and keys that
                // are not warnings print nothing.
                if(argsData.extendedMode && argsData.isWarningMode && !argsData.isQuiet) {
                    if (key instanceof WarnTypePropI) {
                        WarnTypePropI warnProp = (WarnTypePropI) key;
                        for(Language lang : warnProp.getLangs()) {
                            warnProp.shortPrintElement(out, lang, config);
                        }
                    }
                } else {
                    key.shortPrintElement(out, config);
                }
            }
        }
    }

    /**
     * Создание объекта, настраивающий процесс вывода настроек
     * @param printMode Режим вывода
     * @return конфигурацию для вывода настроек
     */
    private SettingsPrintConfig createPrintConfig (boolean printMode)
    {
        SettingsPrintConfig config = new SettingsPrintConfig();
        if (printMode) {
            // CWE data comes from cweParser, which apply fills only when cwesFile is given.
            config = new SettingsPrintConfig() {
                @Override
                public List<String> getCWEForProp(WarnTypePropI x) {
                    return cweParser.getCWEForWarningType(x.getName());
                }
            };
            config.printCWEInfo = true;
        }
        // printKeyInfo follows printMode in both branches.
        config.printKeyInfo = printMode;
        return config;
    }

    /**
     * Парсит аргументы, получает список ключей для которых будут установлены настройки и задает настройки
     * @param curSettings настройки
     * @return список ключей для которых были определены настройки
     */
    SettingKeyAndLangList normalMode(AbstractSettings curSettings)
    {
        // Собственно применение операции.
        SettingKeyAndLangList keysToSet = new SettingKeyAndLangList();
        // In config mode at most one key is chosen. With no key the list stays empty and
        // applyAction does nothing.
        if (argsData.isWarningMode) {
            SuppressionSettingsImpl curSupSettings = (SuppressionSettingsImpl) curSettings;
            keysToSet = new WarningFromArgsSelector(argsData).getKeysToSet(curSupSettings);
            // Изменение настроек с помощью или без keysToSet происходит в функции applyAction
        } else if (!argsData.configKey.isEmpty()) {
            keysToSet.addSinleOption(curSettings, argsData);
        }
        applyAction(curSettings, keysToSet);
        return keysToSet;
    }

    /**
     * Задает или выводит настройки для выбранных ключей
     * @param curSettings настройки
     * @param keysToSet список ключей для которых были определены настройки
     */
    private void applyAction(AbstractSettings curSettings, SettingKeyAndLangList keysToSet)
    {
        for (Iterator<SettingKeyAndLang> it = keysToSet.keysToSet.iterator(); it.hasNext(); ) {
            SettingKeyAndLang keyAndLang = it.next();
            SettingsKey key = keyAndLang.key;

            // Autofix entries are keyed by warning property, so this is null for keys without an
            // autofix.
            BoolPropI autofixProp = keysToSet.autofixes.get(key);
            applyActionImpl(curSettings, keyAndLang, autofixProp);
            // A blank line separates entries only with isPrintInfo, and none follows the last.
            if(it.hasNext() && argsData.isPrintInfo)
                out.println();
        }
    }

    private void applyActionImpl(AbstractSettings curSettings, SettingKeyAndLang keyAndLang, BoolPropI autofixProp)
    {
        SettingsKey key = keyAndLang.key;
        Language lang = keyAndLang.lang;

        // In unset mode nothing happens here; keys are dropped later in storeResultsToFile.
        if ((!argsData.unsetMode)) {
            if (argsData.configValue != null) {
                // When an autofix property is paired with the warning, the value goes to that
                // property instead of the warning.
                if (autofixProp != null)
                    key = autofixProp;

                // Warning keys are set per language through the suppression settings. Other keys
                // ignore lang.
                if (argsData.isWarningMode && key instanceof WarnTypePropI) {
                    SuppressionSettingsImpl curSupSettings = (SuppressionSettingsImpl) curSettings;
                    if (!curSupSettings.setValue(lang, key, argsData.configValue))
                        fireProgArgException(key);
                } else {
                    if (!key.loadVal(argsData.configValue))
                        fireProgArgException(key);
                }
            } else {
                if (argsData.isGetValueMode) {
                    if(key instanceof WarnTypePropI) {
                        WarnTypePropI warnProp = (WarnTypePropI)key;
                        out.println((lang != null ? warnProp.getVal(lang) : warnProp.getVal()).toString());
                    } else {
                        out.println(key.storeVal());
                    }
                } else {
                    SettingsPrintConfig config = createPrintConfig(argsData.isPrintInfo);
                    config.printHiddenWarning = argsData.showHidden;
                    // A language is accepted only for warning keys; any other key with a language
                    // is an error.
                    if(lang != null) {
                        if(key instanceof WarnTypePropI) {
                            ((WarnTypePropI)key).shortPrintElement(out, lang, config);
                        } else {
                            fireProgArgException(key);
                        }
                    } else {
                        key.shortPrintElement(out, config);
                    }
                    if (autofixProp != null) {
                        autofixProp.shortPrintElement(out, config);
                        out.println();
                    }
                }
            }
        }
    }

    /**
     * Сохраняет изменения настроек в заданный конфиг-файл
     * @param curSettings настройки
     * @param existingSettings список ключей для которых были определены настройки в конфиг-файле
     * @param keysToSet  список ключей для которых были определены настройки
     * @throws IOException
     */
    private void storeResultsToFile(AbstractSettings curSettings, Set<String> existingSettings, SettingKeyAndLangList keysToSet)
            throws IOException
    {
        List<SettingsElement> storeElemList = CollectionUtils.createArrayList();
        // This must run before the loop so that contains() matches the autofix properties that
        // were set.
        keysToSet.moveAutofixesToKeysIfNeeded();

        // Сохранение полученных настроек.
        SettingsPrintConfig config = createPrintConfig(false);
        config.printHiddenWarning = false;
        if(argsData.isGetValueMode) {
            config.showDefaultValue = false;
        }
        // A key is written if it was in the target file and is not being unset, or if it is being
        // set now. For example, file {A, B} with unset B writes A, and with set C writes A, B, C.
        // Keys coming only from parent configs are never written.
        for (SettingsKey curKey : curSettings.getKeyList(true)) {
            if (existingSettings.contains(curKey.toString()) &&
                    ((argsData.unsetMode && !keysToSet.contains(curKey)) || (!argsData.unsetMode))) {
                config.printHiddenWarning = true;
                storeElemList.add(curKey);
            } else {
                if (!argsData.unsetMode && keysToSet.contains(curKey)) {
                    config.printHiddenWarning = true;
                    storeElemList.add(curKey);
                }
            }
        }
        if (argsData.targetFileStdio) {
            curSettings.saveSpecifiedElemsToStream(out, storeElemList, config);
        } else {
            if (argsData.isDebugMode)
                err.println("Using the lock to re-write the target file");
            FileChannel channel = argsData.targetLock.channel();
            OutputStream os = null;
            PrintStream output = null;
            try {
                // The file is truncated first, so leftover bytes from a longer old version cannot
                // remain. The earlier seek(0) puts writing at the start.
                channel.truncate(0);
                os = Channels.newOutputStream(channel);
                // The file is written as ISO-8859-1 bytes.
                output = new PrintStream(os, false, StandardCharsets.ISO_8859_1);
                curSettings.saveSpecifiedElemsToStream(output , storeElemList, config);
                if (!argsData.isQuiet)
                    out.println("Saved changes in '" + argsData.targetFile + "'");
            } finally {
                if (output != null) {
                    output.flush();
                }
                if (os != null) {
                    os.flush();
                }
                // Closing the channel also releases the exclusive lock taken in
                // loadSettingsAndLock.
                channel.close();
            }
        }
    }

    /**
     * Загрузка настроек из файла
     * @param curSettings настройки
     * @param storedSettings список ключей для которых были определены настройки в конфиг-файле
     * @param file конфиг-файл
     * @param isQuiet если задан, не выводить в stdout сообщение о прочтении настроек из файла
     * @throws IOException
     */
    private void loadSettings(AbstractSettings curSettings, Set<String> storedSettings, File file, boolean isQuiet)
            throws IOException {
        if (!file.isFile()) return;

        RandomAccessFile openFile = null;
        FileLock lock = null;
        InputStream is = null;
        try {
            // Захватываем разделяемую блокировку на весь файл для чтения.
            openFile = new RandomAccessFile(file, "r");
            // The shared lock covers the whole file, so this read waits while another process
            // holds the exclusive lock for a rewrite.
            lock = openFile.getChannel().lock(0, Long.MAX_VALUE, true);
            is = Channels.newInputStream(lock.channel());
            loadSettingsFromStream(curSettings, storedSettings, is, file, isQuiet);
        } finally {
            if (is != null) {
                is.close();
            }
            // Closing the stream closes the channel and invalidates the lock, so release is
            // attempted only while the lock is still valid.
            if (lock != null && lock.isValid()) {
                lock.release();
            }
            if (openFile != null) {
                openFile.close();
            }
        }
    }

    /**
     * Взять блокировку на файл и считать настройки
     * @param curSettings настройки
     * @param storedSettings список ключей для которых были определены настройки в конфиг-файле
     * @param file конфиг-файл
     * @param argsData аргументы
     * @throws IOException
     */
    private void loadSettingsAndLock(AbstractSettings curSettings, Set<String> storedSettings, File file, ArgsData argsData)
            throws IOException {
        // The parent directories are created, and "rw" mode creates the file itself, so a new
        // config can be written to a path that does not exist yet.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        RandomAccessFile openFile = new RandomAccessFile(file, "rw");
        try {
            // This blocks until no other process holds a lock on the file. The file stays open after
            // this method returns.
            FileLock lock = openFile.getChannel().lock();
            InputStream is = Channels.newInputStream(lock.channel());
            loadSettingsFromStream(curSettings, storedSettings, is, file, argsData.isQuiet);
            // The position is rewound after reading, so the later rewrite through the channel starts
            // at offset 0.
            openFile.seek(0);
            argsData.targetLock = lock;
        } catch (Throwable e) {
            try {
                openFile.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    /**
     * Считывает настройки из файла и сохраняет их в объекте настроек
     * @param curSettings настройки
     * @param storedSettings список ключей для которых были определены настройки в конфиг-файле
     * @param is поток данных для чтения
     * @param file конфиг-файл
     * @param isQuiet если задан, не выводить в stdout сообщение о прочтении настроек из файла
     * @throws IOException
     */
    private void loadSettingsFromStream(AbstractSettings curSettings, Set<String> storedSettings,
                                        InputStream is, File file, boolean isQuiet) throws IOException {
        try {
            curSettings.applyFromStream(is, "file '" + file + "'", storedSettings);
        } catch (UnknownPropertyException e) {
            err.println("Warning: Unknown properties specified in file '" + file + "' will be ignored:");
            for (String key: e.getPropKeySet())
                err.println("  " + key);
        }
        if (!isQuiet) out.println("Loaded '" + file + "'");
    }
}

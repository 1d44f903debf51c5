package ru.lanbetor.svace.log;

import java.io.File;

/**
 * Resolves output file locations from an extension and an optional prefix.
 */
public interface FilesProvider {
    /**
     * Возвращает файл с заданным расширением
     */
    File getOutputFile(String ext);

    /**
     * Возвращает файл по префиксу и расширению
     */
    File getOutputFile(String prefix, String ext);
}

/*
 * Rewrites file paths in warnings so that results made under one source directory point into
 * another. The constructor normalizes both directory paths and strips their longest common
 * character tail. It keeps the differing heads as replaceFrom and replaceTo and picks a mode from
 * how they relate. convert(String) swaps that head in paths that start with it, and the inherited
 * warning conversion applies this to every location.
 */
package ru.lanbetor.svace.result;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.lanbetor.svace.projectdir.util.Platform;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 *
 * Трансплантатор предупреждений - переносит их из одного проекта с путями проекта до файлов в другой.
 *
 */
public class WarningsTransplanter extends WarningsTransformer {
    @SuppressWarnings("java:S1104")
    enum MODE {
        /**
         * The raw paths are equal, so nothing is rewritten.
         */
        IDENTICAL,
        DIFFERENT,
        /**
         * The new head begins with the old one, so paths already under the new head must not be
         * rewritten again.
         */
        OLD_IS_PREFIX_OF_NEW
    }
    private final MODE mode;
    private final String replaceFrom;
    private final String replaceTo;
    /**
     * Memoizes Platform.fixWindowsPath per input string for the life of this object.
     */
    private final Map<String, String> normalizedPathCache = new ConcurrentHashMap<>();

    /**
     * Создаёт конвертер, настроенный на заданные пути
     *
     * @param fullSrcPath начальный путь
     * @param fastPath конечный путь
     */
    public WarningsTransplanter(File fullSrcPath, File fastPath) {
        String fullS = fullSrcPath.getPath();
        String fastS = fastPath.getPath();
        // Raw paths that become equal only after normalization fall through with empty heads; this
        // gives OLD_IS_PREFIX_OF_NEW, which then never rewrites anything.
        if (!fullS.equals(fastS)) {
            fullS = removeTailingSlashes(normalizePath(fullS));
            fastS = removeTailingSlashes(normalizePath(fastS));
            char[] full = fullS.toCharArray();
            char[] fast = fastS.toCharArray();
            int suffixLength = 0;
            int size = Math.min(full.length, fast.length);
            // Compares character by character, not by component: "/home/a/proj/src" and
            // "/tmp/b/proj/src" share "/proj/src", leaving heads "/home/a" and "/tmp/b", but
            // "/x/ab" and "/y/cb" share only "b".
            while (suffixLength < size && fast[fast.length - suffixLength - 1] == full[full.length - suffixLength - 1]) {
                suffixLength++;
            }
            replaceFrom = fullS.substring(0, full.length - suffixLength);
            replaceTo = fastS.substring(0, fast.length - suffixLength);
            // For "/src" to "/src/sub" there is no common tail, so replaceFrom is "/src" and
            // replaceTo is "/src/sub", and this mode is chosen.
            if (replaceTo.startsWith(replaceFrom)) {
                mode = MODE.OLD_IS_PREFIX_OF_NEW;
                return;
            }
            mode = MODE.DIFFERENT;
            return;
        }
        mode = MODE.IDENTICAL;
        replaceFrom = null;
        replaceTo = null;
    }

    private String normalizePath(String path) {
        String cached = normalizedPathCache.get(path);
        if (cached != null) {
            return cached;
        }
        String result = Platform.fixWindowsPath(path);
        normalizedPathCache.put(path, result);
        return result;
    }

    private String removeTailingSlashes(String input) {
        while (input.endsWith("/")) {
            input = input.substring(0, input.length() - 1);
        }
        return input;
    }
    /**
     * {@inheritDoc}
     *
     * Трансплантатор предупреждений конвертирует все пути к файлам,
     * в соответствии с заданным изначально набором путей.
     */
    @Override
    public WarningRecord convert(WarningRecord fromFullAnalysis) {
        // The same warning object is returned, not a converted copy.
        if (mode == MODE.IDENTICAL) {
            return fromFullAnalysis;
        }
        return super.convert(fromFullAnalysis);
    }

    /**
     * {@inheritDoc}
     *
     * Трансплантатор предупреждений конвертирует все пути к файлам,
     * в соответствии с заданным изначально набором путей.
     */
    @Override
    public String convert(String input) {
        // A null path maps to null, which the base class caches like any other result.
        if (input == null) {
            return null;
        }
        String file = normalizePath(input);
        // Every mode returns the normalized path, and a path outside replaceFrom comes back
        // normalized but otherwise unchanged.
        switch (mode) {
            case IDENTICAL:
                return file;
            case DIFFERENT:
                if (file.startsWith(replaceFrom)) {
                    return replaceTo + file.substring(replaceFrom.length());
                }
                break;
            case OLD_IS_PREFIX_OF_NEW:
                // With heads "/src" and "/src/sub", "/src/x.c" becomes "/src/sub/x.c", while
                // "/src/sub/x.c" stays as is instead of growing to "/src/sub/sub/x.c".
                if (file.startsWith(replaceFrom) && !file.startsWith(replaceTo)) {
                    return replaceTo + file.substring(replaceFrom.length());
                }
                break;
            default:
                break;
        }
        return file;
    }

}

/*
 * Maps a result format to a new printer instance; formats other than Text, QuickFix and GNU throw
 * IllegalArgumentException.
 */
package ru.lanbetor.svace.warning.warnprinters;

import ru.lanbetor.svace.result.ResultFormat;

public class WarnPrinterFactory {

    public static WarnPrinter create(ResultFormat format) {
        switch (format) {
            case Text:
                return new DefaultWarnPrinter();
            case QuickFix:
                return new QuickfixWarnPrinter();
            case GNU:
                return new GNUWarnPrinter();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Same as create with Text, without needing a format value.
     */
    public static WarnPrinter createTextPrinter() {
        return new DefaultWarnPrinter();
    }
}

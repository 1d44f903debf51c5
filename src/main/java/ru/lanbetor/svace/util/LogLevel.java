/*
 * Four ordered log levels, parsed from their names without regard to case.
 */
package ru.lanbetor.svace.util;

import java.util.Locale;

public enum LogLevel {
    Quiet,
    Brief,
    Default,
    Verbose;

    /**
     * Upper-casing with Locale.ROOT keeps matching independent of the default locale. Unknown
     * names throw IllegalArgumentException, and a null level throws on toUpperCase.
     */
    public static LogLevel fromString(String level) {
        switch (level.toUpperCase(Locale.ROOT)) {
            case "QUIET":
                return Quiet;
            case "BRIEF":
                return Brief;
            case "DEFAULT":
                return Default;
            case "VERBOSE":
                return Verbose;
            default:
                throw new IllegalArgumentException("Incorrect log level:" + level);
        }
    }
}

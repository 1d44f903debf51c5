/*
 * Maps named console colours to ANSI escape sequences for foreground text, background text and
 * reset, with one static switch that turns every sequence into an empty string. Callers build
 * output as colour code, text, then reset code; with colouring off, the same concatenation yields
 * plain text.
 */
package ru.lanbetor.svace.log;

public enum ConsoleColor {
    BLACK,
    RED,
    GREEN,
    YELLOW,
    BLUE,
    PURPLE,
    CYAN,
    WHITE,
    GRAY,
    BRIGHT_RED,
    BRIGHT_GREEN,
    BRIGHT_YELLOW,
    BRIGHT_BLUE,
    BRIGHT_PURPLE,
    BRIGHT_CYAN,
    BRIGHT_WHITE;

    /**
     * The flag is static, so it applies to every constant at once; codes fetched before the call
     * are not changed.
     */
    public static void enable(boolean val) {
        enabled = val;
    }

    /**
     * Starts true, so colour codes are emitted until enable(false) is called.
     */
    private static boolean enabled = true;
    
    /**
     * Returns the foreground sequence: codes 30–37 for the eight base colours and 90–97 for GRAY
     * and the bright ones, e.g. RED gives ESC[31m.
     */
    public String getTextCode() {
        if (!enabled) {
            return "";
        }
        switch (this) {
        case BLACK:
            return "\u001b[30m";
        case RED:
            return "\u001b[31m";
        case GREEN:
            return "\u001b[32m";
        case YELLOW:
            return "\u001b[33m";
        case BLUE:
            return "\u001b[34m";
        case PURPLE:
            return "\u001b[35m";
        case CYAN:
            return "\u001b[36m";
        case WHITE:
            return "\u001b[37m";
        case GRAY:
            return "\u001b[90m";
        case BRIGHT_RED:
            return "\u001b[91m";
        case BRIGHT_GREEN:
            return "\u001b[92m";
        case BRIGHT_YELLOW:
            return "\u001b[93m";
        case BRIGHT_BLUE:
            return "\u001b[94m";
        case BRIGHT_PURPLE:
            return "\u001b[95m";
        case BRIGHT_CYAN:
            return "\u001b[96m";
        case BRIGHT_WHITE:
            return "\u001b[97m";
        // Reached only by a constant without a case here, so a new constant needs a case in both
        // switches.
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Background codes are the foreground ones plus 10, e.g. RED goes from 31 to 41 and GRAY from
     * 90 to 100.
     */
    public String getBgTextCode() {
        if (!enabled) {
            return "";
        }
        switch (this) {
        case BLACK:
            return "\u001b[40m";
        case RED:
            return "\u001b[41m";
        case GREEN:
            return "\u001b[42m";
        case YELLOW:
            return "\u001b[43m";
        case BLUE:
            return "\u001b[44m";
        case PURPLE:
            return "\u001b[45m";
        case CYAN:
            return "\u001b[46m";
        case WHITE:
            return "\u001b[47m";
        case GRAY:
            return "\u001b[100m";
        case BRIGHT_RED:
            return "\u001b[101m";
        case BRIGHT_GREEN:
            return "\u001b[102m";
        case BRIGHT_YELLOW:
            return "\u001b[103m";
        case BRIGHT_BLUE:
            return "\u001b[104m";
        case BRIGHT_PURPLE:
            return "\u001b[105m";
        case BRIGHT_CYAN:
            return "\u001b[106m";
        case BRIGHT_WHITE:
            return "\u001b[107m";
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Static because the reset sequence clears all attributes, whichever colour was set.
     */
    public static String getResetTextCode() {
        if (!enabled) {
            return "";
        }
        return "\u001b[0m";
    }
}

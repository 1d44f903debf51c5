package ru.lanbetor.svace.util;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Several utils for parsing.
 */
public class StringParseUtils {
    /**
     * This one's responsible for the "[..]" stuff.
     * It tries to ignore brackets in quotes by taking into account backslashes.
     */
    public static boolean mayBeArrayAccess(String text) {
        // Returns true at the first ']' outside quotes that follows a '[' outside quotes with no
        // quote character in between. For example, a[0] gives true, while "[0]" and a["k"] give
        // false.
        boolean wasQuote = false;
        boolean wasEscape = false;
        boolean wasBracket = false; //Whether there's an open bracket we can close.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '[') {
                if (!wasQuote) {
                    wasBracket = true; //We will open another work-bracket.
                }
            } else if (ch == '\\') {
                wasEscape = true;
            } else if (ch == '"') {
                // An escaped quote neither opens nor closes a string, but it still forgets an open
                // bracket below.
                if (wasEscape) {
                    wasEscape = false;
                } else {
                    wasQuote = !wasQuote;
                }
                wasBracket = false; //Previous bracket is inside a string, so it isn't an array-bracket.
            } else if (ch == ']') {
                if (!wasQuote) {
                    if (wasBracket) {
                        return true; //This bracket is a work-bracket, and it has a matching work-bracket. So it's an array-bracket.
                    }
                }
            } else {
                // Only ordinary characters end an escape; '[' and ']' leave it pending.
                wasEscape = false;
            }
        }
        return false;
    }

    public static String escapeChars(String s) {
        // Replace all unicode control characters with a space.
        s = s.replaceAll("\\p{C}", " ");

        StringBuilder sb = new StringBuilder();
        int len = s.length();
        boolean insideSingleQuote = false;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\b':
                    sb.append("\\b");
                    break;

                case '\t':
                    sb.append("\\t");
                    break;

                case '\n':
                    sb.append("\\n");
                    break;

                case '\r':
                    sb.append("\\r");
                    break;
                case '\"':
                    if (insideSingleQuote) {
                        sb.append("\"");
                    } else {
                        sb.append("\\\"");
                    }
                    break;
                case '\\':
                    // A lone backslash is doubled, so a\x becomes a\\x. A backslash next to
                    // another one is copied as is, so an existing \\ pair stays two characters.
                    char prev = i > 0 ? s.charAt(i - 1) : '\0';
                    char next = i < len - 1 ? s.charAt(i + 1) : '\0';
                    if (prev != '\\' && next != '\\') {
                        sb.append("\\");
                    }
                    sb.append(c);
                    break;
                case '\'':
                    // Every single quote toggles the state, so after an odd count double quotes
                    // are copied unescaped for the rest of the string.
                    if (!insideSingleQuote) {
                        insideSingleQuote = true;
                    } else {
                        insideSingleQuote = false;
                    }
                    sb.append('\'');
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default: {
                    if (c < 32 || c > 126) {
                        sb.append(toUnicode(c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }

    private static String toUnicode(char ch) {
        // Lowercase hex, zero-padded; a char is at most 0xFFFF, so there are always exactly four
        // digits.
        return String.format("\\u%04x", (int) ch);
    }

    /**
     * Yields empty when the wildcard holds anything but letters, digits, '.', '_' or '*'. After
     * that check the regex holds only literals, escaped dots and .*, so compiling cannot fail.
     * Matching ignores case.
     */
    public static Optional<Pattern> convertWildcardToRegexp(String wildcard) {
        if (!isCorrectWildcard(wildcard)) {
            return Optional.empty();
        }

        // Convert wildcard to regexp, then compile the regexp
        String regexp = convertWildcardToRegexpString(wildcard);
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        return Optional.of(pattern);
    }

    /**
     * Dots must be escaped before '*' is replaced; the other order would turn the inserted ".*"
     * into "\.*". For example, *.java gives .*\.java. No anchors are added, and the input is not
     * checked here.
     */
    public static String convertWildcardToRegexpString(String wildcard) {
        // Escape each dot in the input string (since dot is an "any character" symbol in regexps),
        // then replace each "*" with ".*".
        return wildcard.replace(".", "\\.").replace("*", ".*");
    }

    /**
     * An empty wildcard passes and yields an empty regex. isAlphabetic also admits non-ASCII
     * letters.
     */
    public static boolean isCorrectWildcard(String wildcard) {
        for (int i = 0; i < wildcard.length(); i++) {
            char ch = wildcard.charAt(i);
            if (!Character.isDigit(ch) &&
                    !Character.isAlphabetic(ch) &&
                    !isAllowedChar(ch)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isAllowedChar(char ch) {
        return ALLOWED_CHARS.contains(ch);
    }

    private static Set<Character> ALLOWED_CHARS = CollectionUtils.createHashSet('.', '_', '*');

    /**
     * Replaces slashes in the path to create a system-specific one
     */
    public static String normalizeSlashes(RunEnvironment runEnv, String path) {
        if (runEnv.isWindowsDistro()) {
            return path.replace("/", "\\");
        } else {
            return path.replace("\\", "/");
        }
    }
}

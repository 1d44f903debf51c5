/*
 * Holds a fixed "\n" line separator, used regardless of platform.
 */
package ru.lanbetor.svace.util;

public class SystemProps {
    public static final String NEW_LINE = "\n";

}

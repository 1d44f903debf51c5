package ru.lanbetor.svace.util;

import org.apache.commons.io.output.NullPrintStream;

/**
 * Print stream that discards everything printed to it; closing it does nothing.
 */
public class DevNullPrintStream extends NullPrintStream {
}

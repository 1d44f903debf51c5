package ru.lanbetor.svace.util;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Output stream that discards everything written to it.
 */
public class DevNull extends NullOutputStream {
}

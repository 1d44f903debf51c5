/*
 * Checked exception carrying the message of a failed command-line parse or option lookup.
 */
package ru.lanbetor.svace.projectdir.util.cli;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}

/*
 * Checked exception, carrying a message, for a malformed CSV line.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

class CSVException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSVException(String message) {
        super(message);
    }
}

/*
 * Splits one CSV record from a reader into field strings, following quoted fields across line
 * breaks. Commas separate fields, double quotes enclose a field, and a doubled quote inside quotes
 * gives one quote. A malformed line is logged and yields an empty list instead of an exception.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;

import ru.lanbetor.svace.projectdir.api.ILogger;

public class CSVParser {

    /**
     *        Create token strings from CSV-string
     *        
     * @param rdr reader of strings 
     */
    public static LinkedList<String> tokenizeLine(BufferedReader rdr, ILogger errLogger)
            throws IOException
    {
        // Null at end of input tells the caller there are no more records.
        String s = rdr.readLine();
        if (s == null) {
            return null;
        }
        char[] data = s.toCharArray();
        int nextCharPointer = 0;

        LinkedList<String> result = new LinkedList<String>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        // closing quote was met and only whitespaces may follow until a separator or
        // the end of line
        boolean tokenEnded = false;
        try {
            while (true) {
                // At the end of a physical line inside quotes, the record continues on the next
                // line, and the line break itself is not added to the token. If input ends
                // mid-quote, an IOException is thrown.
                if (nextCharPointer == data.length) {
                    if (inQuotes) {
                        s = rdr.readLine();
                        if (s == null) {
                            throw new IOException();
                        }
                        data = s.toCharArray();
                        nextCharPointer = 0;
                        continue;
                    } else {
                        // The last field is added here, so an empty line gives one empty field and
                        // a trailing comma gives a final empty field.
                        result.add(token.toString());
                        break;
                    }
                }
                char next = data[nextCharPointer++];
                switch (next) {
                case ',':
                    if (inQuotes) {
                        token.append(next);
                    } else {
                        result.add(token.toString());
                        token.setLength(0);
                        tokenEnded = false;
                    }
                    break;
                case '"':
                    if (tokenEnded) {
                        throw new CSVException("CSV parsing error: data between token and separator on line <"
                                + s + ">");
                    } else if (inQuotes) {
                        // A quote followed by another quote inside a quoted field is an escaped
                        // quote: for the input "a""b", the token becomes a"b.
                        if (nextCharPointer != data.length && data[nextCharPointer] == '"') {
                            token.append('"');
                            nextCharPointer++;
                        } else {
                            inQuotes = false;
                            tokenEnded = true;
                        }
                    // we are waiting for escaped  token so  a quote must be the first symbol or
                    // preceded by only whitespaces
                    } else if (token.length() != 0 && !token.toString().trim().isEmpty()) {
                        // quotes on bad position
                        throw new CSVException("CSV parsing error: quotes on bad position on line <"
                                + s + ">");
                    } else {
                        // Whitespace before the opening quote stays in the token, and spaces after
                        // the closing quote are appended too. So a quoted x with one space on each
                        // side gives a field of space, x, space.
                        inQuotes = true;
                    }
                    break;
                default:
                    // After a closing quote only plain spaces may come before the separator; tabs
                    // and any other characters are rejected.
                    if (tokenEnded && next != ' ') {
                        throw new CSVException("CSV parsing error: data between token and separator on line <"
                                + s + ">");
                    }
                    token.append(next);
                    break;
                }
            }
        } catch (CSVException e) {
            errLogger.logInfo("Failed to process markup data: somehow I don't like line <" + s
                    + ">. Some markup data may be not available.");
            // An empty list, unlike null, means the record was consumed but unusable; any extra
            // lines already read for it are not read again.
            return new LinkedList<String>();
        }
        return result;
    }
}

/*
 * Feeds each line of a reader to the subclass's readLine hook until end of stream, then closes the
 * reader. IOExceptions from reading or closing are swallowed. Any other exception, such as a
 * runtime one thrown from readLine, still closes the reader, then clears goodOutput and is
 * printed.
 */
package ru.lanbetor.svace.projectdir.util.readers;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class LineOutputReader extends OutputReader {
    public abstract void readLine(String line);
    
    @Override
    public String getData() {
        return "";
    }

    @Override
    public final void readLines(BufferedReader source) {
        try {
            try {
                String line;
                while ((line = source.readLine()) != null) {
                    readLine(line);
                }
            } catch (IOException e) {
            } finally {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            goodOutput = false;
            e.printStackTrace();
        }
    }
    
}

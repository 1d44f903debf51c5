/*
 * Base for consumers of a process's output stream; goodOutput starts true until a subclass clears
 * it.
 */
package ru.lanbetor.svace.projectdir.util.readers;

import java.io.BufferedReader;

public abstract class OutputReader {
    protected boolean goodOutput = true;
    
    public abstract void readLines(BufferedReader db);

    public boolean isGoodOutput() {
        return goodOutput;
    }
    
    public abstract String getData();
    
    public boolean checksOutput() {
        return true;
    }
}

/*
 * Sorts lines from the analyzer's error stream. Ordinary lines, other than those starting with
 * "[module ", are appended to the caller's error collector. Lines after a "Log file: " marker go
 * to the caller's report-file list instead. Three flags form a small state machine advanced once
 * per line. Every line is also forwarded to the output reader, so progress and result parsing sees
 * this stream too.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.util.LinkedList;

import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;

public class SvaceErrorReader extends LineOutputReader {
    boolean nextIsLog = false;
    boolean nextIsPreBC = false;
    boolean nextIsBC = false;

    private final StringBuilder errorCollector;
    private final LinkedList<String> reportFiles;
    private final LineOutputReader outRdr;
    
    public SvaceErrorReader(StringBuilder errorCollector, LinkedList<String> reportFiles, LineOutputReader outRdr) {
        this.errorCollector = errorCollector;
        this.reportFiles = reportFiles;
        this.outRdr = outRdr;
    }
    
    @Override
    public void readLine(String line) {
        // After "Log file: ", the next line is the log file and the lines after the one that
        // follows it, up to an empty line, are report files; collection then goes on.
        if (!nextIsBC && !nextIsPreBC && !nextIsLog) {
            if (!line.startsWith("[module ")) {
                errorCollector.append(line).append('\n');
            }
        } else {
            // The checks run in the reverse of the order in which the flags are set, so a flag set
            // here takes effect only on the next line; checking nextIsLog first would let the log
            // line also consume the skipped line.
            if (nextIsBC) {
                if (line.trim().isEmpty()) {
                    nextIsBC = false;
                } else {
                    reportFiles.add(line);
                }
            }
            if (nextIsPreBC) {
                nextIsPreBC = false;
                nextIsBC = true;
            }
            if (nextIsLog) {
                nextIsLog = false;
                reportFiles.add(line);
                nextIsPreBC = true;
            }
        }
        
        // Checked after the branch, so the marker line itself is still collected as an error line.
        if (line.equals("Log file: ")) {
            nextIsLog = true;
        }
        
        outRdr.readLine(line);
    }
}

package ru.lanbetor.svace.projectdir.util;

import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;

/**
 * Line output reader which collects non-empty error output lines,
 * skipping well-known good output.
 * This good output can be implemented in "isKnownGoodErrOutput" method.
 */
public class BreakOnErrorReader extends LineOutputReader {

    String reason;

    public String fixLine(String line) {
        return line.trim();
    }

    public boolean isKnownGoodErrOutput(String line) {
        return false;
    }

    @Override
    public void readLine(String line) {
        // The trimmed line decides whether to skip, but the untrimmed line is what gets stored.
        String trimmedLine = fixLine(line);

        if (isKnownGoodErrOutput(trimmedLine))
            return;

        if (!trimmedLine.isEmpty()) {
            // The first reported line starts reason, and later lines are appended after a newline.
            // reason stays null if nothing is reported.
            if (goodOutput)
                reason = line;
            else
                reason = reason + "\n" + line;
            goodOutput = false;
        }
    }

    @Override
    public String getData() {
        return reason;
    }
}

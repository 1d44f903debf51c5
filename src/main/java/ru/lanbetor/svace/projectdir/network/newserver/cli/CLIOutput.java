/*
 * Text sink for CLI output: subclasses implement print, println adds a newline, and from adapts a
 * PrintStream, whose print throws no IOException.
 */
package ru.lanbetor.svace.projectdir.network.newserver.cli;

import java.io.IOException;
import java.io.PrintStream;

public abstract class CLIOutput {
    public abstract void print(String line) throws IOException;
	public void println(String line) throws IOException {
        print(line + "\n");
    }
    public static CLIOutput from(final PrintStream target) {
        return new CLIOutput() {
            @Override
            public void print(String line) {
                target.print(line);
            }
        };
    }
}

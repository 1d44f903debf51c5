/*
 * Runs the analyzer's command-line program through the inherited execute, prefixing the given
 * arguments with the executable path built from the distribution directory. svaceExecute maps the
 * execution result onto a return value or an exception. Success gives 0. Interruption throws an
 * IOException, and any other status throws one whose message is the result's data. cleanup runs
 * the admin cleanup command in the given directory, sending output lines to the logger as info and
 * error-stream lines as errors.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.util.ExecutionResult;
import ru.lanbetor.svace.projectdir.util.Executor;
import ru.lanbetor.svace.projectdir.util.Platform;
import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;
import ru.lanbetor.svace.projectdir.util.readers.OutputReader;

public class SvaceExecutor extends Executor {
    
    public static void cleanup(File location, File svaceDist, ILogger logger) throws IOException {
        String[] cleanupCommand = {"admin", "--svace-dir", location.getAbsolutePath(), "--cleanup"};
        svaceExecute(cleanupCommand, svaceDist, location, new LineOutputReader() {
            @Override
            public void readLine(String line) {
                logger.logInfo(line);
            }
        }, new LineOutputReader() {
            @Override
            public void readLine(String line) {
                logger.logError(line);
            }
        });
    }
    
    public static int svaceExecute(String[] commands, File svaceDist, File wDir,
            OutputReader outRd, OutputReader errRd) throws IOException{
        // Delegates with an empty environment map.
        return svaceExecute(commands, svaceDist, wDir, outRd, errRd, Collections.emptyMap());
    }
    
    public static int svaceExecute(String[] commands, File svaceDist, File wDir,
            OutputReader outRd, OutputReader errRd, Map<String, String> envVars) throws IOException {
        // For {"analyze", "--svace-dir", "/p"} the array becomes {executable path, "analyze",
        // "--svace-dir", "/p"}.
        String[] actualCommands = new String[commands.length + 1];
        System.arraycopy(commands, 0, actualCommands, 1, commands.length);
        actualCommands[0] = getSvaceExecutable(svaceDist.getAbsolutePath());
        ExecutionResult res = execute(actualCommands, wDir, outRd, errRd, envVars);
        // Callers therefore see either 0 or an IOException, never another number.
        if (res.status() == ExecutionResult.Status.SUCCESS) {
            return 0;
        } else if (res.status() == ExecutionResult.Status.INTERRUPTED) {
            throw new IOException("Svace process interrupted");
        } else {
            throw new IOException(res.getData());
        }
        
    }

    public static String getSvaceExecutable(String svaceDist) {
        // With "/opt/svace" and '/' as separator this gives "/opt/svace/bin/svace" followed by
        // Platform.svaceExtension.
        return svaceDist + File.separator + "bin" + File.separator + "svace" + Platform.svaceExtension;
    }
}

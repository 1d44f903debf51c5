/*
 * Runs one analysis of a task or build hash in a project directory and reports the outcome through
 * callbacks. analyze replaces the report list and error text, switches to PREPROCESSING and runs
 * the analyzer. SvaceOutputReader parses its output, and SvaceErrorReader parses its error stream
 * and forwards each line to the output reader. An IOException from the run ends it with its
 * message. Otherwise completion or failure is reported depending on whether a results hash was
 * seen.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.CollectionUtils;

public class SvaceRunner {
    private LinkedList<String> reportFiles;
    private StringBuilder errorCollector;

    public boolean analyze(File projectDirectoryLocation, SvaceHash task, boolean rejectConfigMode,
            File svaceDist, SvaceRunStatusCallbacks _callbacks) {
        // A null argument is replaced by the no-op instance, so the later calls need no null
        // checks.
        SvaceRunStatusCallbacks callbacks = _callbacks == null 
                ? SvaceRunStatusCallbacks.getNoCallbacksInstance() : _callbacks;
        resetState();
        String[] commands = createAnalyzeCommand(task, projectDirectoryLocation);
        SvaceOutputReader outRdr = new SvaceOutputReader(callbacks);
        // Set before the process starts, so the output reader skips progress parsing until the
        // first phase header changes the state.
        callbacks.statusChanged(SvaceRunStatusCallbacks.AnalyzerState.PREPROCESSING);
        Map<String, String> envVars = createEnvVars(task, rejectConfigMode);
        try {
            SvaceErrorReader errReader = new SvaceErrorReader(errorCollector, reportFiles, outRdr);
            SvaceExecutor.svaceExecute(commands, svaceDist, null, outRdr, errReader, envVars);
        } catch (IOException e) {
            // Returns without analysisComplete, so report files gathered so far are not passed on.
            callbacks.analysisFailed(e.getMessage());
            return false;
        }
        SvaceHash resultHash = outRdr.getResult();
        SvaceHash zipFileHash = outRdr.getZippedResultFolder();
        updateCallbacks(resultHash, zipFileHash, callbacks);
        // Success depends only on the results hash; the zipped-folder hash may still be null when
        // true is returned.
        if (resultHash != null) {
            return true;
        }

        return false;
    }

    /**
     * For ASCII hash "abc" this sets SVACE_ANALYZE_SUBDIR_NAME to "remote-abc"; the config-mode
     * variable is added only in reject mode.
     */
    private static Map<String, String> createEnvVars(SvaceHash task, boolean rejectConfigMode) {
        Map<String, String> envVars = CollectionUtils.createHashMap();
        String dirName = createRemoteAnalysisDirName(task);
        envVars.put("SVACE_ANALYZE_SUBDIR_NAME", dirName);
        if (rejectConfigMode) {
            envVars.put("SVACE_REMOTE_ANALYSIS_CONFIG_MODE", "reject");
        }
        return envVars;
    }

    private static String createRemoteAnalysisDirName(SvaceHash task) {
        return "remote-" + task.getAsciiHash();
    }

    private void resetState() {
        reportFiles = new LinkedList<>();
        errorCollector = new StringBuilder();
    }

    private static String[] createAnalyzeCommand(SvaceHash task, File projectDirectoryLocation) {
        // Any type other than TASK is passed as --build; for a task "abc" the command is analyze
        // --svace-dir <absolute project path> --task abc.
        String inputType = task.getType() == SvaceObjectsType.TASK ? "--task" : "--build";
        return new String[]{"analyze", "--svace-dir",
                    projectDirectoryLocation.getAbsolutePath(), inputType, task.getAsciiHash()};
    }

    private void updateCallbacks(SvaceHash resultHash, SvaceHash zipFileHash, SvaceRunStatusCallbacks callbacks) {
        if (resultHash != null) {
            callbacks.analysisComplete(resultHash, zipFileHash, reportFiles);
        } else {
            String message = getErrorMessage();
            callbacks.analysisFailed(message);
            
        }
    }

    /**
     * Falls back to a fixed message when the error stream produced no collected lines.
     */
    private String getErrorMessage() {
        String message = errorCollector.toString();
        if (!message.isEmpty()) {
            return message;
        }
        return "No errors found in svace error log, but analysis didn't produce any results.";
    }
}

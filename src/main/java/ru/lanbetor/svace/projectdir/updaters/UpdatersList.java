/*
 * Brings a project directory up to format "2" by chaining registered updaters, starting from the
 * given format. The registry is filled with Updater1to2 on first use. Each applied step also
 * rewrites the first line of svace-dir.version. A format that no updater accepts raises an error
 * that tells the user to upgrade or recreate the directory.
 */
package ru.lanbetor.svace.projectdir.updaters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public class UpdatersList {

    /**
     * Shared by all callers; only the first-use fill is done under its lock.
     */
    static final Collection<ISvaceDirUpdater> registeredUpdaters = new LinkedList<>();

    public static void tryUpdate(File path, String formatLine) throws SvaceProjectException {
        synchronized (registeredUpdaters) {
            if (registeredUpdaters.isEmpty()) {
                registeredUpdaters.add(new Updater1to2());
            }
        }
        // formatLine moves forward through each toFormat. A pass with no matching updater throws,
        // so the loop cannot spin forever on an unknown format. The inner loop keeps going after a
        // match, so several steps may run in one pass.
        while (!"2".equals(formatLine)) {
            boolean goodIteration = false;
            for (ISvaceDirUpdater updater : registeredUpdaters) {
                if (updater.fromFormat().equals(formatLine)) {
                    updater.update(path);
                    formatLine = updater.toFormat();
                    goodIteration = true;

                    File versionFile = new File(path, "svace-dir.version");
                    try {
                        StringBuilder versionData = new StringBuilder();
                        try (BufferedReader versionReader = new BufferedReader(new FileReader(versionFile, StandardCharsets.UTF_8))) {
                            int lineNum = 0;
                            String line;
                            while ((line = versionReader.readLine()) != null) {
                                if (lineNum == 0) {
                                    // Refuses to stamp the new version over a file whose recorded
                                    // version differs from the one the updater just converted
                                    // from.
                                    if (!updater.fromFormat().equals(line)) {
                                        throw new InternalSvaceProjectException("Trying to update Svace project directory of version " +
                                                line + " with unsupported upgrader from version " +
                                                updater.fromFormat() + " to version " +
                                                updater.toFormat());
                                    }
                                    line = updater.toFormat();
                                }
                                versionData.append(line);
                                versionData.append("\n");
                                lineNum++;
                            }
                        }

                        try (FileWriter wrtr = new FileWriter(versionFile, StandardCharsets.UTF_8)) {
                            wrtr.write(versionData.toString());
                        }
                    } catch (IOException e) {
                        // Read and write failures are wrapped with the file path and target
                        // version, keeping the cause's text.
                        throw new InternalSvaceProjectException("Failed to update version file '" + versionFile + "' to version " +
                                updater.toFormat() + ": " + e);
                    }
                }
            }
            if (!goodIteration)
                throw new SvaceProjectException("Unsupported project directory format: " + formatLine + " in '" + path + "'",
                        "Update your svace distributive or delete and recreate this project directory (all data will be lost)");
        }
    }
}

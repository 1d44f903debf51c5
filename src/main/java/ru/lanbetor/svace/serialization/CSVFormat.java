/*
 * Turns semicolon-separated text lines into warning records. The column positions of file, line,
 * warning class and message are fixed at construction, and a caller-supplied check picks which
 * lines count. readWarnings builds one record per accepted line, placed at that file and line
 * under the role "detected", and keeps the records in insertion order. getProjectName strips a
 * known extension from a file name.
 */
package ru.lanbetor.svace.serialization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.GenericWarningClass;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningClass;
import ru.lanbetor.svace.warning.WarningRecord;
import ru.lanbetor.svace.warning.WarningTags;

public class CSVFormat {
    /**
     * Receives the raw split fields before any index is read, so it must reject lines too short
     * for the configured indices; an IOException it throws ends reading.
     */
    public interface LineChecker {
        boolean check(String[] fields) throws IOException;
    }

    public CSVFormat(int fileIndex,
                     int lineIndex,
                     int warnClassIndex,
                     int messageIndex,
                     LineChecker checker) {
        this.fileIndex = fileIndex;
        this.lineIndex = lineIndex;
        this.warnClassIndex = warnClassIndex;
        this.messageIndex = messageIndex;
        this.checker = checker;
    }

    public Set<WarningRecord> readWarnings(File file) throws IOException {
        Set<WarningRecord> warnSet = CollectionUtils.createLinkedHashSet();
        try (BufferedReader input = new BufferedReader(new FileReader(file))) {
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                // Plain split with no quoting, so a semicolon inside a message shifts later
                // columns; trailing empty fields are dropped, which shortens the array.
                String[] elems = line.split(";");
                if (checker.check(elems)) {
                    String srcFile = elems[fileIndex].trim();
                    // Integer.decode also reads hex and octal, so "0x1F" gives 31 and "010" gives
                    // 8; non-numeric text throws NumberFormatException.
                    int srcLine = Integer.decode(elems[lineIndex].trim());
                    String warnClassName = elems[warnClassIndex].trim();
                    String warnMessage = elems[messageIndex].trim();

                    WarningClass warnClass = GenericWarningClass.fromString(warnClassName);
                    SourceLocation srcLoc = AbstractSourceLocation.createFor(srcFile, srcLine, false);
                    RoleLocationPair primPair = RoleLocationPair.create("detected", srcLoc);
                    EvalWarningStatus warnUserType = EvalWarningStatus.Default;
                    // Only rows with exactly 18 fields carry an evaluation status, read untrimmed
                    // from the last column; all others keep Default.
                    if (elems.length == 18) {
                        warnUserType = EvalWarningStatus.fromString(elems[17]);
                    }
                    List<RoleLocationPair> locs = CollectionUtils.createArrayList();
                    locs.add(primPair);
                    String funcName = "--";
                    String moduleName = "-";
                    WarningRecord warn = WarningRecord.create(warnClass, WarningTags.EMPTY, warnMessage,
                                                              "", "", "", warnUserType,
                                                              locs, funcName, moduleName );
                    warnSet.add(warn);
                }
            }
        }
        return warnSet;
    }

    public static String getProjectName(File csvFile) {
        String csvName = csvFile.getName();
        // "app.csv" and "app.csv2" both yield "app", since a name ending in ".csv2" does not end
        // in ".csv"; any other extension is rejected.
        if (csvName.endsWith(".rc")) {
            return csvName.substring(0, csvName.length() - 3);
        } else if (csvName.endsWith(".csv")) {
            return csvName.substring(0, csvName.length() - 4);
        } else if (csvName.endsWith(".csv2")) {
            return csvName.substring(0, csvName.length() - 5);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private final int fileIndex;
    private final int lineIndex;
    private final int warnClassIndex;
    private final int messageIndex;
    private final LineChecker checker;
}

/*
 * Writes analysis results to the file given at construction. save first calls convert, which
 * gathers each project's results from an AnalysisResultsData into one MultiProjectsAnalysisResults
 * tagged with the requested format version. It then passes that object to SvResFormatHelper for
 * writing. convert is static and needs no file, so it can be called on its own.
 */
package ru.lanbetor.svace.projectdir;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.util.CollectionUtils;

public class SVResUSaver {
    /**
     * This is the target of every save call on this instance and is fixed at construction.
     */
    private final File file;

    public SVResUSaver(File file) {
        this.file = file;
    }

    /**
     * An IOException is rethrown as SvaceProjectException, so the caller knows the file was not
     * written.
     */
    public void save(AnalysisResultsData analysisResults, SvResVersion version) {
        try {
            SvResFormatHelper.save(file, convert(analysisResults, version));
        } catch (IOException e) {
            // The IOException stays attached as the cause, and its message is appended after the
            // file path.
            throw new SvaceProjectException("Cannot save results to " + file + ": " + e.getMessage(), "", e);
        }
    }

    /**
     * Adds each project's results, in their original order, to a list from
     * CollectionUtils.createArrayList. An empty input gives an empty list, tagged with the given
     * version.
     */
    public static MultiProjectsAnalysisResults convert(AnalysisResultsData analysisResults, SvResVersion version) {
        List<ProjectAnalysisResults> results = analysisResults.getAnalysisResults();
        List<ProjectAnalysisResults> convertedList = CollectionUtils.createArrayList();
        for (ProjectAnalysisResults res : results) {
            convertedList.add(res);
        }
        return new MultiProjectsAnalysisResults(convertedList, version);
    }
}

/*
 * Connects MultiProjectsAnalysisResults to svres files. save checks the version, assigns ids,
 * converts the results and passes them to SvResFormat.save. load reads the file through
 * SvResReaderImpl and wraps the loaded reader, and load1 and loadAsync build on it.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.impl.SvResReaderImpl;

public class SvResFormatHelper {

    public static class SvResFormatErrorException extends IOException {
        private static final long serialVersionUID = -4117562544378045844L;

        public SvResFormatErrorException(String message) {
            super(message);
        }
    }

    public static void checkVersionSupported(SvResVersion version) throws IOException {
        if (version.majorVersion() > 3 ||
                (version.majorVersion() == 3 && version.minorVersion() > 0)) {
            throw new IOException("Unsupported svres version [" + version + "]");
        }
    }

    public static void save(File file, MultiProjectsAnalysisResults results) throws IOException {
        SvResFormatHelper.checkVersionSupported(results.version());
        // setIds runs before convertToSvResResults, so the conversion sees the assigned ids.
        results.setIds();
        SvResResults res = results.convertToSvResResults();
        SvResFormat.save(file, res);
    }

    public static MultiProjectsAnalysisResults load(File file) throws IOException, ClassNotFoundException {
        SvResReaderImpl reader = new SvResReaderImpl(file);
        reader.load();
        return new MultiProjectsAnalysisResults(reader);
    }

    public static ProjectAnalysisResults load1(File file) throws IOException, ClassNotFoundException {
        final MultiProjectsAnalysisResults res = load(file);
        // Returns only the first project, so the file must hold at least one.
        return res.resultList().get(0);
    }

    public static AsyncSvresLoader loadAsync(File file) {
        // Only creates the loader and reads nothing from the file here.
        return new AsyncSvresLoader(file);
    }

}

/*
 * Loads the analysis results of the project folder given as the first argument and saves them, in
 * the current SvRes version, to the path given as the second. Only SvaceProjectException sets exit
 * status 1; the sessions are closed in finally either way.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.util.Hashtable;

import ru.lanbetor.svace.projectdir.AnalysisResultsData;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SVResUSaver;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.svresapi.SvResVersion;

public class HistoryExportToSvres {

	public static void main(String[] args) {
		File savePath = new File(args[1]);
		SVResUSaver saver = new SVResUSaver(savePath);
		Hashtable<File, ProjectDirectorySession> projes = new Hashtable<File, ProjectDirectorySession>();
		boolean failed = false;

		try {
			// loadAnalysisResultsDB takes a map of folders to sessions, so the single project is
			// entered under '.'.
			projes.put(new File("."), ProjectDirectorySession.createShared(args[0], null));

			AnalysisResultsData data = AnalysisResultsData.loadAnalysisResultsDB(projes);
			saver.save(data, SvResVersion.curVersion());
		} catch (SvaceProjectException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			for (ProjectDirectorySession s : projes.values())
			    try {
				    s.close(null);
			    } catch (SvaceProjectException e) {
				    e.printStackTrace();
			    }
		}
		if (failed)
			System.exit(1);
	}
}

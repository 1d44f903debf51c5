/*
 * Gathers project analysis results into one list, either from result files or from open project
 * sessions. Files are dispatched by extension: .svres goes to SvResFormatHelper and .rc goes to
 * RuleCheckerFormat. Sessions are read through their pool's history container. A failure on one
 * input is recorded against its file or project location and loading continues with the rest.
 * Instances come only from the static loaders.
 */
package ru.lanbetor.svace.projectdir;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.projectdir.poolkernel.HistoryContainer;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.RuleCheckerFormat;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

public class AnalysisResultsData {

	private final List<ProjectAnalysisResults> analysisResults;
	private final Map<File, Throwable> failedLoads = CollectionUtils.createLinkedHashMap();
	/**
	 * Starts as the current version. Each loaded .svres file overwrites it, so when there are
	 * several files the last one wins.
	 */
	private SvResVersion version = SvResVersion.curVersion();
	
	private AnalysisResultsData(List<ProjectAnalysisResults> analysisResults) {
		this.analysisResults = analysisResults;
	}

	public List<ProjectAnalysisResults> getAnalysisResults() {
		ShorthandUtils.check(analysisResults != null);
		return analysisResults;
	}

	public SvResVersion version() {
		return version;
	}

	public Map<File, Throwable> getFailedLoads() {
		return failedLoads;
	}
	
	public static AnalysisResultsData loadAnalysisResults(File[] files) {
		return loadAnalysisResults(files, null);
	}

	public static AnalysisResultsData loadAnalysisResults(File[] files, File srcDir) {
		AnalysisResultsData res = new AnalysisResultsData(new ArrayList<ProjectAnalysisResults>(files.length));
		for (File file : files) {
			try {
				if (file.getName().endsWith(".svres")) {
					MultiProjectsAnalysisResults results = SvResFormatHelper.load(file);
					res.analysisResults.addAll(results.resultList());
					res.version = results.version();
				} else if (file.getName().endsWith(".rc")) {
					ProjectAnalysisResults result = RuleCheckerFormat.load(file);
					// srcDir is applied only to .rc results, never to .svres ones.
					if (srcDir != null)
						result.setProjectSrcDir(srcDir);
					res.analysisResults.add(result);
				} else{
					// This is caught below, so a file with an unknown extension ends up in
					// failedLoads.
					throw new RuntimeException("Unknown file type: \"" + file.getName() + "\"");
				}
			} catch (Throwable e) {
				res.failedLoads.put(file, e);
			}
		}
		return res;
	}

	public static AnalysisResultsData loadAnalysisResultsDB(Hashtable<File, ProjectDirectorySession> projects) {
		AnalysisResultsData res = new AnalysisResultsData(new ArrayList<ProjectAnalysisResults>(projects.size()));
		// Hashtable iteration order is unspecified, so the order of the results is too.
		for (File projectloc : projects.keySet()){
			try {
				ProjectDirectorySession session = projects.get(projectloc);
				HistoryContainer historyContainer = session.getPool().getHistoryContainer();
				ProjectAnalysisResults innerres = historyContainer.getAnalisysResults(session.getProjectName(), "master", null, true);
				res.analysisResults.add(innerres);
			}catch (Exception he){
				res.failedLoads.put(projectloc, he);
			}
		}
		return res;
	}
}

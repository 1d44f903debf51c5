/*
 * Holds names for analysis subdirectories and builds their paths under a project root. The results
 * and data directories go under the root, or under root/analyzeSubdirName when that name is
 * non-empty. Example: subdir "x" gives root/x/analyze-res. The storage directory is
 * root/analyze-storage unless an explicit directory was set. It only computes File paths and
 * creates nothing on disk.
 */
package ru.lanbetor.svace.projectdir;

import java.io.File;

public class ProjectSubDirBuilder {
	private String analyzeSubdirName = "";
	private String resultDirName = "analyze-res";
	private File analyzeStorage = null;

	public void setAnalyzeSubdirName(String resultDirName) {
		this.analyzeSubdirName = resultDirName;
	}

	public void setAnalyzeResDirName(String resultDirName) {
		this.resultDirName = resultDirName;
	}

	public void setAnalyzeStoregaDir(File analyzeStorage) {
		this.analyzeStorage = analyzeStorage;
	}

	public File createAnalyzeResDir(File rootDirectory) {
		File analyzeDir = createAnalyzeDir(rootDirectory);
		return new File(analyzeDir, resultDirName);
	}

	public File createAnalyzeDataDir(File rootDirectory) {
		File analyzeDir = createAnalyzeDir(rootDirectory);
		return new File(analyzeDir, "analyze-data");
	}
	
	public File createAnalyzeStorageDir(File rootDirectory) {
		if (analyzeStorage != null)
			return analyzeStorage;

		return new File(rootDirectory, "analyze-storage");
	}
	
	/**
	 * True only when the storage setter received a non-null directory.
	 */
	public boolean isAnalyzeStorageChanged() {
		if (analyzeStorage != null)
			return true;
		return false;
	}

	private File createAnalyzeDir(File rootDirectory) {
		// The default empty subdirectory name places the results and data directories directly
		// under the root.
		if (analyzeSubdirName.isEmpty())
			return rootDirectory;
		return new File(rootDirectory, analyzeSubdirName);
	}
}

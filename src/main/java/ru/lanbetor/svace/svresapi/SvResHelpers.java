/*
 * Reads, writes and merges results files through SvResAPI and SvResFormat. Readers fail with
 * IOException when a file holds no project, or several for the single read. Writers stamp
 * SvResResultsImpl with the current version. Merging joins two single-project files into a
 * renumbered temporary file.
 */
package ru.lanbetor.svace.svresapi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.serialization.SvResFormat;
import ru.lanbetor.svace.serialization.SvResResultsImpl;

public class SvResHelpers {
	public static ProjectResult readSingleSvRes(File svresFile) throws ClassNotFoundException, IOException {
		SvResResults res = new SvResAPI().readFile(svresFile);
		Iterator<ProjectResult> it = res.projectIterator();
		if (!it.hasNext()) {
			throw new IOException("File '" + svresFile.getPath() + "' doesn't contains results for any project.");
		}
		ProjectResult projectResult = it.next();
		if (it.hasNext()) {
			throw new IOException("File '" + svresFile.getPath() + "' contains results for several projects.");
		}
		return projectResult;
	}

	/**
	 * Projects keep the iterator's order, and any count above zero is accepted.
	 */
	public static List<ProjectResult> readMultiProjSvres(File svresFile) throws ClassNotFoundException, IOException {
		SvResResults res = new SvResAPI().readFile(svresFile);
		ArrayList<ProjectResult> list = new ArrayList<ProjectResult>();
		Iterator<ProjectResult> it = res.projectIterator();
		while(it.hasNext()) {
			list.add(it.next());
		}
		if (list.isEmpty()) {
			throw new IOException("File '" + svresFile.getPath() + "' doesn't contains results for any project.");
		}
		return list;
	}

	public static void writeSingleSvres(File svresFile, ProjectResult result) throws IOException {
		// The file gets the current format version, not one taken from the project.
		SvResResults results = new SvResResultsImpl(SvResVersion.curVersion(), Collections.singletonList(result));
		SvResFormat.save(svresFile, results);
	}

	public static void writeMultiProjSvres(File svresFile, List<ProjectResult> results) throws IOException {
		SvResResults res = new SvResResultsImpl(SvResVersion.curVersion(), results);
		SvResFormat.save(svresFile, res);
	}

	public static void writeSingleSvres(OutputStream outSvres, ProjectResult result) throws IOException {
		SvResResults results = new SvResResultsImpl(SvResVersion.curVersion(), Collections.singletonList(result));
		SvResFormat.save(outSvres, results);
	}

	/**
	 * The key lists class, file, boxed line and details, and List equality compares elements, so
	 * warnings with equal values, even null details, share one entry.
	 */
	private static void addWarnings(Map<List<Object>, Warning> mergedWarns, Iterator<Warning> it) {
		while(it.hasNext()) {
			Warning warn = it.next();
			mergedWarns.put(Arrays.asList(warn.getWarnClass(), warn.getFile(), warn.getLine(), warn.getDetails()), warn);
		}
	}

	/**
	 * Both files must hold exactly one project with the same name and source directory, or an
	 * IOException results.
	 */
	public static File mergeSameProjSvres(File oldSvresFile, File newSvresFile) throws IOException {
		File result = null;
		try {
			ProjectResult oldRes = readSingleSvRes(oldSvresFile);
			ProjectResult newRes = readSingleSvRes(newSvresFile);
		
			if (!oldRes.getProjectName().equals(newRes.getProjectName()) ||
         !oldRes.getProjectSrcDir().equals(newRes.getProjectSrcDir()))
				throw new IOException("Merging different projects results");

			// Warning doesn't override equals, so warnings are matched by class, file, line and
			// details: a new one replaces the old one in its place, and the rest follow in order.
			Map<List<Object>, Warning> mergedWarns = new LinkedHashMap<List<Object>, Warning>();
			addWarnings(mergedWarns, oldRes.warningIterator());
			addWarnings(mergedWarns, newRes.warningIterator());
			// Each file numbers its warnings on its own, so the merged ones are numbered anew.
			Set<Warning> numberedWarns = new LinkedHashSet<Warning>();
			for (Warning warn : mergedWarns.values()) {
				// setId returns a copy with the new id, and each distinct object grows the set by
				// one, so ids run 1, 2, 3 in merged order. Example: old A, B and new B2, C, where
				// B2 matches B, give A=1, B2=2, C=3.
				numberedWarns.add(warn.setId(numberedWarns.size() + 1));
			}
			ProjectResult mergedRes = new ProjectResult(oldRes.getProjectName(), oldRes.getProjectSrcDir(), numberedWarns);

			// The merged file is temporary and is removed when the JVM exits, so callers must copy
			// it to keep it.
			result = File.createTempFile("svace", "svres.merge");
			result.deleteOnExit();
			writeSingleSvres(result, mergedRes);
		} catch (IOException e) {
			throw new IOException("Cannot merge svres", e);
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot merge svres", e);
		}
		return result;
	}
}

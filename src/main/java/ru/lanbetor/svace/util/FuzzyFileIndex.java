package ru.lanbetor.svace.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FuzzyFileIndex {

	private final FilenameIndex filenameIndex;
	private File dir;
	
	public FuzzyFileIndex(File dir) {
		ShorthandUtils.require(dir != null);
		this.dir = dir;
		this.filenameIndex = new FilenameIndex(dir);
	}
	
	public File findFile(String path) {
		return findFileEx(path, true);
	}
	
	/**
	 * Tries the path as given (if allowed), then ever longer tails of it under dir, then the fuzzy
	 * index. Returns null only when no indexed file has the same name.
	 */
	public File findFileEx(String path, boolean allowIgnoringIndex) {
		File fpath = new File(path);
		
		// 0. exists as given
		if (allowIgnoringIndex && fpath.exists()) {
			return fpath;
		}
		
		List<String> filenamePieces = new ArrayList<>();
		while (fpath != null) {
			filenamePieces.add(File.separatorChar + fpath.getName());
			fpath = fpath.getParentFile();
		} 
		
		// 1. exact matching
		String pathsuffix = "";
		File exactFile = null;
		for (String piece : filenamePieces) {
			// For "a/b/c.h" this tries dir+"/c.h", then dir+"/b/c.h", then dir+"/a/b/c.h".
			pathsuffix = piece + pathsuffix;
			
			File checkFile = new File(dir.getAbsolutePath() + pathsuffix);
			if (checkFile.exists()) {
				exactFile = checkFile;
			}				
		}
		if (exactFile != null) {
			return exactFile;
		}

		// 2. fuzzy matching
		/* This matching uses a heuristic: while following back path pieces
		 * up from a filename, the ancestor folders' names of the candidates
		 * should match the pieces. Matching stops when only one candidate
		 * is left or when no candidate matches the next piece; the shortest
		 * path among the remaining candidates is returned.
		 * */

		fpath = new File(path);
		
		Set<File> candSet = CollectionUtils.createLinkedHashSet();
		
		// init from all pathes of a file with such name
		Set<File> firstSet = filenameIndex.findFilename(fpath.getName());
		if (firstSet.isEmpty()) {
			return null;
		}
		candSet.addAll(firstSet);

		// do (until reach root)... 
		int depth = 1;
		fpath = fpath.getParentFile();
		while (fpath != null && candSet.size() != 1) {
			Set<File> nextSet = CollectionUtils.createHashSet();
			for (File curr : candSet) {
				// get superdir at current depth				
				File superDir = curr;
				for (int i = 0; i < depth; ++i) {
					superDir = superDir.getParentFile();
				}
				// The candidate's ancestor at this depth must carry the same name as the matching
				// path component; e.g. "src/a.h" keeps /r/src/a.h and drops /r/inc/a.h.
				if (superDir.getName().equals(fpath.getName())) {
					nextSet.add(curr);
				}
			}
			if (nextSet.isEmpty()) {
				break;
			}
			++depth;
			candSet = nextSet;
			fpath = fpath.getParentFile();
		}
		
		File cacheFoundedFile = returnShortestPath(candSet);
		return cacheFoundedFile;
	}

	/**
	 * The set must be non-empty; on equal lengths the first one iterated wins.
	 */
	private static File returnShortestPath(Set<File> set){
		File bestFile = set.iterator().next();
		int min = bestFile.toString().length();
		for (File file : set){
			int nextLen = file.toString().length();
			if (nextLen < min){
				min = nextLen;
				bestFile = file;
			}
		}
		return bestFile;
	}
}

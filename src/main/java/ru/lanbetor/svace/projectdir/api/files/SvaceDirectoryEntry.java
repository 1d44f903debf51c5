/*
 * Builds a tree of directories and files from path strings, starting from a root entry.
 * Registering a file splits its directory path on the separator, walks down or creates one
 * directory entry per part, and places the file in the last one. Files and subdirectories share a
 * single name map per directory, so a name clash between them, or a second file with the same name
 * in one directory, raises a RuntimeException.
 */
package ru.lanbetor.svace.projectdir.api.files;

import java.util.Collection;
import java.util.Map;

import ru.lanbetor.svace.util.CollectionUtils;

public class SvaceDirectoryEntry extends SvaceFileEntry {
	public SvaceDirectoryEntry(String name, String iD) {
		super(name, iD, 0);	// Directories carry no warning count
	}

	/**
	 * For path "src/util" and file "a.c", the walk visits "src" with ID "src", then "util" with ID
	 * "src/util", then stores "a.c" there. An empty path puts the file in the current directory.
	 */
	public void registerFile(String path, String fileName, String hash, int warnNum) {
		char separator;
		// Учитываем Windows, в котором путь начинается с диска и
		//используется обратный слеш
		if (path.length() >= 2 && path.charAt(0) != '/' && path.charAt(1) == ':') {
			separator = winSplit;
		} else {
			separator = normSplit;
		}
		int sepOffset = 0;
		String currentPart, id;
		SvaceDirectoryEntry target = this;
		do {
			// A negative offset means the final part was consumed in the previous pass, so only
			// the file itself remains to be placed.
			if (sepOffset < 0) { // Work with filename
				SvaceFileEntry file = new SvaceFileEntry(fileName, hash, warnNum);
				target.putFile(fileName, file);
				return;
			}
			int newSepOffset = path.indexOf(separator, sepOffset);
			if (newSepOffset < 0) {
				currentPart = path.substring(sepOffset);
				id = path;
				sepOffset = -1;
			} else {
				currentPart = path.substring(sepOffset, newSepOffset);
				id = path.substring(0, newSepOffset);
				sepOffset = newSepOffset + 1;
			}
			target = target.getDir(currentPart, id);
		} while (target != null);
		// Reached only when getDir returned null, that is, when a path part names an existing file
		// instead of a directory.
		throw new RuntimeException("Malicious directory structure");
	}

	private void putFile(String fileName, SvaceFileEntry file) {
		if (subDirs.put(fileName, file) != null) {
			throw new RuntimeException("Malicious directory structure");
		}
	}

	private SvaceDirectoryEntry getDir(String pathChunk, String ID) {
		// Empty parts, as produced by a leading or doubled separator, keep the walk in the current
		// directory.
		if (pathChunk == null || pathChunk.isEmpty()) {
			return this;
		}
		SvaceFileEntry result = subDirs.get(pathChunk);
		if (result == null) {
			result = new SvaceDirectoryEntry(pathChunk, ID);
			if (subDirs.put(pathChunk, result) != null) {
				return null; // Very strange way for malicious input
			}
		} else if (!(result instanceof SvaceDirectoryEntry)) {
			return null; // Malicious. Return null to create RuntimeException
		}
		return (SvaceDirectoryEntry)result;
	}

	public Collection<SvaceFileEntry> getChildren() {
		return subDirs.values();
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Maps a name within this directory to either a file or a subdirectory entry.
	 */
	private final Map<String, SvaceFileEntry> subDirs = CollectionUtils.<String, SvaceFileEntry>createHashMap();

	private static final char winSplit = '\\';
	private static final char normSplit = '/';
}

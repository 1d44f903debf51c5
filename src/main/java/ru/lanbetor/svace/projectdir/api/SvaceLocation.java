/*
 * Immutable source position with full and short file names, a line number, a file hash and a
 * snapshot override. It is built either from a SourceLocation or from a plain path and line.
 */
package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.location.SourceLocation;

public class SvaceLocation {
	public final String shortName;
	public final String fullName;
	public final int line;
	public final String hash;
	public final String snapshotOverride;
	
	SvaceLocation(SourceLocation primaryLocation, String fileHash, String dxrOverride) {
		hash = fileHash;
		line = primaryLocation.getSourceLine();
		// Here the short name comes from SourceLocation.toShortString rather than from the path
		// split below.
		shortName = primaryLocation.toShortString();
		fullName = primaryLocation.getSourceFile();
		snapshotOverride = dxrOverride;
	}
	SvaceLocation(String filename, int line, String fileHash, String dxrOverride) {
		hash = fileHash;
		this.line = line;

		int div = filename.lastIndexOf('/');
		if (div < 0) {
			shortName = filename + ":" + line;
		} else {
			shortName = filename.substring(div + 1) + ":" + line;
		}
		
		fullName = filename;
		snapshotOverride = dxrOverride;
	}
	
	public String toString() {
		return fullName + ":" + line;
	}
}

/*
 * Splits a "file:line:offset" location string from DXR data into its path and two numbers.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;

class FileLineOffset {
	public final String file;
	public final int line;
	public final int offset;

	static FileLineOffset split(String fileLineOffset) {
        int oseparatorLoc = fileLineOffset.lastIndexOf(':');
        // With no colon at all, oseparatorLoc is -1 and lastIndexOf with a negative start just
        // yields -1, so this runs safely before the check.
        int lseparatorLoc = fileLineOffset.lastIndexOf(':', oseparatorLoc-1);
        if (oseparatorLoc == -1) {
        	return null;
        }
        if (lseparatorLoc == -1) {
        	return null;
        }
        int offset, line;
        try {
            offset = Integer.parseInt(fileLineOffset.substring(oseparatorLoc+1));
            line = Integer.parseInt(fileLineOffset.substring(lseparatorLoc+1, oseparatorLoc));
        }
        catch (NumberFormatException e){
        	return null;
        }
        String file = fileLineOffset.substring(0, lseparatorLoc);
        //for Windows normalize path in DXR-generated text file (path may contain mixed slashes, e.g. "C:\workspace/src/app__"):
        NormalizedFileLocation normPath = new NormalizedFileLocation(file, 0);
        if (normPath.isWindowsPath()) {
        	file = normPath.getNormalizedFilePath();
        }
        return new FileLineOffset(file, line, offset);
	}

	private FileLineOffset(String file, int line, int offset) {
		this.file = file;
		this.line = line;
		this.offset = offset;
	}
}

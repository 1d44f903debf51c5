/*
 * Holds the file id, line and offset of a "file:line:offset" string, with the path mapped to an id
 * by the given PackedDXRCSV.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

class Location {
    public final int file;
	public final int line;
	public final int offset;

	/**
	 * data must be a location that FileLineOffset.split accepts.
	 */
	public Location(String data, PackedDXRCSV collector) {
		FileLineOffset parsed = FileLineOffset.split(data);
		this.file = collector.getFileID(parsed.file);
		this.line = parsed.line;
		this.offset = parsed.offset;
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append(this.file).append(':')
			.append(this.line).append(':')
			.append(this.offset).toString();
	}
}

/*
 * Holds one immutable point of a warning trace: a source file, a line number, a spec flag and a
 * free-text note. It is serializable through ISvaceSerializable, so traces can be stored with
 * results.
 */
package ru.lanbetor.svace.svresapi;

public class LocInfo implements ISvaceSerializable {
	private static final long serialVersionUID = -3621237567533082721L;
	
	private final String file;
	private final int    line;
	private final boolean spec;
	private final String info;
	
	public LocInfo(String file_, int line_, boolean isSpec, String info_) {
		file = file_;
		line = line_;
		spec = isSpec;
		info = info_;
	}

	public String getFile() { return file; }
	public int getLine() { return line; }
	public int getCol() { return 0; }
	public boolean isSpec() { return spec; }
	public String getInfo() { return info; }
}

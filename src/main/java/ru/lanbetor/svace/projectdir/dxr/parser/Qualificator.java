/*
 * Pairs a declaration location (file id, line, offset) with the group id shared by tokens declared
 * or referenced there.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

class Qualificator {
	final int file;
	final int line;
	final int offset;
	final int id;

	Qualificator(int file, int line, int offset, int ID) {
		this.file = file;
		this.line = line;
		this.offset = offset;
		this.id = ID;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(this.file).append(':').append(this.line).append(':').append(this.offset).append('|').append(this.id).toString();
	}
}

/*
 * Immutable record of one parsed DXR token: its group id, kind, declaration and definition flags,
 * file id, position, length and qualified-name hash.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

class DXRToken {
	public final int groupID;
	public final DXRBinaryParser.TokenType type;
	public final boolean isDeclaration;
	public final boolean isDefinition;
	public final boolean isUnderMacro;
	public final int file;
	public final int line;
	public final int absoluteOffset; //-1 marks tokens without exact location
	public final int offset;
	public final int length;
	public final int nameHash;

	/**
	 * Takes offset before absoluteOffset, the reverse of the field order, so callers must pass the
	 * line offset first.
	 */
	DXRToken(int groupID, DXRBinaryParser.TokenType type, boolean isDeclaration, boolean isDefinition, boolean inMacro, int file, int line, int offset, int absoluteOffset, int length, int nameHash) {
		this.groupID = groupID;
		this.type = type;
		this.isDeclaration = isDeclaration;
		this.isDefinition = isDefinition;
		this.isUnderMacro = inMacro;
		this.file = file;
		this.line = line;
		this.offset = offset;
		this.absoluteOffset = absoluteOffset;
		this.length = length;
		this.nameHash = nameHash;
	}
	
	@Override
	public String toString() {
		// isUnderMacro is not printed.
		return new StringBuilder().append("gID=").append(groupID).append(",type=").append(type).append(",isdecl=").append(isDeclaration).append(",isdef=").append(isDefinition).append(",file=").append(file).append(",line=").append(line).append(",absoff=").append(absoluteOffset).append(",off=").append(offset).append(",len=").append(length).append(",name=").append(nameHash).toString();
	}
	
	/**
	 * Gives 0 for a null name and String.hashCode otherwise, so a missing qualname and a name
	 * whose hash is 0 yield the same value.
	 */
	public static int makeNameHash(String s) {
		if (s == null) {
			return 0;
		}
		return s.hashCode();
	}
}

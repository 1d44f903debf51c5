/*
 * Immutable code token holding its offset, length, group ID and DXR token type. Its location is
 * built from the line, source name, file hash and snapshot hash given to the constructor.
 */
package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.projectdir.dxr.parser.DXRBinaryParser;

public class SvaceCodeToken {
	public final int offset;
	public final int length;

	public final long groupID;
	public final DXRBinaryParser.TokenType tokenType;
	
	public final SvaceLocation location;

	public SvaceCodeToken(int line, int offset, int length, long ident,
			DXRBinaryParser.TokenType type, String source, String fileHash, String dxrSnapshotHash) {
		this.offset = offset;
		this.length = length;
		groupID = ident;
		tokenType = type;
		// Uses the four-argument SvaceLocation constructor, which derives the short name from the
		// source path.
		location = new SvaceLocation(source, line, fileHash, dxrSnapshotHash);
	}

	public boolean isMacro() {
		// Calling equals on the constant makes a null tokenType give false instead of throwing.
		return DXRBinaryParser.TokenType.MACRO.equals(tokenType);
	}
	
	public String toString() {
		// Gives the token type and line, such as "MACRO 12".
		return tokenType.toString() + " " + location.line;
	}
}

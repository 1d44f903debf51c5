package ru.lanbetor.svace.projectdir.api;

import java.util.Collection;

/**
 * Code navigation over tokens of a file within a project. Tokens are identified by their numeric
 * id.
 */
public interface ICodeNavigationAPI {
	/**
	 * Only this call takes a file. minLine and maxLine select the lines of the file to tokenize.
	 */
	Collection<SvaceCodeToken> getTokens(SvaceUserSession session, long projectID, String snapshot, String file, int minLine, int maxLine) throws SvaceAPIException;
	SvaceCodeToken getDeclaration(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException;
	SvaceCodeToken getDefinition(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException;
	Collection<SvaceCodeToken> getUsage(SvaceUserSession session, long projectID, String snapshot, long group) throws SvaceAPIException;
}

package ru.lanbetor.svace.projectdir.api;

import java.util.Collection;

/**
 * Code navigation over tokens of a file within a project. Tokens are identified by their numeric
 * id.
 */
public interface ICodeNavigationAPI {
	/**
	 * Only this call takes a snapshot. offset and length select the range of the file to tokenize.
	 */
	Collection<SvaceCodeToken> getTokens(SvaceUserSession session, long projectID, String snapshot, String file, int offset, int length) throws SvaceAPIException;
	SvaceCodeToken getDeclaration(SvaceUserSession session, long projectID, String file, long id) throws SvaceAPIException;
	SvaceCodeToken getDefinition(SvaceUserSession session, long projectID, String file, long id) throws SvaceAPIException;
	Collection<SvaceCodeToken> getUsage(SvaceUserSession session, long projectID, String file, long id) throws SvaceAPIException;
}

/*
 * Defines the queries DXRDataProvider needs from a markup database, so that schema differences
 * between versions stay inside the implementing driver chosen at construction.
 */
package ru.lanbetor.svace.projectdir.dxr.provider;

import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;

abstract class DXRVersionnedDriver {
	public abstract LinkedList<SvaceCodeToken> getTokenMeta(long group,DXRDataProvider.RequestType requestType,String snapshot) throws DXRException;
	public abstract List<SvaceCodeToken> getTokenList(String file,int startLine, int endLine,String snapshot) throws DXRException;
	public abstract long getSLOC() throws DXRException;
}

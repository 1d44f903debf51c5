/*
 * Supplies a candidate filter with source texts taken from the object pool, each file identified
 * by the ASCII form of its content hash. The new side is looked up by location in the tree given
 * at construction, and a candidate by the file hash its warning state records. Either ID can then
 * be opened as a stream of a source-file object in the pool.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import java.io.IOException;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.GitObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.CandidateFilterEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.util.LocationToHashHelper;

public class GitDiffEngine extends CandidateFilterEngine {
	GitObjectPool pool;
	SvaceHash newTree;
	LocationToHashHelper hashHelper;

	public GitDiffEngine( GitObjectPool pool, SvaceHash newTree, LocationToHashHelper hashHelper ){
		this.pool = pool;
		this.newTree = newTree;
		this.hashHelper = hashHelper;
	}

	@Override
	public String getProcessingResourceID(final NormalizedFileLocation newLoc) throws SvaceProjectException {
		SvaceHash newHash =  hashHelper.hashLocation(newLoc, newTree);
		// A location with no hash in the new tree yields null in place of an ID.
		if (newHash == null)
			return null;
		return newHash.getAsciiHash();
	}

	@Override
	public String getCandidateResourceID(final WarningObjectState candidate) {
		return candidate.system.getActualFileHash();
	}

	@Override
	public InputStream getResourceByID(String ID) throws IOException, SvaceProjectException {
		// The ASCII hash is turned back into a source-file hash before the pool lookup.
		return pool.getStreamableObject(SvaceHash.makeSvaceHash(ID, SvaceObjectsType.SOURCE_FILE)).getStream();
	}
}

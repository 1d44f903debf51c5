/*
 * Declares the back-end operations that store analysis results, snapshots, builds and raw objects
 * in a project and apply a stored result to a branch. Each call takes the user session and project
 * ID first, and stored items are addressed by SvaceHash values.
 */
package ru.lanbetor.svace.projectdir.api;

import java.io.File;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;

/**
 * Interface that not allowed to be used by UI; used only for back-end (web service allows access to it only through ServerAPI)
 */
public interface IInternalAPI {

	/**
	 * Returns a SvaceHash, the same type that applySVRES takes as svresHash.
	 */
	public SvaceHash addSVRES(SvaceUserSession session, long projectID, File SVRESfile) throws SvaceAPIException;
	public SvaceHash addSnapshot(SvaceUserSession session, long projectID, File descriptonFile, File sourcesFile, File metaFile) throws SvaceAPIException;
	public void addBuild(SvaceUserSession session, long projectID, SvaceBuild build) throws SvaceAPIException;
	public SvaceObject getObject(SvaceUserSession session, long projectID, SvaceHash hash) throws SvaceAPIException;

	/**
	 * previousRunHash and svresHash address stored objects; snapshotDescription and the progress
	 * listener go with the import into a Run.
	 */
	public Run applySVRES(SvaceUserSession session, long projectID, String branch,
				SvaceHash previousRunHash, SvaceHash svresHash, 
				String snapshotDescription, DBImportProgressListener listener) throws SvaceAPIException;

}

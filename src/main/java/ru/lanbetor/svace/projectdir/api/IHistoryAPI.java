package ru.lanbetor.svace.projectdir.api;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;

/**
 * Warning history, branches and source access for one project.
 */
public interface IHistoryAPI {
	
	/**
	 * List warnings relevant to specified snapshot. If snapshot wasn't specified uses last synchronized snapshot.
	 * @param session
	 * @param projectID
	 * @param branch
	 * @param snapshot
	 * @return
	 * @throws SvaceAuthException
	 * @throws SvaceAPIException
	 */
	public Collection<SvaceWarningEntry> getWarningList(SvaceUserSession session, long projectID, String branch, String snapshot) throws SvaceAuthException, SvaceAPIException;

	/**
	 * Produces the SVRES content for the given snapshot as a stream.
	 */
	public InputStream generateSVRES(SvaceUserSession session, long projectID, String branch, String snapshot, boolean inputData) throws SvaceAuthException, SvaceAPIException;

	/**
	 * Get list of state updates (or none if no updates since last sync)
	 * 
	 * @param projectID
	 * @param branch
	 * @return
	 * @throws SvaceAPIException
	 */
	
	public Collection<SvaceWarningEntryUpdate> refreshWarningList(SvaceUserSession session, long projectID, String branch)
			throws SvaceAPIException;

	/**
	 * Returns the trace elements of one warning in the given snapshot.
	 */
	public SvaceWarningEntryTraceElement[] getWarningTraceData(SvaceUserSession session, long projectID, String branch, String warningID,
			String snapshot) throws SvaceAuthException, SvaceAPIException ;

	/**
	 * The record comes with its trace; fillExtraFields selects whether its extra fields are filled in too.
	 */
	public CommittedWarningRecord getCommittedWarning(SvaceUserSession session, long projectID, String warningID, String branch, String snapshotID, boolean fillExtraFields)
			throws SvaceAPIException;
	
	// TODO: use single warning representation - CommittedWarning
	/**
	 * Updates warning state and commit into database if it's not already there (create fake committed warning)
	 * @param session
	 * @param projectID
	 * @param branch
	 * @param snapshot
	 * @param warningID
	 * @param status
	 * @param attributes
	 * @throws SvaceAuthException
	 * @throws SvaceAPIException
	 */
	
	public void updateWarning(SvaceUserSession session, long projectID, String branch, String snapshot, String warningID,
			String status, Map<String, String> attributes) throws SvaceAuthException, SvaceAPIException;

	/**
	 * Get history for warning in the branch. Fail if branch not known.
	 */
	public Collection<SvaceWarningHistoryEntry> getWarningHistory(SvaceUserSession session, long projectID, String branch,
			String warningID) throws SvaceAuthException, SvaceAPIException;
	
	/**
	 * Source files are addressed by content hash, not by path.
	 */
	public InputStream getSourceFile(SvaceUserSession session, long projectID, String fileHash) throws SvaceAuthException, SvaceAPIException;
	
	public Map<String, String> listBranches(SvaceUserSession session, long projectID) throws SvaceAPIException, SvaceProjectException;

	public void cloneBranch(SvaceUserSession session, long projectID, String branch, String newBranch) throws SvaceAPIException;

	/**
	 * force must be set exactly when the branch is "master".
	 */
	public void deleteBranch(SvaceUserSession session, long projectID, String branch, boolean force) throws SvaceAPIException;

	/**
	 * force is passed through to the branch sync.
	 */
	public void syncBranch(SvaceUserSession session, long projectID, String branch, String snapshot, boolean force) throws SvaceAPIException;
}

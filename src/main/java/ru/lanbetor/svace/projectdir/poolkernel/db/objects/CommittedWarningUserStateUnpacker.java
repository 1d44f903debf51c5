/*
 * Turns the current row of a joined warning query into a CommittedWarningRecord. Column positions
 * are looked up once in the constructor, which also builds a WarningObjectUserStateUnpacker over
 * the same result set. restore then reads the committed-warning columns itself and hands the rest
 * of the row to that unpacker. The caller positions the cursor, because restore never advances it.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.sql.ResultSet;
import java.sql.SQLException;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * By way of result parses resultset to CommittedWarningRecord
 */
public class CommittedWarningUserStateUnpacker {

	private final ResultSet warnSet;
	private final boolean fillExtraFileds;

	/**
	 * Indexes are resolved by name once, so each restore avoids findColumn; findColumn throws
	 * SQLException when a column is absent, which makes a query missing any of the five columns
	 * fail at construction.
	 */
	private final int idxWid, idxFHash, idxCommit, idxTS, idxDXRO;

	private final WarningObjectUserStateUnpacker warningUnpacker;

	/**
	 *
	 * @param source comprises warning columns together with committed warning columns
	 * (warning_id, warn_file_hash, actual_commit, warning_triaged_status, warn_dxr_ovvr)
	 * @param loadTraceData see {@link WarningObjectUserStateUnpacker#WarningObjectUserStateUnpacker(java.sql.ResultSet, boolean) }
	 * @param fillExtraFileds pass it to {@linkplain CommittedWarningRecord} constructor
	 * @throws SQLException
	 */
	public CommittedWarningUserStateUnpacker(ResultSet source, boolean loadTraceData, boolean fillExtraFileds) throws SQLException {
		warnSet = source;

		warningUnpacker = new WarningObjectUserStateUnpacker(source, loadTraceData);

		idxWid     = warnSet.findColumn("warning_id");
		idxFHash   = warnSet.findColumn("warn_file_hash");
		idxCommit  = warnSet.findColumn("actual_commit");
		idxTS      = warnSet.findColumn("warning_triaged_status");
		idxDXRO    = warnSet.findColumn("warn_dxr_ovvr");

		this.fillExtraFileds = fillExtraFileds;
	}

	public CommittedWarningRecord restore() throws SQLException {
		String warnID = warnSet.getString(idxWid);
		String warnFileHash = warnSet.getString(idxFHash);
		String aCommit = warnSet.getString(idxCommit);
		// The status is stored as a byte ID and mapped back through TriagedStatus.fromID.
		TriagedStatus triagedStatus = TriagedStatus.fromID(warnSet.getByte(idxTS));
		String dxrOverride = warnSet.getString(idxDXRO);

		WarningRecord newRecord = warningUnpacker.restore();
		// The actual_commit text is parsed as a WARNING_COMMIT hash before the record is built.
		return new CommittedWarningRecord(
			newRecord,
			SvaceHash.makeSvaceHash(aCommit, SvaceObjectsType.WARNING_COMMIT),
			warnID,
			warnFileHash,
			triagedStatus,
			dxrOverride,
			fillExtraFileds
		);
	}
}

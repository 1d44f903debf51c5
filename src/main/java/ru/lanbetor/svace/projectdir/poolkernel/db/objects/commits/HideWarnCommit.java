/*
 * A commit recording that the warning did not appear in an analysis run, optionally carrying a
 * dxrOverride string. One constructor takes the value and the other takes stored bytes, and
 * getData writes null as zero bytes, so a stored commit decodes back to the same override.
 * modifyState updates both the system state and the user state.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectSystemState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectUserState;
import ru.lanbetor.svace.util.Utils;

public class HideWarnCommit extends WarnCommit {

	public final String dxrOverride;

	public HideWarnCommit(String warnID, String chainTail, InfoData metaData, String dxrOverride) throws InternalSvaceProjectException {
		super(warnID, chainTail, metaData);
		this.dxrOverride = dxrOverride;
		hash = makeSvaceHash(this);
	}

	public HideWarnCommit(String warnID, String chainTail, InfoData metaData, byte[] data) throws InternalSvaceProjectException {
		super(warnID, chainTail, metaData);
		// Zero bytes decode as null, so an empty-string override also comes back as null after
		// storage.
		this.dxrOverride = (data.length == 0)? null : Utils.fromUTF8(data);
		hash = makeSvaceHash(this);
	}
	
	@Override
	public CommitType getCommitType() {
		return CommitType.HIDE;
	}

	@Override
	public byte[] getData() throws InternalSvaceProjectException {
		if (dxrOverride == null) {
			return new byte[0];
		}
		return Utils.toUTF8(dxrOverride);
	}
	
	@Override
	public WarningObjectState modifyState(WarningObjectState oldState, DBPool dbPool) throws SvaceProjectException {
		// The user state keeps all its fields and takes only this commit's hash.
		return new WarningObjectState(new WarningObjectSystemState(oldState.system, this), 
				                       new WarningObjectUserState(oldState.user, this));
	}

	@Override
	public String toString() {
		return "The issue DIDN'T appear in analysis results";
	}

}

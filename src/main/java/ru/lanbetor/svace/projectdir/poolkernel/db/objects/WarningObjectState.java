/*
 * Pairs a warning's system state with its user state; the record-based constructor builds both
 * from one WarningRecord and keeps that record in rec, while the other constructor leaves rec
 * null.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.sql.ResultSet;
import java.sql.SQLException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.warning.WarningRecord;

public class WarningObjectState
{
    public final WarningObjectSystemState system;
    public final WarningObjectUserState user;
    public WarningRecord rec = null;
    
    public WarningObjectState(WarningObjectSystemState system, WarningObjectUserState user)
    {
        this.system = system;
        this.user = user;
    }
    
    public WarningObjectState(WarningRecord next, String fileHash, String dxrOverride, String wid, TriagedStatus sts, String traceID)
    {
        this.user = new WarningObjectUserState(next, wid);
        this.system = new WarningObjectSystemState(next, fileHash, dxrOverride, wid, sts, traceID);
        this.rec = next;
    }
    

    /**
     * Both parts are read from the same current row, so the result set must already be positioned
     * on it.
     */
    public static WarningObjectState fromResultSet(ResultSet res) throws InternalSvaceProjectException, SQLException {
    	WarningObjectSystemState system = WarningObjectSystemState.fromResultSet(res);
    	WarningObjectUserState user = WarningObjectUserState.fromResultSet(res);
    	return new WarningObjectState(system, user);
    }
}

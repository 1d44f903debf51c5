/*
 * Rebuilds WarningRecord objects from rows of a warnings query. The constructor resolves the
 * column indexes by name once, and restore() then reads whatever row the ResultSet cursor is on,
 * so the caller advances the cursor between calls. The loadTraceData flag selects either one
 * serialized trace column or four single-location columns. The query must supply the selected set,
 * or findColumn throws SQLException at construction.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.location.SourceAndHashLocation;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.trace.TraceNode;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.SimpleWarningClass;
import ru.lanbetor.svace.warning.WarningClass;
import ru.lanbetor.svace.warning.WarningRecord;
import ru.lanbetor.svace.warning.WarningTags;

public class WarningObjectUserStateUnpacker {

    private final boolean loadTraceData;
    private final ResultSet warnSet;
    /**
     * Cached column indexes; -1 marks a column that the chosen mode never reads.
     */
    private final int COLUMN_TYPE;
    private final int COLUMN_MESSAGE;
    private final int COLUMN_COMMENT;
    private final int COLUMN_STATUS;
    private final int COLUMN_DETAILS;
	private final int COLUMN_FUNC_NAME;
	private final int COLUMN_ATTRIBUTES ;
	
	private final int COLUMN_TRACE;
	
	private final int COLUMN_PATH ;
	private final int COLUMN_FILE ;
	private final int COLUMN_LINE ;
	private final int COLUMN_FHASH ;
	
	public WarningObjectUserStateUnpacker(ResultSet source, boolean loadTraceData) throws SQLException {
		this.loadTraceData = loadTraceData;
		warnSet = source;

		COLUMN_TYPE =  warnSet.findColumn("type");
	    COLUMN_MESSAGE =  warnSet.findColumn("message");
	    COLUMN_COMMENT =  warnSet.findColumn("comment");
	    COLUMN_STATUS =  warnSet.findColumn("status");
	    COLUMN_DETAILS =  warnSet.findColumn("details");
		COLUMN_FUNC_NAME =  warnSet.findColumn("func_name");
		COLUMN_ATTRIBUTES = warnSet.findColumn("attributes");

		// Trace mode needs only "tracedata"; location mode needs path, file, file hash and line
		// instead.
		if (loadTraceData) {
			COLUMN_TRACE = warnSet.findColumn("tracedata");
			COLUMN_PATH = -1;
			COLUMN_FILE = -1;
			COLUMN_FHASH = -1;
			COLUMN_LINE = -1;
		} else {
			COLUMN_TRACE = -1;
			COLUMN_PATH = warnSet.findColumn("warn_path");
			COLUMN_FILE = warnSet.findColumn("warn_file");
			COLUMN_FHASH = warnSet.findColumn("warn_file_hash");
			COLUMN_LINE = warnSet.findColumn("warn_line");
		}
	}
	
	/**
	 * Status is parsed here from its string form. Comment, attributes and status are set on the
	 * record after create, so these row values are what the record ends up holding.
	 */
	public WarningRecord restore() throws SvaceProjectException, SQLException {
		WarningClass cls = new SimpleWarningClass(warnSet.getString(COLUMN_TYPE));
		String msg = warnSet.getString(COLUMN_MESSAGE);
		String comment = warnSet.getString(COLUMN_COMMENT);
		// Every restored record is flagged as a new issue, and module, mtid, tool and language get
		// fixed values because the row has no columns for them.
		boolean isNewIssue = true;
		EvalWarningStatus status = EvalWarningStatus.fromString(warnSet.getString(COLUMN_STATUS));
		String details = warnSet.getString(COLUMN_DETAILS);
		Map<String, String> attributes = Serialization.readMap(warnSet.getBytes(COLUMN_ATTRIBUTES));
			
	    List<RoleLocationPair> info = loadInfo(warnSet);
		String funcName = warnSet.getString(COLUMN_FUNC_NAME);
		String moduleName = "-";
		String mtid = "";
		String tool = "";
		String lang = "";

		WarningRecord result = WarningRecord.create(cls, 
		                          WarningTags.EMPTY, funcName,
		                          moduleName, msg, mtid, tool, lang, details, 
		                          status, info, isNewIssue);
		result.setAttributes(attributes);
		result.setUserComment(comment);
		result.setEvalWarningStatus(status);
		return result;
	}
	
	private List<RoleLocationPair> loadInfo(ResultSet warnSet) throws SvaceProjectException, SQLException {

	    if (!loadTraceData){
	        // Directory and file name are joined with "/", e.g. "src" and "a.c" give "src/a.c"; a
	        // null column becomes the text "null".
	        String path = warnSet.getString(COLUMN_PATH) + "/" + warnSet.getString(COLUMN_FILE);
	        String fileHashS = warnSet.getString(COLUMN_FHASH);
	        // A row with no file hash gets a location with a null hash instead of failing.
	        SvaceHash fileHash = ((fileHashS==null) ? null : SvaceHash.makeSvaceHash(fileHashS, SvaceObjectsType.SOURCE_FILE));
	        int line = warnSet.getInt(COLUMN_LINE);

	        // Location mode always yields exactly one location, with an empty role string.
	        return Collections.singletonList(
	                RoleLocationPair.create("",
	                        TraceNode.createTraceAt(new SourceAndHashLocation(path, line, fileHash), null)));
	    } else {
	        // Trace mode decodes the full stored trace.
	        final byte[] data = warnSet.getBytes(COLUMN_TRACE);
	        return TraceObject.loadTraceData(data);
	    }
	}

}

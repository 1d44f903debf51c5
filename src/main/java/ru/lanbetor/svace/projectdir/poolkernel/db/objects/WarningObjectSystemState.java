/*
 * Holds the analyzer-side facts of one warning as an immutable value: type, location, message,
 * details, function, trace set, file hash and build status. Instances come from a WarningRecord, a
 * database row or the byte form read by deserialize, or are derived from a previous state plus a
 * run or hide commit. The run path decides the build status and whether the internal ID carries
 * over. serialize and deserialize must keep the same field order.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.HideWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.RunWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.warning.WarningRecord;

public class WarningObjectSystemState
{
    public final String wid;
    private final String fileHash;
    public final String dxrOverride;
    private final NormalizedFileLocation loc;
    public final String warnType;
    private final String warnMessage;
    private final String traceSetID;
    public final String warnDetails;
    private final String warnFuncName;
	public final TriagedStatus statusOnBuild;
	
	/**
	 * Zero unless supplied explicitly or carried over from a previous REMAINING state with
	 * identical message, details and file hash; it is not part of the serialized form.
	 */
	private final int internal_wid;
	
	/**
	 * Builds from an analyzer record with internal ID 0, normalizing the primary location through
	 * DBPool.
	 */
	public WarningObjectSystemState(WarningRecord rec, String fileHash, String dxrHash, String wid, TriagedStatus statusOnBuild, String traceID)
	{
	    this(wid, rec.getWarningClass().getName(), 
	            DBPool.normalizeFileLocation(rec.getPrimaryLocation ()),
	            fileHash, dxrHash, rec.getMessage (), traceID, rec.getDetails (), rec.getFunctionName (), statusOnBuild, 0);
	}
	
	public WarningObjectSystemState(WarningRecord rec, String fileHash, String dxrHash, String wid, TriagedStatus statusOnBuild, String traceID, int internal_wid)
	{
		this(wid, rec.getWarningClass().getName(), 
				DBPool.normalizeFileLocation(rec.getPrimaryLocation ()),
				fileHash, dxrHash, rec.getMessage (), traceID, rec.getDetails (), rec.getFunctionName (), statusOnBuild, internal_wid);
	}
	
    public WarningObjectSystemState(String wid, String warnType, NormalizedFileLocation sourceLocation, 
                                   String fileHash, String dxrHash, String warnMessage, String traceID, String details, String funcname, TriagedStatus statusOnBuild)
    {
        this(wid, warnType, sourceLocation, fileHash, dxrHash, warnMessage, traceID, details, funcname, statusOnBuild, 0);
    }
    
	public WarningObjectSystemState(String wid, String warnType, NormalizedFileLocation sourceLocation, 
            String fileHash, String dxrHash, String warnMessage, String traceID, String details, String funcname, TriagedStatus statusOnBuild, int internal_wid)
	{
	    this.fileHash = fileHash;
	    this.dxrOverride = dxrHash;
	    this.loc = sourceLocation;
	    this.warnType = warnType;
	    this.warnMessage = warnMessage;
	    this.wid = wid;
	    this.traceSetID = traceID;
	    this.warnDetails = details;
	    this.statusOnBuild = statusOnBuild;
	    this.internal_wid = internal_wid;
	    this.warnFuncName = funcname;
	}
	
	/**
	 * Derives the state after a run commit: all fields but the status and internal ID come from
	 * the commit, and any DXR override from orig is dropped.
	 */
	public WarningObjectSystemState(WarningObjectSystemState orig, RunWarnCommit rCommit, DBPool pool) throws SvaceProjectException {
		this.fileHash = rCommit.getActualFileHash();
		this.dxrOverride = null;
		this.loc = rCommit.getLocation();
		this.warnType = rCommit.getWarnClass();
		this.warnMessage = rCommit.getMessage();
		this.warnDetails = rCommit.warnDetails;
		this.warnFuncName = rCommit.warnFuncName;
		this.wid = rCommit.getWarnID ();
		
		// A warning with no prior state is NEW, and one previously FIXED is REAPPEARED whatever
		// its location; otherwise a changed location gives MOVED and an unchanged one REMAINING.
		if (orig != null) {
			if (orig.statusOnBuild == TriagedStatus.FIXED) {
				this.statusOnBuild = TriagedStatus.REAPPEARED;
			}
			else if(!this.loc.equals(orig.loc)) {
				this.statusOnBuild = TriagedStatus.MOVED;
			} else {
				this.statusOnBuild = TriagedStatus.REMAINING;
			}
		} else {
			this.statusOnBuild = TriagedStatus.NEW;
		}
		
		if(this.statusOnBuild == TriagedStatus.REMAINING) {
			// The internal ID survives only when message and details match, with null details
			// comparing as empty, and the file hashes are both null or equal; for example a
			// REMAINING warning whose message text changed gets 0.
			if(orig != null && orig.getWarningMessage ().equals(this.warnMessage) && orig.getWarnDetails ().equals(this.getWarnDetails ()) 
					&& ((orig.getActualFileHash() == null && fileHash == null) || (orig.getActualFileHash() != null && orig.getActualFileHash().equals(this.fileHash)))) {
				this.internal_wid = orig.internal_wid;
			} else {
				this.internal_wid = 0;
			}
			
		} else {
			this.internal_wid = 0;
		}
		// The trace set ID is resolved through the pool and stored in its ASCII hash form.
		this.traceSetID = rCommit.getTraceSetID(pool).getAsciiHash();
			
	}
	
	/**
	 * Copies orig unchanged except for the commit's DXR override, a reset internal ID and FIXED
	 * status.
	 */
	public WarningObjectSystemState(WarningObjectSystemState orig, HideWarnCommit commit) {
		// This constructor assumes that a warning has been hidden.
		this.fileHash = orig.fileHash;
		this.dxrOverride = commit.dxrOverride;
		this.loc = orig.loc;
		this.warnType = orig.warnType;
		this.warnMessage = orig.warnMessage;
		this.wid = orig.wid;
		this.traceSetID = orig.traceSetID;
		this.warnDetails = orig.warnDetails;
		this.internal_wid = 0;
		this.warnFuncName = orig.warnFuncName;
		this.statusOnBuild = TriagedStatus.FIXED;
	}

	/**
	 * Expects the row to carry the warning columns read below; the status comes from a stored byte
	 * through TriagedStatus.fromID.
	 */
	public static WarningObjectSystemState fromResultSet(ResultSet data) throws SQLException, InternalSvaceProjectException {
    	String path = data.getString("warn_path");
		String file = data.getString("warn_file");
		int line = data.getInt("warn_line");
		WarningObjectSystemState result = new WarningObjectSystemState(
				data.getString("warning_id"),
				data.getString("type"),
				new NormalizedFileLocation(path, file, line),
				data.getString ("warn_file_hash"),
				data.getString ("warn_dxr_ovvr"),
				data.getString ("message"),
				data.getString ("traceset"),
				data.getString ("details"),
				data.getString ("func_name"),
				TriagedStatus.fromID (data.getByte ("warning_triaged_status")),
				data.getInt ("internal_warn_id")
				);
		return result;
    }
    
    public String getActualFileHash (){
        return fileHash;
    }

    public int getLine ()
    {
        return loc.line;
    }
    
	public String toString()
	{
		return warnType+"@"+loc.toString();
	}
	
	public NormalizedFileLocation getLocation() {
		return loc;
	}

    public String getWarningMessage ()
    {
        return warnMessage;
    }

    public String getTraceSet()
    {
    	return traceSetID;
    }
    
    public String getWarnID()
    {
    	return wid;
    }

    public String getWarnDetails ()
    {
        // Null details are reported as an empty string, which the run-commit comparison relies on.
        if(warnDetails == null)
            return "";
        return warnDetails;
    }
    
    public String getWarnFuncName() {
    	return warnFuncName;
    }
    
    public boolean isActive()
    {
        // Activity is decided solely by the build status.
        return statusOnBuild.isActive ();
    }

	public int getInternalWarnID() {
		return internal_wid;
	}
	
	/**
	 * A soft reference lets the collector drop the cached bytes under memory pressure; serialize
	 * then rebuilds them, which gives the same result because every serialized field is final.
	 */
	private SoftReference<byte[]> cachedSerializationData = null;
	
	/**
	 * Returns the cached array itself while it is still present, so callers must not modify it.
	 * The layout is strings written by Serialization, with the status as a single byte after the
	 * ID and the line as an int after path and file name.
	 */
	public byte[] serialize() throws IOException
    {
    	byte[] data = null;
    	
    	if( cachedSerializationData != null) {
    		data = cachedSerializationData.get ( );
    		if( data != null ) {
    			return data;
    		}
    	}
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        
        Serialization.writeString(wid, result);
        result.write(statusOnBuild.toID ());
        Serialization.writeString(warnType, result);
        Serialization.writeString(warnMessage, result);
        Serialization.writeString(warnDetails, result);
        Serialization.writeString(warnFuncName, result);
        Serialization.writeString(traceSetID, result);
        Serialization.writeString(fileHash, result);
        Serialization.writeString(loc.Path, result);
        Serialization.writeString(loc.FileName, result);
        Serialization.writeInt(loc.line, result);
        Serialization.writeString(dxrOverride, result);
        
      	data = result.toByteArray ();
       	cachedSerializationData = new SoftReference<byte[]>(data);
        
      	return data;
    }

    /**
     * Reads fields in the exact order serialize writes them; the internal ID is not stored, so the
     * result has 0.
     */
    public static WarningObjectSystemState deserialize(InputStream data) throws IOException
    {
        String wid = Serialization.readString(data);
        TriagedStatus sts = TriagedStatus.fromID((byte)data.read());
        String warnType = Serialization.readString(data);
        String warnMessage = Serialization.readString(data);
        String warnDetails = Serialization.readString(data);
        String warnFuncName = Serialization.readString(data);
        String traceSetID = Serialization.readString(data);
        String filehash = Serialization.readString(data);
        String path = Serialization.readString(data);
        String file = Serialization.readString(data);
        int line = Serialization.readInt(data);
        String dxrOverride = Serialization.readString(data);

        return new WarningObjectSystemState(wid, warnType, 
        		new NormalizedFileLocation(path, file, line), filehash, dxrOverride, warnMessage, traceSetID, warnDetails, warnFuncName, sts);
    }
}

/*
 * Defines the common base for warning-history commits: a commit names one warning, links to zero
 * or more parent commits by hash, and carries author metadata plus a data block specific to its
 * subtype. getStream writes a commit to a byte stream and make reads it back; a database row is
 * read through prepareLoadStatement, loadCommit and fromRS. Both read paths end in makeFromData,
 * which checks the parent count for the commit type and builds the matching subclass.
 * makeSvaceHash gives subclasses a content hash, and modifyState lets each commit type advance a
 * warning's state.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.AbstractSvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.HideWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.RunWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.util.Utils;

public abstract class WarnCommit extends AbstractSvaceObject{
    
    /**
     * The ordinal of each constant is the type byte written by getStream and the integer read from
     * the type column in fromRS, so reordering or inserting constants changes how stored commits
     * are decoded.
     */
    public static enum CommitType {
    	RUN,
		MERGE,
		HIDE,
		ATTRIBUTE,
    }
    
    private final String warnID;
    /**
     * Parent commit hashes in insertion order; the order is part of the stream form and of the
     * content hash, and getBestParent takes the first.
     */
    private final List<String> parentHash = new LinkedList<String>();
    public final InfoData metaData;
    
    protected WarnCommit(String warnID, Collection<String> parents, InfoData metaData){
        this.warnID = warnID;
        this.parentHash.addAll(parents);
        this.metaData = metaData;
    }
    
    /**
     * A null chain tail gives a commit with no parents; otherwise the tail becomes its only
     * parent.
     */
    protected WarnCommit(String warnID, String chainTail, InfoData metaData){
        this(warnID, chainTail == null ? Collections.<String>emptyList() : Collections.singletonList(chainTail), metaData);
    }
    
    @Override
	public SvaceObjectsType getType() {
		return SvaceObjectsType.WARNING_COMMIT;
	}


	@Override
	public Collection<SvaceHash> getClosure() {
		LinkedList<SvaceHash> result = new LinkedList<SvaceHash>();
		try {
			for( String parent : getParents()) {
				SvaceHash hash = SvaceHash.makeSvaceHash(parent, SvaceObjectsType.WARNING_COMMIT);
				result.add(hash);
			}
			return result;
		} catch (InternalSvaceProjectException e) {
			
		}
		return result;
	}


	@Override
	public long getSize() throws InternalSvaceProjectException {
		// Mirrors the layout of getStream: type byte, 20-byte warning ID, one marker byte plus 20
		// hash bytes per parent, a zero terminator, metadata, a 4-byte length and the data; for
		// example one parent, 30 bytes of metadata and 10 data bytes give 1+20+21+1+30+4+10 = 87.
		return 1 + 20 + getParents().size() * (1 + 20) + 1 + metaData.getSize() + 4 + getData().length;
	}


	@Override
	public InputStream getStream() throws SvaceProjectException {
        final byte[] warnIDB = SvaceHash.stringToBytes(warnID);
        // The extra byte holds the 0x00 terminator after the 0x01-prefixed parent hashes; with two
        // parents the array is 1+2*21 = 43 bytes.
        final byte[] parentHashsBytes = new byte[1 + parentHash.size() * (1 + 20)];
        {
            int offset = 0;
            for(String parent : getParents()){
                parentHashsBytes[offset++] = (byte)(0x01);
                // Each parent string is expected to convert to at least 20 bytes, and only the
                // first 20 are copied.
                System.arraycopy(SvaceHash.stringToBytes(parent), 0, parentHashsBytes, offset, 20);
                offset += 20;
            }
            parentHashsBytes[offset] = (byte)(0x00);
        }

        final byte[] data = getData();
        final byte[] infoBytes = metaData.serialize();
        
        // The type byte is the initial source, and each later call of getNextSource advances order
        // and hands out the next block, returning null after the data to end the sequence. All
        // blocks are computed before the stream is built, so errors from getData or metadata
        // serialization surface here rather than while reading.
        return new ByteArraysConcatStream(new byte[]{ (byte)getCommitType().ordinal() }){
            int order = 0;
            @Override
            protected byte[] getNextSource(){
                switch(++order){
                    case 1:
                        return warnIDB;
                    case 2:
                        return parentHashsBytes;
                    case 3:
                        return infoBytes;
                    case 4:
                        // The length is written big-endian, matching the readInt in make.
                        return ByteBuffer.allocate(4).putInt(data.length).array();
                    case 5:
                        return data;
                    default:
                        return null;
                }
            }
        };
    }
    
    /**
     * Reads the layout produced by getStream in the same order; an early end of input or any other
     * I/O failure is reported as an InternalSvaceProjectException.
     */
    public static SvaceObject make(SvaceHash hash, InputStream dataStream, long size) throws SvaceProjectException{
        
        try{            
            DataInputStream stream = new DataInputStream(dataStream);
            
            byte type = stream.readByte();
            CommitType[] commitTypes = CommitType.values();
            // Bytes with the high bit set read as negative and are rejected here, like any index
            // past the last constant.
            if (type < 0 || type >= commitTypes.length)
                throw new InternalSvaceProjectException("Unknown commit type " + type);
            CommitType resultType = commitTypes[type];
            byte[] warnHashB = new byte[20];
            stream.readFully(warnHashB);
            String warnHash = SvaceHash.bytesToString(warnHashB, 0);
            
            List<String> parents = new LinkedList<String>();
            
            // Any nonzero marker byte introduces another 20-byte parent hash, and a zero byte ends
            // the list.
            while(stream.readByte() != 0){
                byte[] parentData = new byte[20];
                stream.readFully(parentData);
                String parentHash = SvaceHash.makeSvaceHash(parentData, SvaceObjectsType.WARNINGS_SLICE).getAsciiHash();
                parents.add(parentHash);
            }
            InfoData metaData = new InfoData(stream);
            
            int length = stream.readInt();
            // Without this check a negative length would reach readBytes and fail there with an
            // IllegalArgumentException from the buffer size.
            if (length < 0)
                throw new InternalSvaceProjectException("Invalid commit data length " + length);
            byte[] dataB = readBytes(stream, length);
            
            return makeFromData(resultType, dataB, warnHash, parents, metaData);
            
        }catch(IOException e){
            throw new InternalSvaceProjectException("Failed to read db objects from network", e);
        }
    }
    
    /**
     * Copies exactly length bytes in chunks of at most 8192, so a large declared length grows the
     * output only as data actually arrives; a short stream ends with EOFException.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0)
                throw new EOFException();
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
    
    public String getWarnID(){
        return this.warnID;
    }
    
    public abstract CommitType getCommitType();
    
    public abstract byte[] getData() throws InternalSvaceProjectException;
    
    public List<String> getParents() {
		return parentHash;
	}
	
    protected static SvaceHash makeSvaceHash(WarnCommit commit) throws InternalSvaceProjectException{
    	
    	MessageDigest md = SvaceHash.createDigest();
    	md.update(Utils.toUTF8(commit.warnID));
    	md.update((byte)0);
    	for(String parent : commit.getParents()){
    		md.update(Utils.toUTF8(parent));
    	}
    	md.update((byte)0);
    	md.update(Utils.toUTF8(String.valueOf(commit.getCommitType())));
    	md.update((byte)0);
    	md.update(commit.getData());
    	return SvaceHash.makeSvaceHash(md, SvaceObjectsType.WARNING_COMMIT);
    }
	
	public static WarnCommit fromRS(ResultSet history) throws SvaceProjectException {
		// The type column indexes CommitType directly, and an is_complete value of 0 means PARTIAL
		// while any other value means COMPLETE; an out-of-range type throws an unchecked exception
		// rather than going through the SQL catch.
		try {
			String warnHash = history.getString ("warning_hash");
			byte[] data = history.getBytes ("commit_data");
			InfoData metaData = new InfoData(history.getString ("author"), new Date(history.getTimestamp ("unix_time").getTime () ) );
			List<String> parents = Serialization.deserializeDependenciesString(history.getString ("parent_hash"));
			CommitType resType = CommitType.values() [ history.getInt("type") ];
			
			WarnCommit result = makeFromData(resType, data, warnHash, parents, metaData);
			
			result.setClosureStatus( history.getInt ("is_complete") == 0 ? ClosureStatus.PARTIAL : ClosureStatus.COMPLETE);
			
			return result;			
		} 
		catch (SQLException e) {
			return errorWarnCommit ("DB error: " + e.getMessage());
		}		
	}
	
	public static WarnCommit makeFromData(CommitType resType, byte[] data, String warnHash, List<String> parents, InfoData metaData) throws SvaceProjectException{
		// A single parent becomes the chain tail passed to chained commit types; with zero or
		// several parents it stays null.
		String chainTail = null;
		if(parents.size() == 1){
            chainTail = parents.get(0);
        }
		WarnCommit result;
		// Allowed parent counts are zero or one for RUN, two or more for MERGE, and exactly one
		// for HIDE and ATTRIBUTE; MERGE is built from its parsed data and does not receive the
		// parents list.
		switch (resType) {
		    case RUN :
            if(parents.size() > 1)
                throw new InternalSvaceProjectException("run commit with multiple parents");
		        
		        try {
                    result = new RunWarnCommit(data, warnHash, chainTail, metaData);
                } catch (IOException e) {
                    throw new InternalSvaceProjectException("DB error", e);
                }
		        break;
		    case MERGE :
		        if(parents.size() <= 1)
		            throw new InternalSvaceProjectException("merge commit with single parent");
		        result = new MergeWarnCommit(warnHash, metaData, MergeWarnCommit.parse(data));
		        break;
		    case HIDE :
		        if(!(parents.size() == 1))
		            throw new InternalSvaceProjectException("commit with multiple parents");
		        result = new HideWarnCommit(warnHash, chainTail, metaData, data);
		        break;
		    case ATTRIBUTE :
		        if(!(parents.size() == 1))
		            throw new InternalSvaceProjectException("commit with multiple parents");
		        result = new AttributeWarnCommit(AttributeWarnCommit.decodeData(data),warnHash, chainTail, metaData);
		        break;
		    default:
		        throw new InternalSvaceProjectException("We forgot to support "+ resType + " commit type somewhere");
		}
		
		return result;
	}
	
	public static WarnCommit errorWarnCommit(String message) {
		return null;
	}
	
	public static PreparedStatement prepareLoadStatement(Connection conn, String commitTable) throws SQLException{
	// The table name is inserted into the SQL text as given, while the hash is bound later as
	// parameter 1 by loadCommit.
	String query = "SELECT * FROM " + commitTable + " WHERE hash=?";

        return conn.prepareStatement(query);
    }

    /**
     * Reuses a statement from prepareLoadStatement and returns null when no row matches; otherwise
     * it decodes only the first row. Any failure from fromRS is printed and turned into null, and
     * once opened the result set is closed in every case.
     */
    public static SvaceObject loadCommit(PreparedStatement loadCommitStatement, String asciiHash) throws SQLException {
    	loadCommitStatement.clearParameters();
    	
    	loadCommitStatement.setString (1, asciiHash);
    	
    	ResultSet res = null;
    	try {
	    	res = loadCommitStatement.executeQuery ();
	    	
	    	if( !res.isBeforeFirst () ) {
	    		return null;
	    	}

	    	res.next ();
	    	
	    	try {
	    		WarnCommit result = WarnCommit.fromRS(res);
	        	return result;
	    	} catch (Exception e) {
	    		e.printStackTrace ();
	    		return null;
	    	}
    	} finally {
    		if (res != null) {
    			res.close ();
    		}
    	}
    }
    
    public abstract WarningObjectState modifyState(WarningObjectState state, DBPool pool) throws SvaceProjectException;
    
    public abstract String toString();

    /**
     * Returns the first parent, or null for a root commit with no parents.
     */
    public String getBestParent() { // do not really work for complicated cases of multiple parents
        if (parentHash.isEmpty())
        	return null;
        return parentHash.get (0);
    }
}

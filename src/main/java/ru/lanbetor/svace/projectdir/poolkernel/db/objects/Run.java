/*
 * Models one analysis run as a hashed object: metadata, a name, hashes of the previous run and of
 * the source build, and warning states grouped by triaged status. A run is either built empty and
 * filled through register, decoded from a byte stream, or loaded from SQL tables with loadRun.
 * getStream encodes it in the layout that the stream constructor reads back, and fold digests that
 * stream to set the hash. getSize adds up the same parts without building the stream, and
 * getClosure yields the trace hashes of the warnings.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.AbstractSvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.util.containers.Multimap;

public class Run extends AbstractSvaceObject {
	public final InfoData metaData;
	public final String name;
	/**
	 * previousRun stays null when the constructor receives no parent hash text.
	 */
	public final SvaceHash previousRun, sourceData;
	/**
	 * Scratch buffer for getStream: it is reset before each status group and copied out with
	 * toByteArray, so chunks already returned are not overwritten.
	 */
	private final ByteArrayOutputStream result;

	/**
	 * Warning states keyed by the status each had in this run; both the counts and the encoded
	 * stream come from it.
	 */
	private final Multimap<TriagedStatus, WarningObjectSystemState> stats;
    /**
     * Database key of the run row; loadRun fills it from internal_build_id, and the other
     * constructors leave it at 0.
     */
    public int internalID;

	/**
	 * Starts with an empty multimap, to be filled through register.
	 */
	protected Run(InfoData metaData, String name, String previousRun, SvaceHash sourceBuild) throws InternalSvaceProjectException {
		this(metaData, name, previousRun, sourceBuild, Multimap.createInstance());
	}

	public Run(InfoData metaData, String name, String previousRun, SvaceHash sourceBuildHash, Multimap<TriagedStatus, WarningObjectSystemState> data) throws InternalSvaceProjectException {
		
		this.metaData = metaData;
		this.name = name;
		
		this.sourceData = sourceBuildHash;
		
		// The parent hash arrives as text and is parsed as an ANALYSIS_RESULTS_V2 hash; null means
		// the run has no parent.
		this.previousRun = previousRun==null ? null : SvaceHash.makeSvaceHash(previousRun, SvaceObjectsType.ANALYSIS_RESULTS_V2);
		
		stats = data;
                
		result = new ByteArrayOutputStream();
	}

	public int getNewWarningsNum() {
		return getNum(TriagedStatus.NEW);
	}

	/**
	 * Active old warnings were seen before and either stayed in place (REMAINING) or moved
	 * (MOVED); REAPPEARED ones are counted separately by getOldWarningsInactiveNum.
	 */
	public int getOldWarningsActiveNum() {
		return getNum(TriagedStatus.REMAINING)+getNum(TriagedStatus.MOVED);
	}

	
	public int getDisappearedWarningsNum() {
		return getNum(TriagedStatus.FIXED);
	}

	/**
	 * The total adds new, active old and reappeared warnings, and the moved figure is active old
	 * minus REMAINING, which equals the MOVED count; e.g. 3 new, 5 remaining, 2 moved and 1
	 * reappeared print 11 total, 8 old, 1 not on the previous run, 2 moved and 5 in place.
	 */
	@Override
	public String toString() {
		return String.format("%d total warnings: %d new, %d old (%d of which didn't appear on the previous run).%n%d warnings disappeared (or were disabled during analysis).%nOf the warnings also detected on the previous run,%n%d have moved, %d remain at the same locations.",
							 getNewWarningsNum()+getOldWarningsActiveNum()+getOldWarningsInactiveNum(),
							 getNewWarningsNum(),
							 getOldWarningsActiveNum()+getOldWarningsInactiveNum(),
                             getOldWarningsInactiveNum(),
                             getDisappearedWarningsNum(),
							 getOldWarningsActiveNum()-getSameLocationWarningsNum(),
							 getSameLocationWarningsNum()
		);
	}

	public int getSameLocationWarningsNum() {
		return getNum(TriagedStatus.REMAINING);
	}

	public int getOldWarningsInactiveNum() {
		return getNum(TriagedStatus.REAPPEARED);
	}

	public void register(WarningObjectSystemState wid, TriagedStatus status) {
		stats.put(status, wid);
	}

	/**
	 * Returns 0 for a status never registered, whereas get returns null in that case rather than
	 * an empty set.
	 */
	public int getNum(TriagedStatus status) {
		Set<WarningObjectSystemState> data = stats.getValueSet(status);
		if(data==null) return 0;
		return data.size();
	}

	/**
	 * Callers must handle null for a status with no warnings; a non-null result cannot be
	 * modified.
	 */
	public Set<WarningObjectSystemState> get(TriagedStatus sts){		
		Set<WarningObjectSystemState> data = stats.getValueSet(sts);
		if(data==null) return null;
		return Collections.unmodifiableSet(data);
	}


	@Override
	public SvaceObjectsType getType() {
		return SvaceObjectsType.ANALYSIS_RESULTS_V2;
	}

	@Override
	public Iterable<SvaceHash> getClosure() {
		// The warning iterator is taken once, when getClosure is called, so every iterator
		// returned by this Iterable advances the same underlying cursor.
		final Iterator<WarningObjectSystemState> data = stats.allValueSet().iterator();
		return new Iterable<SvaceHash>(){
			@Override
			public Iterator<SvaceHash> iterator() {
				return new Iterator<SvaceHash>(){
					// Removal is ignored; the warning states are left unchanged.
					@Override
					public void remove() { }

					@Override
					public SvaceHash next() {
						try {
							// Each warning state contributes the hash of its trace set; if that
							// hash cannot be built, the element is null instead of an exception.
							return SvaceHash.makeSvaceHash(data.next().getTraceSet(), SvaceObjectsType.WARNING_TRACE);
						} catch (InternalSvaceProjectException ex) {
							return null;
						}
					}

					@Override
					public boolean hasNext() {
						return data.hasNext();
					}
				};
			}
		};
	}

	@Override
	public InputStream getStream() throws SvaceProjectException {
		// Emits the encoding as a chain of byte arrays: first the serialized metadata, then the
		// pieces below, in the order the stream constructor reads them.
		return new ByteArraysConcatStream(metaData.serialize()){
			//State of this byte source - really transition numbers
			Iterator<Map.Entry<TriagedStatus, Set<WarningObjectSystemState>>> iterator;
			Map.Entry<TriagedStatus, Set<WarningObjectSystemState>> entry=null;
			// Tracks calls to getNextSource: 0 gives the basic run data, 1 the status count, 2
			// prepares the iterator, and 3 gives one status group per call.
			int state = 0;

			@Override
			@SuppressWarnings("fallthrough")
			protected byte[] getNextSource() throws IOException {
				// state++ advances after each call; case 2 falls through into case 3, and case 3
				// sets state back to 3 so each later call returns the next status group until the
				// iterator runs out.
				switch(state++){
					//Basic run data
					case 0:
						byte[] nameData = Utils.toUTF8(Run.this.name);
						// The layout is a 4-byte big-endian name length, the UTF-8 name bytes,
						// then the previousRun and sourceData hashes; e.g. the name "abc" takes
						// 4+3 bytes before the hashes.
						ByteBuffer buf = ByteBuffer.allocate(
							4+nameData.length+Serialization.hashSize(Run.this.previousRun)+Serialization.hashSize(Run.this.sourceData)
						).order(ByteOrder.BIG_ENDIAN);
						buf.putInt(nameData.length);
						buf.put(nameData);
						buf.put(Serialization.writeSvaceHash(Run.this.previousRun));
						buf.put(Serialization.writeSvaceHash(Run.this.sourceData));
						return buf.array();
					//Warning data: writing number of warning states (a.k.a. sorts of triagement status)
					case 1:
						buf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
						// Number of distinct statuses; the reader loops this many times over
						// status groups.
						buf.putInt(stats.keySet().size());
						return buf.array();
					//Warning data: preparing an iterator over warning set
					case 2: iterator = stats.entrySet().iterator();
					//Warning data: writing warning sets
					case 3: {state=3;
							if(iterator.hasNext()){
								entry = iterator.next();
								result.reset();
								// Each group header is 5 bytes: the 1-byte status ID and a 4-byte
								// count of the serialized warning states that follow it.
								buf = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
								buf.put(entry.getKey().toID());
								buf.putInt(entry.getValue().size());
								result.write(buf.array());
								for(WarningObjectSystemState s : entry.getValue()){
									result.write(s.serialize());
								}
								return result.toByteArray();
							} else {
								// No status groups are left, so this source produces no more
								// bytes.
								return null;
							}
					}

					default: return null;
				}
			}

		};
	}

	/**
	 * Decodes the layout written by getStream; size is the encoded length when known, and a
	 * negative size skips the name-length bound.
	 */
	public Run(SvaceHash hash, InputStream dataStream, long size) throws InternalSvaceProjectException{
		try {
			DataInputStream data = new DataInputStream(dataStream);

			this.metaData = new InfoData(data);

			int nameLength = data.readInt();
			// Rejects a negative name length, or one larger than the whole object (e.g. 200 with
			// size 100), before the buffer is allocated.
			if(nameLength < 0 || (size >= 0 && nameLength > size)){
				throw new IOException("Invalid run name length: "+nameLength);
			}
			byte[] namebuf = new byte[nameLength];
			data.readFully(namebuf);
			name = Utils.fromUTF8(namebuf);

			previousRun = Serialization.readSvaceHash(data, SvaceObjectsType.ANALYSIS_RESULTS_V2);
			sourceData  = Serialization.readSvaceHash(data, SvaceObjectsType.SOURCE_BUILD);
			// The hash is taken as given, not recomputed from the bytes read.
			this.hash = hash;

			int keynum = data.readInt();
			stats = Multimap.createInstance();
			// Post-decrement runs the loop exactly keynum times, and zero times for a zero or
			// negative count; the inner loop reads num4sts states the same way.
			while(keynum-->0){
				TriagedStatus sts = TriagedStatus.fromID(data.readByte());
				int num4sts = data.readInt();
				while(num4sts-->0){
					register(WarningObjectSystemState.deserialize(data), sts);
				}
			}
			result = new ByteArrayOutputStream();
		} catch (IOException e) {
			// Any read failure above, including a bad name length, is reported as
			// InternalSvaceProjectException.
			throw new InternalSvaceProjectException("Failed to read db objects from network", e);
		}
	}

	@Override
	public long getSize() throws SvaceProjectException {
		try {
			// Adds the same parts getStream writes: metadata size, the 4-byte name length, the
			// name bytes, both hashes, the 4-byte status count and 5 header bytes per status
			// group; the 5L keeps that product in long arithmetic.
			long result = metaData.getSize()+4+Utils.toUTF8(name).length+Serialization.hashSize(previousRun)+Serialization.hashSize(sourceData)+
					4+stats.keySet().size()*5L;
			// Each warning state is serialized just to measure it, so this costs about as much as
			// encoding the warnings.
			for(WarningObjectSystemState st : stats.allValueSet()){
				result += st.serialize().length;
			}
			return result;
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Unexpected problem while serializing: "+e.getMessage());
		}
	}

	/**
	 * Sets hash to the digest of the whole getStream output, read in 1024-byte chunks; a register
	 * call made after fold is not reflected in the hash.
	 */
	public void fold() throws SvaceProjectException {
		MessageDigest md = SvaceHash.createDigest();
		int read;
		InputStream data = getStream();
		byte[] buf = new byte[1024];
		try {
			while((read=data.read(buf))!=-1){
				md.update(buf, 0, read);
			}
		} catch (IOException e) {
			throw new SvaceProjectException("failed to process run data", "suffer", e);
		}

		hash = SvaceHash.makeSvaceHash(md, SvaceObjectsType.ANALYSIS_RESULTS_V2);
	}

	/**
	 * The full query returns one row per warning of the run, with the run-list columns repeated on
	 * each row; the short query returns only the run-list row. Both carry internal_build_id, which
	 * loadRun reads in either mode.
	 */
	public static PreparedStatement prepareLoadStatement(Connection conn, String runListTable, String runDataTable, String warnDataTable, boolean doFullLoad) throws SQLException {
		if(doFullLoad){
			return conn.prepareStatement(
				"SELECT l.unix_time, l.user, l.build_name, l.parent_build, l.source_data, r.*, w.* "+
				" FROM "+runDataTable+" r" +
				" JOIN "+warnDataTable+" w ON w.internal_warn_id=r.internal_warn_id " +
				" JOIN "+runListTable+" l ON l.internal_build_id=r.internal_build_id WHERE l.build_id=?"
			);
		} else{
            return conn.prepareStatement(
				"SELECT l.unix_time, l.user, l.build_name, l.parent_build, l.source_data, l.internal_build_id FROM "+runListTable+" l WHERE l.build_id=?"
			);
		}
	}
        
        /**
         * Looks up only a run's database key by its hash, for use with loadInternalBuildId.
         */
        public static PreparedStatement prepareLoadIdStatement(Connection conn, String runListTable) throws SQLException {
                    return conn.prepareStatement(
				"SELECT l.internal_build_id FROM "+runListTable+" l WHERE l.build_id=?"
			);
        }

	/**
	 * Binds the run hash to the statement's single parameter and returns null when no row matches.
	 */
	public static Run loadRun(PreparedStatement loadRunStatement, String asciiHash, boolean doFullLoad) throws SQLException, InternalSvaceProjectException{
		loadRunStatement.clearParameters();
		loadRunStatement.setString(1, asciiHash);
		ResultSet res=null;
		try {
			res = loadRunStatement.executeQuery();
			// isBeforeFirst is false for an empty result, meaning no run has that hash.
			if(!res.isBeforeFirst()) return null;
			res.next();

			// Run-level columns come from the first row; in a full load they repeat on every row.
			InfoData metaData = new InfoData(res.getString("user"), new Date(res.getTimestamp("unix_time").getTime()));

			Run result = new Run(
				metaData,
				res.getString("build_name"),
				res.getString("parent_build"),
				SvaceHash.makeSvaceHash(res.getString("source_data"), SvaceObjectsType.SOURCE_BUILD)
			);
            result.internalID = res.getInt("internal_build_id");

			// The first row is already current, so the do-while registers it before advancing;
			// each warning is filed under the status it had on this build.
			if(doFullLoad){
				do {
					WarningObjectSystemState state = WarningObjectSystemState.fromResultSet(res);
					result.register(state, state.statusOnBuild);
				} while(res.next());
			}
			// The hash is set from the requested text rather than computed by fold.
			result.hash = SvaceHash.makeSvaceHash(asciiHash, SvaceObjectsType.ANALYSIS_RESULTS_V2);
			return result;
		} finally {
			if(res!=null) res.close();
		}
	}

    /**
     * Expects a statement whose one parameter is the run hash, such as one from
     * prepareLoadIdStatement; returns the first row's internal_build_id, or 0 when no run matches.
     */
    public static int loadInternalBuildId(PreparedStatement loadRunStatement, String asciiHash) throws SQLException, InternalSvaceProjectException {
            loadRunStatement.clearParameters();
		loadRunStatement.setString(1, asciiHash);

		// the result set is closed even if reading it throws
		try (ResultSet res = loadRunStatement.executeQuery()) {

			if(res.isBeforeFirst()){
				res.next();
				return res.getInt("internal_build_id");
			}
			else{
				return 0;
			}
		}
    }
}

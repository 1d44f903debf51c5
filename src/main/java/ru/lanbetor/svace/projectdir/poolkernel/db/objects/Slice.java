/*
 * Models one node in a chain of warning slices: it records the 20-byte hashes of the warning
 * commits changed relative to at most one parent slice, plus the source-build hash, the analysis
 * hash, metadata and its height in the chain. The static factories build new slices and compute
 * their identity hash through makeSvaceHash over a fixed byte layout. The ResultSet and stream
 * constructors rebuild a slice and keep the hash they are given. The concatenated diff blob is the
 * stored form, and the commit set is decoded from it on demand. getStream and the stream
 * constructor must keep the same field order.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.io.DataInputStream;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.AbstractSvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.engines.RawDBEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.Utils;

/**
 * Слайс предупреждений: набор изменённых коммитов относительно родительского слайса.
 */
public class Slice extends AbstractSvaceObject
{


    public enum SliceType
    {COMMON, RUN, SYNC}


    /**
     * Stored as its ordinal in both the database column and the stream, so reordering the enum
     * constants changes how existing data is read.
     */
    public final SliceType sliceType;
    /**
     * Distance from the root slice: a slice without a parent gets 0, and every child gets its
     * parent's height plus one.
     */
    public final long height;
    public final Collection<String> syncedTo;
    public final SvaceHash sourceData;
    public final SvaceHash buildData;
    /**
     * Filled either by the sorted-set constructor or lazily by getChangedWarnCommits. The other
     * constructors leave it empty until first asked.
     */
    final SortedSet<SvaceHash> changedCommits;
    /**
     * Concatenation of 20-byte commit hashes, so its length is always a multiple of 20 (for
     * example 60 bytes for three commits).
     */
    final byte[] diffBLOB;
    public final InfoData metaData;
    /**
     * Holds ASCII hashes of parent slices. getParents rejects more than one entry.
     */
    private final List<String> parents;


    /**
     * Builds a slice from already sorted commit hashes, so the blob and the hash follow ascending
     * hash order. A null parent makes a root with height 0 and no parents; otherwise source and
     * build come from the arguments, not the parent.
     */
    private Slice(SortedSet<SvaceHash> runCommits, Slice parent, InfoData metaData, SliceType type, SvaceHash sourceData, SvaceHash buildHash) throws InternalSvaceProjectException
    {
        ShorthandUtils.require(sourceData.getType() == SvaceObjectsType.SOURCE_BUILD);
        changedCommits = runCommits;
        diffBLOB = new byte[20 * runCommits.size()];
        int i = 0;
        for(SvaceHash commit : runCommits ) {
            System.arraycopy(commit.getByteHash(), 0, diffBLOB, i * 20, 20);
            i++;
        }
        this.metaData = metaData;
        this.parents = parent == null ? Collections.<String>emptyList() : Collections.singletonList(parent.getHash().getAsciiHash());
        this.sliceType = type;
        this.height = parent == null ? 0 : parent.height + 1;
        this.syncedTo = Collections.emptySet();
        this.sourceData = sourceData;
        this.buildData = buildHash;
        // Must run last, because makeSvaceHash reads diffBLOB, parents, sourceData, buildData and
        // metaData, which all have to be set by then.
        this.hash = makeSvaceHash(this);
    }

    private Slice(WarnCommit newCommit, Slice parentSlice, Slice.SliceType sliceType, InfoData metaData) throws InternalSvaceProjectException
    {
        this(Collections.singleton(newCommit), parentSlice, sliceType, metaData);
    }
    /**
     * Inherits height, source and build hashes from the parent slice. Unlike the sorted-set
     * constructor, the parent must not be null here.
     */
    private Slice(Collection<? extends WarnCommit> newCommits, Slice parentSlice, Slice.SliceType sliceType, InfoData metaData) throws InternalSvaceProjectException
    {
        this(newCommits, Collections.singletonList(parentSlice.getHash().getAsciiHash()), sliceType, metaData, parentSlice.height + 1, parentSlice.sourceData, parentSlice.buildData);
    }

    /**
     * Copies commit hashes into the blob in the collection's own iteration order, so the same
     * commits given in another order give a different slice hash.
     */
    private Slice(Collection<? extends WarnCommit> newCommits, List<String> parentSlices, Slice.SliceType sliceType, InfoData metaData, long height, SvaceHash sourceData, SvaceHash runHash) throws InternalSvaceProjectException
    {
        ShorthandUtils.require(sourceData.getType() == SvaceObjectsType.SOURCE_BUILD);
        changedCommits = new TreeSet<>();
        diffBLOB = new byte[20 * newCommits.size()];
        int i = 0;
        for( WarnCommit newCommit : newCommits ) {
            final SvaceHash newComHash = newCommit.getHash();
            final byte[] newBytes = newComHash.getByteHash();
            System.arraycopy(newBytes, 0, diffBLOB, i * 20, 20);
            i++;
        }
        this.metaData = metaData;
        this.parents = parentSlices;
        this.sliceType = sliceType;
        this.height = height;
        this.syncedTo = Collections.emptySet();
        this.sourceData = sourceData;
        this.buildData = runHash;
        this.hash = makeSvaceHash(this);
    }
    /**Разобрать сохранение из БД*/


    public Slice(ResultSet set, RawDBEngine DBEngine) throws SQLException, InternalSvaceProjectException
    {
        changedCommits = new TreeSet<>();
        byte[] bytes = set.getBytes(5);
        // A NULL blob column becomes an empty diff, meaning a slice with no changed commits.
        diffBLOB = bytes == null ? new byte[0] : bytes;
        metaData = new InfoData(set.getString("user"), new Date(set.getTimestamp("unix_time").getTime()));
        parents = Serialization.deserializeDependenciesString(set.getString("parent_hash"));
        hash = SvaceHash.makeSvaceHash(set.getString(1), SvaceObjectsType.WARNINGS_SLICE);
        sliceType = Slice.SliceType.values()[set.getInt(6)];
        // A stored 0 marks the closure as partial, and any other value marks it as complete.
        setClosureStatus(set.getInt(7) == 0 ? SvaceObject.ClosureStatus.PARTIAL : SvaceObject.ClosureStatus.COMPLETE);
        height = set.getLong(8);
        syncedTo = Serialization.deserializeDependenciesString(set.getString(9));
        sourceData = SvaceHash.makeSvaceHash(set.getString(10), SvaceObjectsType.SOURCE_BUILD);
        buildData = SvaceHash.makeSvaceHash(set.getString(11), SvaceObjectsType.ANALYSIS_RESULTS_V2);
    }


    /**
     * Digests the diff blob, then each parent's UTF-8 ASCII hash, then the source hash, the build
     * hash and the serialized metadata. A zero byte separates each group, so bytes cannot shift
     * from one field into the next.
     */
    private static SvaceHash makeSvaceHash(Slice slice) throws InternalSvaceProjectException
    {
        MessageDigest md = SvaceHash.createDigest();
        md.update(slice.diffBLOB);
        md.update((byte) 0);
        for( String parent : slice.getParents() ) {
            md.update(Utils.toUTF8(parent));
        }
        md.update((byte) 0);
        md.update(slice.sourceData.getByteHash());
        md.update((byte) 0);
        md.update(slice.buildData.getByteHash());
        md.update((byte) 0);
        md.update(slice.metaData.serialize());
        return SvaceHash.makeSvaceHash(md, SvaceObjectsType.WARNINGS_SLICE);
    }

    @Override
    public SvaceObjectsType getType()
    {
        return SvaceObjectsType.WARNINGS_SLICE;
    }



    /**
     * Decodes the blob into hashes on the first call only: a 60-byte blob yields three hashes,
     * taken at offsets 0, 20 and 40. It returns the internal set itself, not a copy.
     */
    public SortedSet<SvaceHash> getChangedWarnCommits()
    {
        if(changedCommits.isEmpty() && diffBLOB.length != 0) {
            for( int i = 0; i < diffBLOB.length; i += 20 ) {
                changedCommits.add(SvaceHash.makeSvaceHash(diffBLOB, i, SvaceObjectsType.WARNING_COMMIT));
            }
        }
        return changedCommits;
    }


    /**
     * Lists the hashes this slice depends on. All changed warning commits come first, then the
     * source hash, the build hash and any parent slice hashes.
     */
    @Override
    public Iterable<SvaceHash> getClosure()
    {
        return new Iterable<SvaceHash>() {
            // Filled once per Iterable in the initializer below. An exception while converting
            // parent hashes leaves the list with only source and build.
            final LinkedList<SvaceHash> dataProvider = new LinkedList<>();

            {
                dataProvider.add(sourceData);
                dataProvider.add(buildData);
                try {
                    for( String parent : getParents() ) {
                        dataProvider.add(SvaceHash.makeSvaceHash(parent, SvaceObjectsType.WARNINGS_SLICE));
                    }
                } catch( Exception ignored ) {
                }
            }

            @Override
            public Iterator<SvaceHash> iterator()
            {
                return new Iterator<SvaceHash>() {
                    Iterator<SvaceHash> wrappedCommits = getChangedWarnCommits().iterator();
                    Iterator<SvaceHash> wrappedData = dataProvider.iterator();
                    // Switches iteration from commits to the data list. Only hasNext flips it, so
                    // callers must call hasNext before each next for the change-over to happen.
                    boolean commitsProvided = false;

                    @Override
                    public boolean hasNext()
                    {
                        if( !wrappedCommits.hasNext() )
                            commitsProvided = true;
                        if( !wrappedData.hasNext() && !wrappedCommits.hasNext() ) {
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public SvaceHash next()
                    {
                        if( commitsProvided ) {
                            return wrappedData.next();
                        } else {
                            return wrappedCommits.next();
                        }
                    }

                    @Override
                    public void remove()
                    {

                    }
                };
            }
        };
    }

    @Override
    public long getSize() throws SvaceProjectException
    {
        // Adds up fixed widths: 21 bytes per synced or parent entry, 4 and 8 for the blob length
        // and the height, one-byte fields, 20 bytes each for the source and build hashes, plus the
        // blob and metadata sizes.
        return syncedTo.size() * (20L + 1) + //синхронизированные слайды
            4 + //длина diffBLOB
            8 + //height
            diffBLOB.length +
            metaData.getSize() +
            parents.size() * (20 + 1) +
            1 +
            1 + //sliceType;
            20 + //sourceData
            20 + //buildData
            1;
    }

    @Override
    public InputStream getStream() throws SvaceProjectException
    {
        // Header of 12 bytes: height as an 8-byte big-endian long, then the diff length as a
        // 4-byte int. The stream constructor reads it back in the same way.
        final byte[] init = ByteBuffer.allocate(12).putLong(height).putInt(diffBLOB.length).array();
        final byte[] parentHashBytes = Serialization.serializeDependenciesBytes(parents);
        final byte[] syncedBytes = Serialization.serializeDependenciesBytes(syncedTo);
        final byte[] infoBytes = metaData.serialize();
        return new ByteArraysConcatStream(init) {
            int pointer = 0;

            @Override
            protected byte[] getNextSource()
            {
                // Each call returns the next section in order: blob, metadata, parents, type byte,
                // source hash, build hash, synced list. After the seventh section it returns null,
                // which ends the stream.
                pointer++;
                switch (pointer) {
                    case 1:
                        return diffBLOB;
                    case 2:
                        return infoBytes;
                    case 3:
                        return parentHashBytes;
                    case 4:
                        return new byte[]{(byte) sliceType.ordinal()};
                    case 5:
                        return sourceData.getByteHash();
                    case 6:
                        return buildData.getByteHash();
                    case 7:
                        return syncedBytes;
                    default:
                        return null;
                }
            }
        };
    }

    /**
     * Создание из потока
     */
    public Slice(SvaceHash hash, InputStream dataStream, long size) throws SvaceProjectException
    {
        try {
            final DataInputStream stream = new DataInputStream(dataStream);
            this.hash = hash;
            final byte[] lengthsBytes = new byte[12];
            stream.readFully(lengthsBytes);
            final ByteBuffer lengths = ByteBuffer.wrap(lengthsBytes);
            this.height = lengths.getLong();
            final int diffLength = lengths.getInt();
            // Rejects negative lengths, lengths not divisible by 20, and, when size is known
            // (non-negative), lengths larger than the bytes left after the header. For example,
            // with size 100 a length of 100 fails because only 88 bytes remain.
            if( diffLength < 0 || diffLength % 20 != 0 || (size >= 0 && diffLength > size - lengthsBytes.length) ) {
                throw new IOException("Invalid warning set diff length: " + diffLength);
            }
            diffBLOB = new byte[diffLength];
            stream.readFully(diffBLOB);
            changedCommits = new TreeSet<>();
            metaData = new InfoData(stream);
            parents = Collections.unmodifiableList(Serialization.deserializeDependenciesBytes(stream, SvaceObjectsType.WARNINGS_SLICE));
            final int type = stream.readByte();
            this.sliceType = Slice.SliceType.values()[type];
            this.sourceData = SvaceHash.fromStream(SvaceObjectsType.SOURCE_BUILD, stream);
            this.buildData = SvaceHash.fromStream(SvaceObjectsType.ANALYSIS_RESULTS_V2, stream);
            this.syncedTo = Collections.unmodifiableList(Serialization.deserializeDependenciesBytes(stream, SvaceObjectsType.WARNINGS_SLICE));
        } catch( IOException e ) {
            // Every read failure, including the length check above, reaches callers as this
            // exception.
            throw new InternalSvaceProjectException("Failed to read warning set from network", e);
        }
    }

    public byte[] getBLOBDiff()
    {
        return diffBLOB;
    }

    /**
     * Создание слайда, соответствующего набору проверок - общий случай
     *
     * @param runWarnSet предупреждения, к которым применялся прогон
     * @param oldSlice   старый слайд, от которого происходит изменение
     * @param metaData   метаданные
     */
    public static Slice makeRunSlice(List<WarnCommit> runWarnSet, Slice oldSlice, InfoData metaData, SvaceHash sourceData, Run result) throws InternalSvaceProjectException
    {
        return makeMultiSlice(runWarnSet, oldSlice, metaData, SliceType.RUN, sourceData, result.getHash());
    }

    /**
     * Создание слайда, соответствующего набору событий - общий случай
     *
     * @param runWarnSet предупреждения, к которым применялся прогон
     * @param oldSlice   старый слайд, от которого происходит изменение
     * @param metaData   метаданные
     */
    public static Slice makeMultiSlice(List<? extends WarnCommit> runWarnSet, Slice oldSlice, InfoData metaData, SliceType type, SvaceHash treeHash, SvaceHash buildHash) throws InternalSvaceProjectException
    {
        // A TreeSet drops duplicate commits and sorts them, so the same commits in any list order
        // produce the same slice hash.
        TreeSet<SvaceHash> hashes = new TreeSet<>();
        for( WarnCommit cmt : runWarnSet ) {
            hashes.add(cmt.getHash());
        }
        return new Slice(hashes, oldSlice, metaData, type, treeHash, buildHash);
    }

    /**
     * Выгрузка слайда по хэшу
     *
     * @param loadSliceStmnt    подготовленный запрос для загрузки слайдов
     * @param rawDBEngine  движок
     * @param sliceHash    ASCII-хэш слайда
     * @return выгруженный слайд (или null)
     */
    public static Slice loadSlice(PreparedStatement loadSliceStmnt, String sliceHash, RawDBEngine rawDBEngine) throws SQLException
    {
        loadSliceStmnt.clearParameters();
        loadSliceStmnt.setString(1, sliceHash);
        ResultSet res = null;
        try {
            res = loadSliceStmnt.executeQuery();
            if( !res.isBeforeFirst() )
                return null;
            res.next();
            try {
                return new Slice(res, rawDBEngine);
            } catch( Exception e ) {
                e.printStackTrace();
                return null;
            }
        } finally {
            if( res != null )
                res.close();
        }
    }

    /**
     * Подготовка загрузки сохранений
     *
     * @return подготовленный запрос для загрузки сохранений
     */
    public static PreparedStatement prepareLoadStatement(Connection conn, String slice_table) throws SQLException
    {
        // The table name is joined into the SQL text, and only the hash is a bound parameter.
        return conn.prepareStatement("SELECT * FROM " + slice_table + " WHERE hash=?");
    }


    /**
     * Создание слайда, соответствующего новому коммиту
     *
     * @param newCommit    добавляемый коммит
     * @param oldSlice     предыдущий слайд
     * @param type         тип данного слайда
     * @return новый слайд
     */
    public static Slice makeCommitSlice(WarnCommit newCommit, Slice oldSlice, SliceType type, InfoData metaData) throws InternalSvaceProjectException
    {
        // Requires a parent slice and a commit whose parents list is non-null. Otherwise it throws
        // before any slice is built.
        if( oldSlice == null || newCommit.getParents() == null ) {
            throw new InternalSvaceProjectException("Trying to create new commit on empty " +
                "warnings set (since no parent slice or parent commit were present)");
        }
        return new Slice(newCommit, oldSlice, type, metaData);
    }

    /**
     * Создание слайда, соответствующего набору новых коммитов.
     * Общий случай, когда тип указан явно.
     *
     *     @see Slice#makeMultiSlice(List, Slice, InfoData, Slice.SliceType, SvaceHash, SvaceHash)
     */
    public static Slice makeCommitsSlice(Collection<WarnCommit> newCommits, Slice oldSlice, SliceType type) throws InternalSvaceProjectException
    {
        // Takes the metadata of the first commit for the whole slice. An empty collection makes
        // next() throw NoSuchElementException before any checks run.
        InfoData metaData = newCommits.iterator().next().metaData;
        boolean hasNullParent = false;
        for ( WarnCommit comm : newCommits ) {
            hasNullParent = hasNullParent || (comm.getParents() == null);
        }
        if (oldSlice == null || hasNullParent) {
            throw new InternalSvaceProjectException("Trying to create new commits on empty " +
            "warnings set (since no parent slice or parent commit were present)");
        }
        return new Slice(newCommits, oldSlice, type, metaData);
    }

    /**
     * Создание слайда, соответствующего набору синхронизации.
     */
    public static Slice makeSyncSlice(Collection<MergeWarnCommit> newCommits, Slice parentSlice, InfoData metaData) throws InternalSvaceProjectException
    {
        // The parent slice must not be null, because the delegated constructor reads its hash,
        // height, source and build data.
        return new Slice(newCommits, parentSlice, SliceType.SYNC, metaData);
    }

    /**
     * The one-parent limit applies wherever parents are walked, including hashing and closure
     * listing.
     */
    public Iterable<String> getParents()
    {
        if( parents.size() > 1 ) {
            throw new RuntimeException("Svace internal error: found Event (Slice) with multiple " +
                "ancestors. Currently we do not support this.");
        }
        return parents;
    }

    /**
     * Starts below every valid height, so the first slice always wins and ties keep the earlier
     * argument. An empty argument list returns null.
     */
    public static Slice maxheight(Slice... pretendents)
    {
        long max = -1;
        Slice result = null;
        for( Slice s : pretendents ) {
            if( s.height > max ) {
                max = s.height;
                result = s;
            }
        }
        return result;
    }

    public static Slice minheight(Slice... pretendents)
    {
        // -1 marks that no minimum has been seen yet, so the first slice is always taken. After
        // that, only a strictly lower height replaces it.
        long min = -1;
        Slice result = null;
        for( Slice s : pretendents ) {
            if( s.height < min || min < 0 ) {
                min = s.height;
                result = s;
            }
        }
        return result;
    }

}

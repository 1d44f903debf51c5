/*
 * Maps each one-byte object type code to an enum constant that records the pool receiving objects
 * of that type and whether they are stored as plain files. Reading an object means looking up its
 * code with getType and then calling generate with the hash, stream and size. Every non-file
 * constant overrides generate with its own parser, while file constants use the default, which
 * wraps the stream in a RealFileObject. The static initializer checks the codes against the
 * allowed and banned lists as the class loads, so an inconsistent table fails at startup instead
 * of at read time. The checkType methods assert that objects or hashes carry the expected type.
 */
package ru.lanbetor.svace.projectdir.objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.implementations.AnalyzedCXXCompilation;
import ru.lanbetor.svace.projectdir.objects.implementations.AnalyzedJavaCompilation;
import ru.lanbetor.svace.projectdir.objects.implementations.JavacResult;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceTaskObject;
import ru.lanbetor.svace.projectdir.objects.implementations.TaskCompletionObject;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.poolkernel.PoolType;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.TraceObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Enumeration that determines Svace objects types.
 *
 * Each type has a unique byte code; codes of removed types are kept in the banned list.
 * Svace error if value with duplicate code is created.
 *
 */
public enum SvaceObjectsType {
    /**
     * The first argument is the persisted type code. A body after a constant overrides generate,
     * hasDependencies or shouldCloseStream, whose defaults are the base generate, true and true. A
     * new constant's code must also be added to allowedList, or class loading fails.
     */
    BINARY_FILE (                   0x00, PoolType.IR, true) { @Override public boolean hasDependencies() { return false; } @Override public boolean shouldCloseStream() { return false; } },
    SOURCE_FILE (                   0x01, PoolType.SOURCECODE, true) { @Override public boolean hasDependencies() { return false; } @Override public boolean shouldCloseStream() { return false; } },
    SOURCE_TREE (                   0x02, PoolType.SOURCECODE, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return TreeObject.createTreeObject(hash, stream, size);
        } },
    BUILD  (                        0x05, PoolType.IR, false){
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new SvaceBuild(hash, stream, size);
        }
    },
    TASK(                           0x06, PoolType.DATAFILES, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return SvaceTaskObject.create(hash, stream, size);
        }
    },
    ANALYSIS_RESULTS_V1(            0x07, PoolType.DATAFILES, true),
    SVACE_LOG(                      0x08, PoolType.DATAFILES, true) { @Override public boolean hasDependencies() { return false; }},
    TASK_COMPLETION(                0x09, PoolType.DATAFILES, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new TaskCompletionObject(hash, stream, size);
        }
    },
    WARNINGS_SLICE(                 0x0a, PoolType.HISTORYDB, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new Slice(hash, stream, size);
        }
    },
    WARNING_COMMIT(                 0x0b, PoolType.HISTORYDB, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return WarnCommit.make(hash, stream, size);
        }
    },
    WARNING_TRACE(                  0x0d, PoolType.HISTORYDB, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return TraceObject.make(hash, stream, size);
        }
    },
    CLANG_PLIST_FILE(               0x0e, PoolType.IR, true),
    UNUSED_NOW(                     0x0f, PoolType.IR, true),
    RUNLINK_INFO_FILE(              0x10, PoolType.IR, true),
    SOURCE_PATH_FILE(               0x11, PoolType.IR, true),
    DXR(                            0x15, PoolType.DATAFILES, true),
    SOURCE_BUILD(                   0x16, PoolType.DATAFILES, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new SourceBuild(hash, stream, size);
        }
    },
    ANALYSIS_RESULTS_V2(            0x17, PoolType.HISTORYDB, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new Run(hash, stream, size);
        }
    },
    JAVAC_RESULT(                   0x18, PoolType.IR, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new JavacResult(hash, stream, size);
        }
    },
    SOURCE_META_DATA(               0x1b, PoolType.DATAFILES, true),
    CSA_CMD(                        0x1c, PoolType.DATAFILES, true) { @Override public boolean hasDependencies() { return false; }},
    ANALYZED_JAVA_COMPILATION(      0x1e, PoolType.DATAFILES, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new AnalyzedJavaCompilation.WrappedObject(hash, stream, size);
        }
    },
    ANALYZED_CXX_COMPILATION(       0x1f, PoolType.DATAFILES, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new AnalyzedCXXCompilation.WrappedObject(hash, stream, size);
        }
    },
    CS_COMPILATION(0x20, PoolType.IR, true) { @Override public boolean hasDependencies() { return false; } },
    EVENT_LOG(                      0x21, PoolType.IR, true),
    /**
     * Parsed with the same JavacResult class as JAVAC_RESULT, but stored under its own code.
     */
    KOTLINC_RESULT(                 0x22, PoolType.IR, false) {
        SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
            return new JavacResult(hash, stream, size);
        }
    },
    GO_MODULE(                      0x23, PoolType.IR, true) { @Override public boolean hasDependencies() { return false; } @Override public boolean shouldCloseStream() { return false; } },
    GO_CALL_GRAPH(                  0x24, PoolType.IR, true) { @Override public boolean hasDependencies() { return false; } @Override public boolean shouldCloseStream() { return false; } },
    GOA(                  0x25, PoolType.IR, true) { @Override public boolean hasDependencies() { return false; } },
    ANALYSIS_RESULTS_V3_ZIP(        0x26, PoolType.DATAFILES, true);

    /**
     * Codes that no constant may use; if any constant's code appears here, the initializer throws.
     */
    private static final byte[] bannedList = {0x3, 0x4, 0xc, 0x19, 0x1a, 0x1d};
    /**
     * Must match the set of constant codes exactly, in both directions: every constant's code must
     * be listed, and every listed code must belong to a constant.
     */
    private static final byte[] allowedList = {0x0, 0x1, 0x2, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xd, 0xe, 0xf, 0x10, 0x11, 0x15, 0x16, 0x17, 0x18, 0x1b, 0x1c, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26};

    private final byte code;
    public final PoolType receivingPool;

    /**
     * Whether objects of this type are stored as plain files.
     */
    public final boolean isFile;

    /**
     * Filled in the static block below, which runs after all constants are constructed; getType
     * relies on it.
     */
    private static final Map<Byte, SvaceObjectsType> b2eMap = CollectionUtils.createHashMap();

    SvaceObjectsType(int code, PoolType rp, boolean isFile) {
        // The cast keeps the low 8 bits, so a code above 0x7F would be stored as a negative byte;
        // all current codes are at most 0x26.
        this.code = (byte)code;
        receivingPool = rp;
        this.isFile = isFile;
    }
    /**
     * Returns the boxed Byte so it can be used directly as a b2eMap key.
     */
    public Byte getCode() { return code; }

    static {
        // binarySearch below needs a sorted array; sorting here lets entries be added out of
        // order.
        Arrays.sort(SvaceObjectsType.allowedList);
        boolean broken = false;
        for (SvaceObjectsType val :  SvaceObjectsType.values()) {
            // put returns the previous mapping, so a non-null result means two constants share a
            // code. The error is deferred so that banned-code hits and duplicates share one
            // message.
            if (SvaceObjectsType.b2eMap.put(val.getCode(), val) != null)
                broken = true;
            // Thrown inside the loop, before the duplicate check is reported, e.g. a new constant
            // with code 0x27 that is missing from allowedList.
            if (Arrays.binarySearch(SvaceObjectsType.allowedList, val.code) < 0)
                throw new RuntimeException("Svace design error: Someone created svace object type and did not updated allowed/banned lists. "
                        + "This is Svace developer's error and must not happen in release.");
        }
        // A banned code found in the map is reported as a duplicate signature.
        for (byte val : SvaceObjectsType.bannedList)
            if (b2eMap.containsKey(val)) {
                broken = true;
                break;
            }
        if (broken)
            throw new RuntimeException("Svace design error: multiple svace object types have same signature. "
                    + "This is Svace developer's error and must not happen in release.");

        // Reverse check: deleting GOA while 0x25 is still in allowedList makes class loading fail
        // here; the code must be moved to bannedList instead.
        for (byte val : SvaceObjectsType.allowedList)
            if (!b2eMap.containsKey(val))
                throw new RuntimeException("Svace design error: Someone removed svace object type and did not updated allowed/banned lists. "
                        + "This is Svace developer's error and must not happen in release.");
    }

    /**
     * Unknown codes, including banned ones such as 0x03, are not in the map and raise IOException
     * rather than returning null.
     */
    public static SvaceObjectsType getType(Byte type_id) throws IOException {
        if (!SvaceObjectsType.b2eMap.containsKey(type_id))
            throw new IOException("Svace tried to deserialize unknown object, probably from uncompatible Svace version.");
        return SvaceObjectsType.b2eMap.get(type_id);
    }

    /**
     * Only file constants reach this default, because every constant with isFile false overrides
     * generate.
     */
    SvaceObject generate(SvaceHash hash, InputStream stream, long size) throws SvaceProjectException {
        ShorthandUtils.checkStrict(isFile);
        return new RealFileObject(hash, stream, size);
    }

    /**
     * Returns true if object list required for this object.
     */
    public boolean hasDependencies() {
        // Overridden to false by source, binary, log, CSA command, C# compilation and Go
        // constants.
        return true;
    }
    /**
     * Returns true if object's inputStream must be closed after reading.
     */
    public boolean shouldCloseStream() {
        // Overridden to false by BINARY_FILE, SOURCE_FILE, GO_MODULE and GO_CALL_GRAPH.
        return true;
    }

    public void checkType(SvaceObject obj) {
        // Throws AssertionError explicitly, so the check runs even when JVM assertions are
        // disabled.
        this.ensureEqualTo(obj.getType());
    }

    public void checkType(SvaceHash hash) {
        this.ensureEqualTo(hash.getType());
    }

    /**
     * Stops at the first mismatching hash; an empty collection passes.
     */
    public void checkType(Collection<SvaceHash> hashes) {
        for (SvaceHash hash : hashes)
            this.checkType(hash);
    }

    private void ensureEqualTo(SvaceObjectsType otherType) {
        if (otherType != this)
            throw new AssertionError("expected "+this+", got " + otherType);
    }
}

/*
 * Holds a warning commit recording that an issue appeared in an analysis run: the file hash,
 * normalized location, warning class, analyzer message, details, function name and trace set hash.
 * One constructor takes these values from a WarningRecord and serializes them at once. The other
 * constructor parses a stored byte array in the same field order that getData writes. Both
 * constructors fill data before computing hash, so getData then returns the cached array instead
 * of serializing again. getClosure adds the trace set hash to the inherited closure, and
 * modifyState builds the next warning state from this commit.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectSystemState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectUserState;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Warning commit that signals that some issue appeared in analysis results
 */
public class RunWarnCommit extends WarnCommit {
    /**
     * Serialized form of the fields below. It is null only inside the first constructor until
     * getData has filled it.
     */
    private final byte[] data;
    
    private final String actualFilehash;
    private final NormalizedFileLocation nLoc;
    private final SvaceHash traceSetID;
    private final String analyzerMessage;
    private final String warnClass;
    
    public final String warnDetails;
    public final String warnFuncName;
    
    public RunWarnCommit(WarningRecord w, String warnID, String chainTail, String actualFileHash, NormalizedFileLocation nLoc, InfoData metaData, SvaceHash traceID)
                                    throws SvaceProjectException {
        super(warnID, chainTail, metaData);
        warnClass = w.getWarningClass().getName();
        actualFilehash = actualFileHash;
        this.nLoc = nLoc;
        traceSetID = traceID;
        analyzerMessage = w.getMessage();
        warnDetails = w.getDetails();
        warnFuncName = w.getFunctionName();
        // getData runs while data is still null, so it serializes the fields set above. Every
        // field must be assigned before this line, and hash is computed only after data is set.
        data = getData();
        hash = makeSvaceHash(this);
    }
    
    public RunWarnCommit(byte[] data, String warnHash, String chainTail, InfoData metaData)
                                    throws IOException, InternalSvaceProjectException {
        super(warnHash, chainTail, metaData);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        InputStream iin = new BufferedInputStream(bin);
        // Fields are read in exactly the order getData writes them. Changing either order without
        // the other breaks reading of stored commits.
        actualFilehash = Serialization.readString(iin);
        traceSetID = Serialization.readSvaceHash(iin, SvaceObjectsType.WARNING_TRACE);
        warnClass = Serialization.readString(iin);
        analyzerMessage = Serialization.readString(iin);
        // Java evaluates arguments left to right, so these three reads take path, file name and
        // line, matching the write order in getData.
        nLoc = new NormalizedFileLocation(
            Serialization.readString(iin),
            Serialization.readString(iin),
            Serialization.readInt(iin));
        warnDetails = Serialization.readString(iin);
        warnFuncName = Serialization.readString(iin);
        this.data = data;
        hash = makeSvaceHash(this);
    }
    
    @Override public CommitType getCommitType() {
        return CommitType.RUN;
    }
    @Override public Collection<SvaceHash> getClosure() {
        Collection<SvaceHash> result = super.getClosure();
        // The trace set hash is added to the collection returned by the superclass, so the trace
        // set belongs to this commit's closure.
        result.add(traceSetID);
        return result;
    }
    
    @Override 
    public byte[] getData() throws InternalSvaceProjectException {
        if (data != null)
            return data;
        
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        OutputStream def = new BufferedOutputStream(buf);
        
        try {
            Serialization.writeString(actualFilehash, def);
            Serialization.writeSvaceHash(traceSetID, def);
            Serialization.writeString(warnClass, def);
            Serialization.writeString(analyzerMessage, def);
            Serialization.writeString(nLoc.Path, def);
            Serialization.writeString(nLoc.FileName, def);
            Serialization.writeInt(nLoc.line, def);

            Serialization.writeString(warnDetails, def);
            Serialization.writeString(warnFuncName, def);

            // Closing flushes the buffered stream into buf. Without this, toByteArray could return
            // the bytes without their buffered tail.
            def.close();
            return buf.toByteArray();
        } catch (IOException e) {
            // Any write failure is rethrown as InternalSvaceProjectException with the original
            // exception kept as the cause.
            throw new InternalSvaceProjectException("Failed to serialize data: " + e.toString(), e);
        }
    }

    @Override
    public String toString() {
        return "The issue appeared in analysis results";
    }

    public String getActualFileHash() {
        return actualFilehash;
    }

    public NormalizedFileLocation getLocation() {
        return nLoc;
    }

    public String getWarnClass() {
        return warnClass;
    }

    public String getMessage() {
        return analyzerMessage;
    }
    
    public SvaceHash getTraceSetID(DBPool pool) throws SvaceProjectException {
        return traceSetID;
    }
    
    public String getDetails() {
        // Null details, for example from a record with none, are returned as an empty string,
        // while the public field warnDetails keeps the null.
        if (warnDetails == null)
            return "";
        else
            return warnDetails;
    }

    @Override
    public WarningObjectState modifyState(WarningObjectState oldState, DBPool p) throws SvaceProjectException {
        // A null oldState, as for a warning with no earlier state, passes null for both the system
        // and user parts. Each part then builds its new state from this commit and the pool.
        return new WarningObjectState(new WarningObjectSystemState(oldState == null ? null : oldState.system, this, p), new WarningObjectUserState(oldState == null ? null : oldState.user, this, p));
    }
}

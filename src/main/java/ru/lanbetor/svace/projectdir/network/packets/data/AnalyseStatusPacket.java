/*
 * Carries analysis status updates for one task as a wire record: an int holding the Kind ordinal,
 * then a string whose layout depends on that kind. Each public constructor encodes one kind into
 * the string, and the stream constructor reads the pair back. applyToContext parses the string and
 * forwards it to the callbacks of a JoinStartedTask. Packets delivered to any other task type are
 * ignored. Both peers must share the Kind order, since only the ordinal travels.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.packets.SimpleTaskPacket;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.JoinStartedTask;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

public class AnalyseStatusPacket extends SimpleTaskPacket {
    private final String data;
    private final Kind type;

    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String COMPLETE = "complete";
    public static final String MESSAGE = "msg";
    public static final String FAIL = "fail";
    /**
     * Marker written in place of an absent hash; tryToCreateResHash turns it back into null.
     */
    private static final String NULL_HASH_ID = "NULL";

    private AnalyseStatusPacket(long taskID, Kind type, String data) {
        super(PacketType.ANALYZE_PROGRESS, taskID);
        this.data = data;
        this.type = type;
    }

    public AnalyseStatusPacket(
            SvaceInputStream stream
    ) throws IOException {
        super(PacketType.ANALYZE_PROGRESS, stream);
        // An ordinal outside Kind's range is rejected here as an IOException, instead of surfacing
        // later as an array index error.
        int kindIndex = stream.readInt();
        Kind[] kinds = Kind.values();
        if (kindIndex < 0 || kindIndex >= kinds.length) {
            throw new IOException("Unsupported analysis status kind: " + kindIndex);
        }
        this.type = kinds[kindIndex];
        this.data = stream.readString();
    }

    public AnalyseStatusPacket(long taskID, int current, int total) {
        // Progress is encoded as "current/total"; current 3 of total 10 gives "3/10", which the
        // PROGRESS case splits back into 3 and 10.
        this(taskID, Kind.PROGRESS, String.valueOf(current) + "/" + total);
    }

    public AnalyseStatusPacket(long taskID, boolean error, String message) {
        // Prefixes the text with one flag digit, so an error "disk full" becomes "1disk full". The
        // MESSAGE case strips that first character before calling readln.
        this(taskID, Kind.MESSAGE, (error ? 1 : 0) + message);
    }

    public AnalyseStatusPacket(long taskID, String failMessage) {
        this(taskID, Kind.FAIL, failMessage);
    }

    public AnalyseStatusPacket(
            long taskID,
            SvaceRunStatusCallbacks.AnalyzerState newState
    ) {
        // The receiver rebuilds the state with AnalyzerState.valueOf, so this string has to match
        // a constant name.
        this(taskID, Kind.STATUS, newState.toString());
    }

    public AnalyseStatusPacket(
            long taskID,
            SvaceHash hash,
            SvaceHash zipResHash,
            Collection<String> reportFiles
    ) {
        this(taskID, Kind.COMPLETE, formCompleteData(hash, zipResHash, reportFiles));
    }

    @Override
    protected void doSendWork(
            SvaceOutputStream stream
    ) throws IOException, InterruptedException, SvaceProjectException {
        // Only the ordinal is written, so reordering or inserting Kind constants changes how
        // existing peers read the packet.
        stream.writeInt(type.ordinal());
        stream.writeString(data);
    }

    @Override
    public void applyToContext(
            NDTalker context,
            NetworkTask assignedTask
    ) throws InterruptedException, SvaceProjectException {
        if (assignedTask instanceof JoinStartedTask) {
            JoinStartedTask task = (JoinStartedTask) assignedTask;
            SvaceRunStatusCallbacks callbacks = task.getCallbacks();
            switch (type) {
                case STATUS:
                    callbacks.statusChanged(SvaceRunStatusCallbacks.AnalyzerState.valueOf(data));
                    break;
                case PROGRESS:
                    String[] nums = data.split("/");
                    if (nums.length != 2) {
                        // A progress string without exactly one slash is dropped without notifying
                        // the callbacks.
                        return;
                    }
                    callbacks.statusUpdateHandler(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]));
                    break;
                case COMPLETE:
                    // The limit of 3 keeps everything after the second colon in parsed[2], so
                    // colons inside the file list do not add pieces.
                    String[] parsed = data.split(":", 3);
                    if (parsed.length != 3) {
                        throw new InternalSvaceProjectException(
                                "Malformed analysis completion data: '" + data + "'"
                        );
                    }
                    SvaceHash result = tryToCreateResHash(parsed[0], SvaceObjectsType.ANALYSIS_RESULTS_V1);
                    SvaceHash zipHash = tryToCreateResHash(parsed[1], SvaceObjectsType.ANALYSIS_RESULTS_V3_ZIP);
                    String errorData = parsed[2];
                    Collection<String> errorFiles = getErrorFiles(errorData);

                    // The callbacks are told first, then the waiting task is woken, then the
                    // results are processed with hashes that are null where the sender sent the
                    // NULL marker.
                    callbacks.analysisComplete(result, zipHash, errorFiles);
                    task.wakeOnResponce();
                    task.processResults(result, zipHash, context);
                    break;
                case MESSAGE:
                    callbacks.readln(data.substring(1));
                    break;
                case FAIL:
                    callbacks.analysisFailed("Remote error: " + data);
                    if (assignedTask instanceof JoinStartedTask) {
                        ((JoinStartedTask) assignedTask).processFail(context);
                    }
                    break;
                default:
                    throw new InternalSvaceProjectException(
                            "Unsupported analysys status packet: '" + type + "'"
                    );
            }
        }

    }

    /**
     * The first character of the list is its separator, so "/a.txt/b.txt" gives [a.txt, b.txt],
     * and an empty string gives an empty list.
     */
    private static Collection<String> getErrorFiles(String errorData) {
        Vector<String> errorFiles = new Vector<>();
        if (!errorData.isEmpty()) {
            // the first character is the separator used between file names
            char separator = errorData.charAt(0);
            // Appending the separator makes the last name end at a separator too, so indexOf finds
            // one on every pass. Trace for "/a.txt/b.txt/": index 0 skips the empty leading piece,
            // then "a.txt" and "b.txt" are added, and the string becomes empty.
            errorData += separator;
            while (!errorData.isEmpty()) {
                int index = errorData.indexOf(separator);
                if (index != 0) {
                    errorFiles.add(errorData.substring(0, index));
                }
                errorData = errorData.substring(index + 1);
            }
            return errorFiles;
        }
        return errorFiles;
    }

    private static SvaceHash tryToCreateResHash(String str, SvaceObjectsType objectsType) {
        if (str.equals(NULL_HASH_ID)) {
            return null;
        }
        try {
            return SvaceHash.makeSvaceHash(str, objectsType);
        } catch (InternalSvaceProjectException e) {
            throw e;
        }
    }

    private static String formCompleteData(
            SvaceHash hash,
            SvaceHash zipResHash,
            Collection<String> files
    ) {
        String hashStr = (hash == null) ? NULL_HASH_ID : hash.getAsciiHash();
        String zipResHashStr = (zipResHash == null) ? NULL_HASH_ID : zipResHash.getAsciiHash();
        return hashStr + ":" + zipResHashStr + ":" + packFiles(files);
    }

    /**
     * Keeps only the last path element of each file and prefixes it with the sender's
     * File.separator, so "/home/u/report.txt" on a Unix sender becomes "/report.txt". A name
     * without a separator is kept whole because lastIndexOf returns -1. A null collection gives an
     * empty string, which decodes to no files.
     */
    private static String packFiles(Collection<String> files) {
        if (files == null) {
            files = Collections.emptyList();
        }
        StringBuilder resultBuilder = new StringBuilder();
        for (String oneFile : files) {
            int index = oneFile.lastIndexOf(File.separator);
            oneFile = oneFile.substring(index + 1);
            resultBuilder.append(File.separator);
            resultBuilder.append(oneFile);
        }
        return resultBuilder.toString();
    }

    private enum Kind {
        STATUS, PROGRESS, COMPLETE, MESSAGE, FAIL
    }
}

/*
 * Serves fast-analysis data from an annotation directory on the local disk, implementing
 * IFastAnalysisProvider. storeResults writes a reference to the task completion object and a copy
 * of its results stream into that directory, and getTaskCompletionObjectHash and getProjectSrcDir
 * read them back. Annotation and procedure-result lookups build a relative path and pass it
 * through getData, which normalizes separators, rejects parent-directory paths and reads the file
 * under getPath(). Instances made by createFor are flagged as new so that complete() hands them to
 * the manager's commit.
 */
package ru.lanbetor.svace.projectdir.network.fa;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.TaskCompletionObject;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.CommonSerializationUtils;
import ru.lanbetor.svace.projectdir.util.FileLockManager;
import ru.lanbetor.svace.projectdir.util.SvaceLock;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.Utils;

/**
 * Container of annotation though a local file system
 * In case when annotation server is located directly on the currently checked out sources.
 */
public class LocalFastAnalysisProvider implements IFastAnalysisProvider {
    /**
     * Name of the file holding the ASCII hash of the task completion object; storeResults writes
     * it and getTaskCompletionObjectHash parses it.
     */
    private static final String COMPLETION_REF = "full-results-object";
    /**
     * Name of the local copy of the results stream, which getProjectSrcDir reads when the pool
     * cannot supply the results object.
     */
    private static final String RESULTS_DATA = "results.svres";

    public void storeResults(TaskCompletionObject taskCompletion, ProjectDirectoryPool context
    ) throws SvaceProjectException {
        // A null completion leaves the directory untouched. The two writes below fail
        // independently and each failure is only logged, so the reference may be stored even when
        // the results copy fails.
        if (taskCompletion == null) {
            return ;
        }
        File completionRef = new File(getPath(), COMPLETION_REF);
        try {
            Utils.saveUTF8StringInFile(completionRef, taskCompletion.getHash().getAsciiHash());
        } catch (IOException e) {
            CommonSvLogUtils.writeExceptionToErrLog("Failed to store analysis results reference to annotations directory", e);
        }

        SvaceHash resultsHash = taskCompletion.getResults();
        // The results object is looked up in the pool by its hash and streamed into the file,
        // replacing any earlier copy.
        try (InputStream in = context.getStreamableObject(resultsHash).getStream(); FileOutputStream out = new FileOutputStream(new File(getPath(), RESULTS_DATA))) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            CommonSvLogUtils.writeExceptionToErrLog("Failed to store results data in annotations directory: ", e);
        }
    }

    /**
     * A parent-directory step framed by platform separators, such as "/../" on Unix; it is matched
     * only after getData has normalized separators.
     */
    private static final String backStep = File.separatorChar + ".." + File.separatorChar;

    @Override
    public byte[] getData(String dataId) {
        // Both replacements turn either slash style into the platform separator, so "a\..\b" on
        // Unix becomes "a/../b" and is caught by the backStep check below.
        if ('/' != File.separatorChar) {
            dataId = dataId.replace('/', File.separatorChar);
        }

        if ('\\' != File.separatorChar) {
            dataId = dataId.replace('\\', File.separatorChar);
        }

        // Rejected paths and missing files both yield null, so callers cannot tell them apart from
        // the return value.
        if (dataId.startsWith("..") || dataId.contains(backStep)) {
            SvLog.error.println("Unsecure access to parent directories. Path was " + dataId);
            return null;
        }

        File requested = new File(getPath(), dataId);
        if (!requested.exists()) {
            SvLog.minor.println("Could not find stored resource " + dataId + " (translated to " + requested.getAbsolutePath() + ")");
            return null;
        }

        // Reads the whole file into memory in 4096-byte chunks; read errors surface as an
        // unchecked RuntimeException rather than as null.
        byte[] buffer = new byte[4096];
        try (ByteArrayOutputStream ous = new ByteArrayOutputStream()) {
            int read;
            try (InputStream ios = new FileInputStream(requested)) {
                while ((read = ios.read(buffer)) != -1) {
                    ous.write(buffer, 0, read);
                }

                return ous.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SvaceHash getTaskCompletionObjectHash() throws SvaceProjectException {
        File completionRef = new File(getPath(), COMPLETION_REF);
        // A missing reference file is an error, while an unreadable or malformed one below is only
        // logged and gives null.
        if (!completionRef.isFile()) {
            throw new SvaceProjectException("Looks like given fast analysis annotation storage does not contain an analysis results reference!", "");
        }

        String completionRefStr;
        try {
            completionRefStr = Utils.loadUTF8StringFromFile(completionRef);
        } catch (IOException e) {
            CommonSvLogUtils.writeExceptionToErrLog("Failed to read the analysis results reference in annotations directory", e);
            return null;
        }

        try {
            return SvaceHash.makeSvaceHash(completionRefStr, SvaceObjectsType.TASK_COMPLETION);
        } catch (SvaceProjectException e) {
            CommonSvLogUtils.writeExceptionToErrLog("Svace fast analysis annotations contained a broken reference to analysis results", e);
            return null;
        }

    }

    @Override
    public String getProjectSrcDir() throws IOException {
        // A null hash means the reference could not be read or parsed, so the source directory is
        // unknown.
        SvaceHash resultsHash = getTaskCompletionObjectHash();
        if (resultsHash == null) {
            return null;
        }

        File svresFile = null;

        // Prefers the results file held by the pool; if the completion object or its results
        // object is absent there, it falls back to the copy storeResults saved in this directory.
        TaskCompletionObject taskCompletion = (TaskCompletionObject) context.getObject(resultsHash);
        if (taskCompletion == null) {
            SvLog.debug.println("no task completion object found, trying locally saved analysis results");
        } else {
            RealFileObject svresObject = (RealFileObject) context.getObject(taskCompletion.getResults());
            if (svresObject == null) {
                SvLog.debug.println("no analysis results found, trying locally saved analysis results");
            } else {
                svresFile = svresObject.getFileForReading();
            }
        }

        if (svresFile == null) {
            svresFile = new File(getPath(), RESULTS_DATA);
        }

        if (!svresFile.exists()) {
            SvLog.debug.println("no locally saved analysis results found, bailing out without results");
            return null;
        }

        // Scans line by line and takes the text between the first '>' and the next '<', so "
        // <projectSrcDir>/home/src</projectSrcDir>" gives "/home/src". Reaching a <warnings> line
        // first ends the search with null, so the tag must come before that section.
        try (BufferedReader svresReader = Files.newBufferedReader(svresFile.toPath(), Charset.forName("UTF-8"))) {
            String line;
            while ((line = svresReader.readLine()) != null) {
                if (line.contains("<projectSrcDir>")) {
                    line = line.substring(line.indexOf(">")+1);
                    line = line.substring(0, line.indexOf("<"));
                    return line;
                } else if (line.contains("<warnings>")) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void complete() throws SvaceProjectException {
        // Only directories created through createFor are committed; directories opened through the
        // constructor alone are left as they are.
        if (isNewDirectory) {
            commit();
        }
    }

    private boolean isNewDirectory = false;

    private final FastAnalysisDirectoryManager mgr;
    final File path;
    private final ProjectDirectoryPool context;

    @Override
    public void print(PrintStream out) {
        out.println("local: " + path);
    }

    /**
     * Requires an existing directory; the manager is kept for commit and the pool for object
     * lookups in getProjectSrcDir.
     */
    protected LocalFastAnalysisProvider(File path
            , FastAnalysisDirectoryManager mgr, ProjectDirectoryPool context
    ) throws SvaceProjectException {
        this.mgr = mgr;
        if (!path.isDirectory()) {
            throw new SvaceProjectException("Annotations for last analysis are not present", "Annotation server should perform analysis first");
        }

        this.path = path;
        this.context = context;
    }

    /**
     * The lock is the file annot.lock in the given root, taken shared or exclusive according to
     * isShared through the process-wide FileLockManager.
     */
    static SvaceLock getDirectoryLock(File root, boolean isShared, boolean doWait) throws SvaceProjectException {
        File lockFile = new File(root, "annot.lock");
        return FileLockManager.INSTANCE.tryObtainLock(lockFile, isShared);
    }

    private void commit() throws SvaceProjectException {
        mgr.commit(this);
    }

    public File getPath() {
        return path;
    }

    static LocalFastAnalysisProvider createFor(File path, FastAnalysisDirectoryManager mgr, ProjectDirectoryPool context
    ) throws SvaceProjectException {
        // Creates the lock file up front so later locking finds it; createNewFile leaves an
        // existing file alone, and an IOException, such as one from a missing parent directory,
        // aborts setup.
        File lockFile = new File(path, "annot.lock");
        try {
            lockFile.createNewFile();
        } catch (IOException e) {
            throw new InternalSvaceProjectException("Failed to initialize annotation directory.", e);
        }

        LocalFastAnalysisProvider result = new LocalFastAnalysisProvider(path, mgr, context);
        // Flags the directory as new so that complete() will commit it.
        result.isNewDirectory = true;
        return result;
    }

    /**
     * Function returns (file's) representation of trace of annotation with given id
     *
     * @param procId Id of procedure which analysis results were obtained
     * @return representation of vertex
     */
    @Override
    public byte[] getAnnotation(String procId) throws SvaceProjectException {
        // The relative path svace-annotations/<id> goes through getData, so it is resolved under
        // getPath() and gets the same parent-directory check.
        String reworkedId = expandIdIfNeed(procId);
        File annotFile = new File("svace-annotations", reworkedId);

        return getData(annotFile.getPath());
    }

    /**
     * Function returns list of vertexes erroneously reaching a procedure
     *
     * @param procId Id of procedure which analysis results were obtained
     * @param target target whose trace we need
     * @return represenatation of list of vertexes
     */
    @Override
    public byte[] getProcAnalysisRes(String procId, String target) throws SvaceProjectException {
        String reworkedId = expandIdIfNeed(procId);

        // Builds proc-results/<target>/<id>, so target "t" and id "p" give proc-results/t/p with
        // the platform separator; the path is then read like any other data.
        File targetDir = new File("proc-results", target);
        File procResDir = new File(targetDir, reworkedId);

        return getData(procResDir.getPath());
    }

    // Expand if advanced file naming turned on. See CommonSerializationUtils
    private String expandIdIfNeed(String id) {
        String reworkedId;
        // With advanced file naming on, the id is rewritten by
        // CommonSerializationUtils.addSubdirsToId into its subdirectory form; otherwise it is used
        // unchanged.
        if (CommonStaticScope.getSettings().USE_ADVANCED_FILE_NAMING.isOn()) {
            reworkedId = CommonSerializationUtils.addSubdirsToId(id);
        } else {
            reworkedId = id;
        }
        return reworkedId;
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}

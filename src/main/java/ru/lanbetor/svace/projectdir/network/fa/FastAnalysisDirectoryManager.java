/*
 * Manages the fast-analysis storage directory inside a project session, where each run gets its
 * own subdirectory and a one-line file named last_analysis holds the name of the last committed
 * one. createDirectoryForNewAnnotations makes a directory for a new run and wraps it in a local
 * provider, and commit, called with that provider, repoints last_analysis at it. The other entry
 * points rebuild provider chains by walking the previous_analysis files in these directories,
 * ending at a plain local provider or, where remote.stamp is present, at the network provider.
 */
package ru.lanbetor.svace.projectdir.network.fa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.Utils;

public class FastAnalysisDirectoryManager {

    private final File mgrPath;
    private final File lastAnnotationLink;
    private final ProjectDirectorySession session;
    private final String outputDirName;
    private static final String LAST_ANNOTATION_LINK_NAME = "last_analysis";
    private static final String REMOTE_STAMP_INDICATOR = "remote.stamp";
    private static final String advice = "Check that server analysis was performed correctly";

    /**
     * The directory name comes from the INCREMENTAL_ANALYSIS_OUTPUT_DIR setting and is resolved
     * under the session location; a plain file occupying that name is removed so the directory can
     * be made. mkdir creates one level only, so the session location must already exist, and any
     * failure to create it ends in IOException.
     */
    public FastAnalysisDirectoryManager(ProjectDirectorySession session) throws IOException {
        this.session = session;
        this.outputDirName = CommonStaticScope.getSettings().INCREMENTAL_ANALYSIS_OUTPUT_DIR.getVal();
        this.mgrPath = new File(session.getLocation(), outputDirName);
        if (!mgrPath.isDirectory()) {
            if (mgrPath.isFile()) {
                mgrPath.delete();
            }
            if (!mgrPath.mkdir()) {
                throw new IOException("An error occured while trying to create annotation storage directory.");
            }
        }
        this.lastAnnotationLink = new File(mgrPath, LAST_ANNOTATION_LINK_NAME);
    }

    public static File getContainerForLastResults(File mgrPath) throws SvaceProjectException {
        File lastAnnotationLink = new File(mgrPath, LAST_ANNOTATION_LINK_NAME);
        return getContainerForLastResults(lastAnnotationLink, mgrPath);
    }
    
    private File getContainerForLastResults() throws SvaceProjectException {
        return getContainerForLastResults(this.lastAnnotationLink, this.mgrPath);
    }

    /**
     * Only the first line of the link file is used, resolved against mgrPath, so a file containing
     * svace123analyze-data yields mgrPath/svace123analyze-data. A missing link file, an empty
     * first line and a read error all surface as SvaceProjectException with the same advice.
     */
    private static File getContainerForLastResults(File lastAnnotationLink, File mgrPath) throws SvaceProjectException {
        try {
            if (!lastAnnotationLink.isFile()) {
                throw new SvaceProjectException("No annotations for last analysis found", advice);
            }
            try (BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(lastAnnotationLink), "UTF-8"))) {
                String lastAnnotationPath = rdr.readLine();
                if (lastAnnotationPath == null || lastAnnotationPath.isEmpty()) {
                    throw new SvaceProjectException("File with directory for last server analysis is empty", advice);
                }
                return new File(mgrPath, lastAnnotationPath);
            }
        } catch (IOException e) {
            throw new SvaceProjectException("Problems with server directory " + "for fast analysis " + e.getMessage(), advice);
        }
    }

    public IFastAnalysisProvider getProviderResults(ProjectDirectoryPool context, String savedDataId) throws SvaceProjectException {
        IFastAnalysisProvider res = getChainedProvider(context, savedDataId, null, null, null);
        return res;
    }

    /**
     * A null or empty id means the last committed run, found through last_analysis; any other id
     * is taken as a subdirectory name under mgrPath.
     */
    private File getPathForSavedData(String savedDataId) {
        if (savedDataId != null && !savedDataId.equals("")) {
            return new File(mgrPath, savedDataId);
        } else {
            return getContainerForLastResults();
        }
    }

    /**
     * With SET_SERVER_OUTPUT_DIR_NAME empty, createTempFile reserves a unique name by creating a
     * file, which is then deleted and recreated as a directory of the same name. With a fixed
     * name, whatever exists at that path goes to deleteFile first. A failed mkdir is reported as
     * SvaceProjectException.
     */
    public LocalFastAnalysisProvider createDirectoryForNewAnnotations(ProjectDirectoryPool context) throws SvaceProjectException {
        File result;
        try {
            String outDirName = CommonStaticScope.getSettings().SET_SERVER_OUTPUT_DIR_NAME.getVal();
            if (outDirName.isEmpty()) {
                result = File.createTempFile("svace", "analyze-data", mgrPath);
            } else {
                result = new File(mgrPath, outDirName);
            }
            FileUtils.deleteFile(result);
            if (!result.mkdir()) {
                throw new IOException();
            }
        } catch (IOException e) {
            throw new SvaceProjectException("Failed to create new directory for " + "analysis annotations in [" + mgrPath + "]", "Try checking permissions");
        }
        SvLog.minor.println("Server data will be saved in " + result);
        return LocalFastAnalysisProvider.createFor(result, this, context);
    }

    // commit changes done by the provider to the storage
    void commit(LocalFastAnalysisProvider localAnnotationProvider) throws SvaceProjectException {
        String name = localAnnotationProvider.path.getName();
        writeStringToFile(lastAnnotationLink, name);
    }

    /**
     * The new run directory is created before anything else. With no committed run and no id, the
     * chain starts directly at the network provider, which must be configured; otherwise it is
     * rebuilt from the saved or last run. savedDataId must be non-null here, since isEmpty is
     * called on it.
     */
    public IncrementalFastAnalysisProvider getProviderForIncrementalFA(ProjectDirectoryPool context, String savedDataId) throws SvaceProjectException, IOException {
        NetworkFastAnalysisProvider networkProvider = NetworkFastAnalysisProvider.createProvider(session);
        String remoteProblem = "Remote fast analysis server is not specified";
        String advice = "Configure connection to Svace Fast Analysis server";
        LocalFastAnalysisProvider localProvider = createDirectoryForNewAnnotations(context);
        IFastAnalysisProvider prevProvider;
        if (!lastAnnotationLink.isFile() && savedDataId.isEmpty()) {
            if (networkProvider == null) {
                throw new SvaceProjectException(remoteProblem, advice);
            } else {
                prevProvider = networkProvider;
                // writing stamp in order to not loose origin
                writeStringToFile(localProvider, REMOTE_STAMP_INDICATOR, "remote is used as origin");
            }

        } else {
            prevProvider = getChainedProvider(context, savedDataId, networkProvider, remoteProblem, advice);
        }
        return new IncrementalFastAnalysisProvider(localProvider, prevProvider, true);
    }

    /**
     * Recursive walk: a directory holding previous_analysis becomes an incremental provider over
     * the chain built from the name in that file, a directory with remote.stamp sits over the
     * network provider, and any other directory ends the chain. If B names A and A holds
     * remote.stamp, the result is Incremental(B, Incremental(A, network)). previous_analysis is
     * checked first, so it wins when both files exist.
     */
    private IFastAnalysisProvider getChainedProvider(ProjectDirectoryPool context, String savedDataId, NetworkFastAnalysisProvider networkProvider, String remoteProblem, String advice) {
        File path = getPathForSavedData(savedDataId);
        LocalFastAnalysisProvider localProvider = new LocalFastAnalysisProvider(path, this, context);
        byte[] prev = localProvider.getData(IncrementalFastAnalysisProvider.PREVIOUS_FA_RESULTS);
        if (prev != null) {
            IFastAnalysisProvider prevProvider = getChainedProvider(context, Utils.fromUTF8(prev), networkProvider, remoteProblem, advice);
            return new IncrementalFastAnalysisProvider(localProvider, prevProvider, false);
        }
        byte[] usedRemote = localProvider.getData(REMOTE_STAMP_INDICATOR);
        if (usedRemote != null) {
            if (networkProvider == null) {
                throw new SvaceProjectException(remoteProblem, advice);
            } else {
                return new IncrementalFastAnalysisProvider(localProvider, networkProvider, false);
            }

        } else {
            return localProvider;
        }
    }

    public static void writeStringToFile(LocalFastAnalysisProvider localProvider, String fileName, String str) {
        writeStringToFile(new File(localProvider.getPath(), fileName), str);
    }

    /**
     * Replaces the file's contents with the UTF-8 bytes of str; the stream is closed in finally
     * even when writing fails, and an IOException becomes an InternalSvaceProjectException.
     */
    public static void writeStringToFile(File file, String str) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(Utils.toUTF8(str));
        } catch (IOException e) {
            throw new InternalSvaceProjectException("Failed to store a link to annotations.", e);
        } finally {
            FileUtils.closeStream(out, "Could not close stream for file " + file);
        }
    }
}

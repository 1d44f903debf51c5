/*
 * Pairs a local run directory with an optional previous provider, which may itself be incremental,
 * so a chain reaches back through earlier runs to a plain local or a network provider. Lookups
 * return the first non-null answer going down the chain, while the project source directory and
 * the remote flag come from the far end of it. complete records the predecessor's directory name
 * in the local directory and then completes every provider in the chain, which lets
 * FastAnalysisDirectoryManager rebuild the same chain later.
 */
package ru.lanbetor.svace.projectdir.network.fa;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * This class provides access to multiply directories with data. It shall be
 * used in incremental fast analysis to search for data or annotations in
 * different locations.
 *
 * Supports only one other provider as previous results and one local provider
 * for storing new files.
 */
public class IncrementalFastAnalysisProvider implements IFastAnalysisProvider {

    /**
     * Name of the file in a run directory that holds the name of the preceding run's directory;
     * FastAnalysisDirectoryManager follows it when rebuilding chains.
     */
    public static final String PREVIOUS_FA_RESULTS = "previous_analysis";
    private final LocalFastAnalysisProvider localProvider;
    private final IFastAnalysisProvider previous;
    /**
     * Set for a directory created for the current run; it decides whether the task completion hash
     * is taken from the previous provider or from the local one.
     */
    private final boolean newLocal;

    // Lookups try the local provider first, then the previous one
    public IncrementalFastAnalysisProvider(LocalFastAnalysisProvider localProvider, IFastAnalysisProvider previous, boolean newLocal) {
        this.localProvider = localProvider;
        this.previous = previous;
        this.newLocal = newLocal;
    }

    @Override
    public byte[] getData(String filePath) {
        byte[] data = getLocalProvider().getData(filePath);
        if (data != null) {
            return data;
        }
        if (getPrevious() != null) {
            return getPrevious().getData(filePath);
        }
        return null;
    }

    @Override
    public void complete() throws SvaceProjectException {
        // The link is written only if the directory has none yet, and only for local predecessors.
        // For an incremental predecessor its own local directory is named, so new run C over
        // Incremental(B, ...) gets B in C/previous_analysis. A network predecessor gets no link
        // here, since remote.stamp marks that case.
        if (localProvider.getData(PREVIOUS_FA_RESULTS) == null) {
            if (previous instanceof IncrementalFastAnalysisProvider) {
                IncrementalFastAnalysisProvider p = (IncrementalFastAnalysisProvider) previous;
                LocalFastAnalysisProvider lp = p.localProvider;
                saveLinkToPrev(localProvider, lp);
            }
            if (previous instanceof LocalFastAnalysisProvider) {
                saveLinkToPrev(localProvider, (LocalFastAnalysisProvider) previous);
            }

        }
        // Local first, then the previous provider, which recurses through the whole chain.
        getLocalProvider().complete();
        if (getPrevious() != null) {
            getPrevious().complete();
        }
    }

    private static void saveLinkToPrev(LocalFastAnalysisProvider localProvider, LocalFastAnalysisProvider lp) {
        File prevPath = lp.getPath();
        String prevName = prevPath.getName();
        FastAnalysisDirectoryManager.writeStringToFile(localProvider, PREVIOUS_FA_RESULTS, prevName);
    }

    @Override
    public SvaceHash getTaskCompletionObjectHash() throws SvaceProjectException {
        // For a new local directory the hash is taken from the previous provider, whose presence
        // the check asserts.
        if (isNewLocal()) {
            //assuming that if remote analysis provider is actually present 
            //newLocal provider can extract task completion hash from his parent
            ShorthandUtils.check(getPrevious() != null);
            return getPrevious().getTaskCompletionObjectHash();
        } else {
            // assuming that any remote provider will return appropriete hash.
            SvaceHash resultsForAnnotations = localProvider.getTaskCompletionObjectHash();
            return resultsForAnnotations;
        }
    }

    @Override
    public void print(PrintStream out) {
        out.println("incremental.");
        if (newLocal) {
            out.println("new local");
        }
        localProvider.print(out);
        out.println("previous: ");
        // Like the other methods, print accepts a null previous provider.
        if (previous != null) {
            previous.print(out);
        }
    }

    @Override
    public String getProjectSrcDir() throws IOException {
        // Deferring at each level means the provider at the end of the chain supplies the source
        // directory; the local one answers only when there is no previous.
        if (getPrevious() != null) {
            return getPrevious().getProjectSrcDir();
        }
        return localProvider.getProjectSrcDir();
    }

    public LocalFastAnalysisProvider getLocalProvider() {
        return localProvider;
    }

    public boolean isNewLocal() {
        return newLocal;
    }

    public IFastAnalysisProvider getPrevious() {
        return previous;
    }

    @Override
    public byte[] getAnnotation(String procId) throws SvaceProjectException {
        byte[] annot = getLocalProvider().getAnnotation(procId);
        if (annot != null) {
            return annot;
        }
        if (getPrevious() != null) {
            return getPrevious().getAnnotation(procId);
        }
        return null;
    }

    @Override
    public byte[] getProcAnalysisRes(String procId, String target) throws SvaceProjectException {
        byte[] procRes = getLocalProvider().getProcAnalysisRes(procId, target);
        if (procRes != null) {
            return procRes;
        }
        if (getPrevious() != null) {
            return getPrevious().getProcAnalysisRes(procId, target);
        }
        return null;
    }

    @Override
    public boolean isRemote() {
        // As in getProjectSrcDir, the answer comes from the provider at the end of the chain.
        if (previous != null) {
            return previous.isRemote();
        } else {
            return localProvider.isRemote();
        }
    }
}

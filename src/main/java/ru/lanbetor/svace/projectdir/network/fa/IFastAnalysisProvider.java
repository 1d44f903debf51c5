/*
 * Common contract of the local, network and incremental fast-analysis providers;
 * IncrementalFastAnalysisProvider treats a null result from getData, getAnnotation or
 * getProcAnalysisRes as not found and asks the next provider in its chain.
 */
package ru.lanbetor.svace.projectdir.network.fa;

import java.io.IOException;
import java.io.PrintStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public interface IFastAnalysisProvider {

    public byte[] getData(String filePath) throws SvaceProjectException;

    public SvaceHash getTaskCompletionObjectHash() throws SvaceProjectException;

    public byte[] getAnnotation(String procId) throws SvaceProjectException;

    public byte[] getProcAnalysisRes(String procId, String target) throws SvaceProjectException;

    public void complete() throws SvaceProjectException;

    public String getProjectSrcDir() throws IOException;
    
    public boolean isRemote();

    public void print(PrintStream out);

}

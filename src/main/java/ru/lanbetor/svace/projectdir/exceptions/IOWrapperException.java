/*
 * Wraps a file I/O failure as a SvaceProjectException that names the problem file. The shorter
 * constructors fill in defaults and delegate down the chain: the two-argument form supplies the
 * permissions advice, the three-argument form supplies "no description" as the message, and all of
 * them end in the four-argument form.
 */
package ru.lanbetor.svace.projectdir.exceptions;

import java.io.File;

public class IOWrapperException extends SvaceProjectException {
    private static final long serialVersionUID = -4425638420835740988L;

    public IOWrapperException(File problemFile, Throwable e) {
        this(problemFile, "Please check file and svace process permissions.", e);
    }

    public IOWrapperException(File problemFile, String advice, Throwable e) {
        this(problemFile, "no description", advice, e);
    }

    public IOWrapperException(File problemFile, String message, String advice, Throwable e) {
        super("Svace had some problems while working with [" + problemFile +"]: " + message, advice, e);
    }
}

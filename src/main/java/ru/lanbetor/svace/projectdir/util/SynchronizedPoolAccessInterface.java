/*
 * Wraps a ProjectDirectoryPool with two write methods: addDataFile stores a file under a type and
 * mode and returns the pool's hash, and addJavacResult adds a javac result object. When
 * SVACE_DEBUG is set, each added file's path, type, mode and hash are logged at info level. The
 * class takes no locks of its own.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.JavacResult;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;

public class SynchronizedPoolAccessInterface {
    /**
     * Read once when the class is initialized; only presence counts, so any value enables it and
     * later changes to the environment have no effect.
     */
    public static final boolean SVACE_DEBUG = System.getenv("SVACE_DEBUG") != null;

    private final ProjectDirectoryPool pool;
    private final ILogger errLogger;

    public SynchronizedPoolAccessInterface(ProjectDirectoryPool pool, ILogger errLogger) {
        this.pool = pool;
        this.errLogger = errLogger;
    }

    public SvaceHash addDataFile(File file, SvaceObjectsType fileType, IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException {
        SvaceHash result = pool.addFile(file, fileType, mode);
        if (SVACE_DEBUG) {
            errLogger.logInfo("File " + file + " with type " + fileType + " and mode " + mode + " was added with hash code " + result);
        }
        return result;
    }

    public void addJavacResult(JavacResult javac) throws SvaceProjectException {
        pool.addObject(javac);
    }
}

/*
 * Holds settings that travel together: a build directory with the mode used when its files are
 * added to a pool, a temporary source directory, the doDXR flag, the
 * SynchronizedPoolAccessInterface used for pool writes, and an error logger. The fields are public
 * and final, set once in the constructor with no checks.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;

public class SvaceHashConfig {
    public final File buildDir;
    public final IObjectPool.AddPoolObjectMode buildDirAddFileMode;
    public final File tmpSrcDir;
    public final boolean doDXR;
    public final SynchronizedPoolAccessInterface SPAI;
    public final ILogger errLogger;

    public SvaceHashConfig(File buildDir, IObjectPool.AddPoolObjectMode buildDirAddFileMode, File tmpSrcDir,
                     boolean doDXR, SynchronizedPoolAccessInterface SPAI, ILogger errLogger) {
        this.buildDir = buildDir;
        this.buildDirAddFileMode = buildDirAddFileMode;
        this.tmpSrcDir = tmpSrcDir;
        this.doDXR = doDXR;
        this.SPAI = SPAI;
        this.errLogger = errLogger;
    }
}

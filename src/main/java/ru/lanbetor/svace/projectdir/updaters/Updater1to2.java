/*
 * Upgrades format "1" to "2" by building a FileObjectPool on shared/data under the project
 * directory and closing it at once; the work is left to that constructor and close.
 */
package ru.lanbetor.svace.projectdir.updaters;

import java.io.File;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.poolkernel.FileObjectPool;

public class Updater1to2 implements ISvaceDirUpdater {

    @Override
    public String toFormat() {
        return "2";
    }

    @Override
    public String fromFormat() {
        return "1";
    }

    @Override
    public void update(File svaceDir) throws SvaceProjectException {
        new FileObjectPool(new File(svaceDir, "shared/data").getAbsolutePath(), true, true, new SysErrLogger(), 1).close();
    }
}

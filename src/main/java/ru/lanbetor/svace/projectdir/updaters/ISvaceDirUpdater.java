/*
 * One step that converts a project directory from fromFormat's version to toFormat's.
 */
package ru.lanbetor.svace.projectdir.updaters;

import java.io.File;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public interface ISvaceDirUpdater {

    String toFormat();
    String fromFormat();

    void update(File svaceDir) throws SvaceProjectException;

}

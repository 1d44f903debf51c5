/*
 * Applies group and project changes to project directories on disk. When a project is added to a
 * group, modifyGroup either attaches an existing, valid project directory or initializes a new one
 * at a path where nothing exists yet. When a project is removed, its directory is deleted
 * recursively only if it lies under internalProjectsDir; otherwise it is only reported as
 * deregistered. Adding groups, modifying projects and fixing project paths change nothing on disk.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceExecutor;

public class ProjectManagerReal implements IPM {
    private final String distrib;
    private final ILogger logger;
    private final File internalProjectsDir;

    /**
     * A null distrib is kept as null. Otherwise it is resolved through SvaceExecutor from its
     * absolute path, and the result is later passed to initProjectDirectory whenever a new project
     * directory is created.
     */
    ProjectManagerReal(File distrib, File internalProjectsDir, ILogger logger) {
        if (distrib == null) {
            this.distrib = null;
        } else {
            this.distrib = SvaceExecutor.getSvaceExecutable(distrib.getAbsolutePath());
        }
        this.logger = logger;
        this.internalProjectsDir = internalProjectsDir;
    }

    @Override
    public void addGroup(SvaceProjectGroup group) throws SvaceAPIException {
        // there is simply nothing to do here
    }

    @Override
    public void modifyGroup(SvaceProjectGroup group, SvaceProject newProject, SvaceProject deletedProject) throws SvaceAPIException {
        if (newProject != null || deletedProject != null) {
            if (newProject != null) {
                // An existing directory is only attached, never initialized. It must pass the
                // project-directory check, which can either throw or return null.
                if (newProject.projectFile.isDirectory()) {
                    SvaceProjectDir dir;
                    try {
                        dir = SvaceProjectDir.fromApproxPathAndCheck(newProject.projectFile);
                    } catch (SvaceProjectException e) {
                        throw new SvaceAPIException(e);
                    }
                    if (dir == null) {
                        throw new SvaceAPIException("Cannot connect to Svace Project directory at given path: it's a directory, but it's not a valid svace project directory. "
                                + "Will automatically instaniate new Project Group (project directory) only in non-existent directory..");
                    }
                } else {
                    // A plain file at the path blocks creation, so only a missing path gets a
                    // fresh project directory.
                    if (newProject.projectFile.exists()) {
                        throw new SvaceAPIException("Cannot create project group at given tpath: there is a file already.");
                    }
                    try {
                        ProjectDirectorySession.initProjectDirectory(distrib, newProject.projectFile, logger);
                    } catch (SvaceProjectException e) {
                        throw new SvaceAPIException("Failed to initiate new Project Group (project directory): " + e.getMessage());
                    }
                }
            }
            // This runs after the new project is handled, so a failure above throws before
            // anything is deleted.
            if (deletedProject != null) {
                deleteProject(deletedProject);
            }
        }
    }

    /**
     * IO errors from canonicalizing or deleting are rethrown as SvaceAPIException naming the
     * project. External directories stay on disk, and their removal is only logged.
     */
    private void deleteProject(SvaceProject deletedProject) throws SvaceAPIException {
        try {
            if (checkIfInternalProject(deletedProject.projectFile)) {
                IO.deleteDirectoryRecursive(deletedProject.projectFile, true);
            } else {
                logger.logInfo("Note that project directory for project [" + deletedProject.name + "] was deregistered, but not deleted entirely, " +
                        "since it was an external project attached to this server.");
            }
        } catch (IOException e) {
            throw new SvaceAPIException("Failed to delete project [" + deletedProject.name + "]: " + e.getMessage());
        }
    }

    @Override
    public void deleteGroup(SvaceProjectGroup group) throws SvaceAPIException {
        // A failure for one project is logged and the loop moves on. The remaining projects are
        // still processed, and the caller gets no exception for the failed ones.
        for (SvaceProject p : group.projects) {
            try {
                deleteProject(p);
            } catch (Exception e) {
                logger.logError("Failed to completely delete project [" + p.name + "] " + e.getMessage());
            }
        }
    }

    @Override
    public void modifyProject(SvaceProject project, String oldName, SvaceProjectGroup context) throws SvaceAPIException {
        // there is nothing we can do;
    }

    @Override
    public void fixProjectPath(SvaceProject project) throws SvaceAPIException {

    }

    /**
     * Walks up from the canonical project path, with symbolic links and .. parts resolved, and
     * compares each ancestor, starting with the project itself, to the canonical internal
     * directory. For example, with an internal dir of /data/internal, /data/internal/a/b matches
     * after two steps and yields true, while /data/other/a reaches the root and yields false. If
     * the internal directory is missing or is not a directory, no path counts as internal.
     */
    private boolean checkIfInternalProject(File project) throws IOException {
        File parent = internalProjectsDir.getCanonicalFile();
        if (!(parent.exists() && parent.isDirectory())) {
            return false;
        }
        File child = project.getCanonicalFile();
        while (child != null) {
            if (child.equals(parent)) {
                return true;
            }
            child = child.getParentFile();
        }
        return false;
    }

}

package ru.lanbetor.svace.projectdir.network.newserver;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;

/**
 * Internal project manager
 * All decisions are made here, then block of ops can be exported somewhere or committed
 */
public interface IPM {
    
    /**
     * Adds a group together with the projects it already holds. The decision is made here, and the
     * resulting block of ops can then be exported or committed.
     */
    public void addGroup(SvaceProjectGroup groupWithProjects) throws SvaceAPIException;
    /**
     * @param group group to remove, or reject if it contains projects
     * @throws SvaceAPIException group is not empty
     */
    public void deleteGroup(SvaceProjectGroup group) throws SvaceAPIException;
    /**
     * 
     * @param deletedProject project that should be removed after renaming (if applicable) or null
     */
    public void modifyGroup(SvaceProjectGroup group, SvaceProject renamedProject, SvaceProject deletedProject) throws SvaceAPIException;
    /**
     * @param newGroup group to move to, or null if we're not moving project
     */
    public void modifyProject(SvaceProject project, String oldName, SvaceProjectGroup newGroup) throws SvaceAPIException;
    
    
    /**
     * Re-calculates project path for given project; does not handle any ops directly, but may as well use any op-handling functions. 
     * @param project project to fix path for. this project instance will be modified to reside on new path
     */
    public void fixProjectPath(SvaceProject project) throws SvaceAPIException;
}

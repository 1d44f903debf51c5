/*
 * Holds one version of the project manager's state as four maps, indexing project groups and
 * projects each by ID and by name. A new version is built by copying an older one through the
 * constructor and then editing the copy with addGroup, deleteGroup, modifyGroup or
 * tryRegisterProject, each of which keeps both indexes of a kind in step and throws
 * SvaceAPIException on a missing or duplicate key. After setImmutable, addGroup, deleteGroup and
 * modifyGroup refuse to run, so a frozen version can be read by several threads while a fresh copy
 * is changed.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;

/**
 * Encapsulates basic data structures for the project manager
 * Can be safely shared between threads when marked as immutable 
 * (immutable threads should not leave intermediate incorrect state after any change, as presence of 
 * next (possibly corrupt) version is unknown yet)
 */
class Data {
    /**
     * Maps group IDs to {@link SvaceProjectGroup}'s
     */
    public final Map<Long, SvaceProjectGroup> groups;
    
    /**
     * Maps group name to {@link SvaceProjectGroup}'s
     */
    public final Map<String, SvaceProjectGroup> projectGroupsByName;
    
    /**
     * Maps project IDs to {@link SvaceProject}'s
     */
    private final Map<Long, SvaceProject> projects;
    
    /**
     * Maps project name to {@link SvaceProject}'s
     */
    private final Map<String, SvaceProject> projectsByName;
    
    /**
     * Each instance starts with its own false flag, including copies made by the constructor, so a
     * copy of a frozen version can still be edited.
     */
    private final AtomicBoolean isImmutable = new AtomicBoolean(false);
    
    /**
     * The flag is only ever set, never cleared, so freezing lasts for this instance's lifetime.
     */
    public void setImmutable() {
        isImmutable.set(true);
    }
    
    public SvaceProject getProject(final long ID) {
        return projects.get(ID);
    }
    
    /**
     * Looks the project up by name in projectsByName; like the other getters it returns null when
     * the key is absent.
     */
    public SvaceProject getProject(final String repoID) {
        return projectsByName.get(repoID);
    }
    
    public SvaceProjectGroup getGroup(final String groupID) {
        return projectGroupsByName.get(groupID);
    }
    
    /**
     * A null orig gives four empty maps; otherwise each map's entries are copied into a new
     * HashMap, so puts and removes here leave orig's maps unchanged while the group and project
     * objects stay shared between both versions.
     */
    public Data(final Data orig) {
        if (orig == null) {
            groups = new HashMap<Long, SvaceProjectGroup>();
            projectGroupsByName = new HashMap<String, SvaceProjectGroup>();
            projects = new HashMap<Long, SvaceProject>();
            projectsByName = new HashMap<String, SvaceProject>();
        } else {
            groups = new HashMap<Long, SvaceProjectGroup>(orig.groups);
            projectGroupsByName = new HashMap<String, SvaceProjectGroup>(orig.projectGroupsByName);

            projects = new HashMap<Long, SvaceProject>(orig.projects);
            projectsByName = new HashMap<String, SvaceProject>(orig.projectsByName);
        }
    }
    
    /**
     * Removes the group by ID, then by its name, then drops every project the group lists from
     * both project maps, and returns the removed group.
     */
    public SvaceProjectGroup deleteGroup(final long ID) throws SvaceAPIException {
        checkMutability();
        SvaceProjectGroup oldInstance;
        oldInstance = groups.remove(ID);
        if(oldInstance == null)
            throw new SvaceAPIException("group with such ID does not exist");
        
        // The check uses identity, so the name index must hold the very object found under the ID,
        // not just an equal one.
        final SvaceProjectGroup removedByName = projectGroupsByName.remove(oldInstance.groupName);
        if(removedByName != oldInstance)
            throw new SvaceAPIException("Inconsistent data in project manager for group "+ID+" ["+oldInstance.groupName+"]. Try restarting server if possible.");
        
        for(SvaceProject p : oldInstance.projects) {
            projects.remove(p.ID);
            projectsByName.remove(p.name);
        }
        return oldInstance;
    }
    
    /**
     * Both old entries must exist; the name key moves from oldGroupName to the new group's name,
     * so a rename and an unchanged name both end with exactly one name entry.
     */
    public void modifyGroup(final SvaceProjectGroup newGroup, final String oldGroupName, final SvaceProject newProject, final SvaceProject deletedProject) throws SvaceAPIException {
        checkMutability();
        if(groups.remove(newGroup.ID) == null)
            throw new SvaceAPIException("Internal error; looks like group we're trying to change does not exist");
        if(projectGroupsByName.remove(oldGroupName) == null)
            throw new SvaceAPIException("Inconsistent data in project manager for group "+newGroup.ID+" ["+newGroup.groupName+"]. Try restarting server if possible.");
        
        // Re-adding only after both removals means an unchanged name is put back rather than lost.
        groups.put(newGroup.ID, newGroup);
        projectGroupsByName.put(newGroup.groupName, newGroup);
        
        if (deletedProject != null) {
            projects.remove(deletedProject.ID);
            projectsByName.remove(deletedProject.name);
        }
        
        // A null newProject is accepted and adds nothing.
        tryRegisterProject(newProject);
        
    }
    
    /**
     * A null project is ignored; otherwise the ID and then the name must be new, and names are
     * unique across all groups.
     */
    public void tryRegisterProject(final SvaceProject project) throws SvaceAPIException {
        if(project != null) {
            if(projects.put(project.ID, project) != null)
                throw new SvaceAPIException("Internal error; cannot (re-)add project; project with given ID already exists.");
            if(projectsByName.put(project.name, project) != null)
                throw new SvaceAPIException("Internal error; cannot (re-)add project; project with given name already exists. "
                        + "Projects with duplicated names (even in different groups) are not allowed");
        }
    }
    
    /**
     * Registers the group under its ID and name, then each of its projects, so a clash on any
     * project's ID or name rejects the group.
     */
    public void addGroup(SvaceProjectGroup group) throws SvaceAPIException{
        checkMutability();
        if(groups.put(group.ID, group) != null)
            throw new SvaceAPIException("adding alr\u03beady e\u033f\u0314\u0309xisting grou\u03c1 [such ID already exists]");
        if(projectGroupsByName.put(group.groupName, group) != null)
            throw new SvaceAPIException("Group with this name already exists; project groups with same name are forbidden.");
        
        for(SvaceProject newProject : group.projects) {
            tryRegisterProject(newProject);
        }
    }
    
    /**
     * Guards the mutators that call it, throwing once setImmutable has run.
     */
    private void checkMutability() throws SvaceAPIException {
        if(isImmutable.get()) {
            throw new SvaceAPIException("Internal error: modification of shared immutable project manager");
        }
    }
}

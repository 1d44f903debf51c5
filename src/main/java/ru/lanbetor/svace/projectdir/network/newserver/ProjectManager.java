/*
 * Keeps an in-memory index of project groups and projects, loaded from the database when the
 * object is built, and answers lookups by ID and by name. Each change runs under this object's
 * lock in the same order: copy the current Data snapshot, apply the change to the copy, write it
 * through ProjectManagerDB, and only then publish the copy through the volatile field. Readers
 * take whichever snapshot is published and never lock. New group and project IDs come from two
 * counters that start one past the largest IDs found in the database. UserManagement receives
 * removeProject or removeProjectGroup calls for the IDs being created or deleted.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserManagement;

/**
 * Maintains state of all projects
 */
public class ProjectManager implements IServerProjectManager {
    /**
     * Stores group information
     */
    private static class Data {
        /**
         * Two name-keyed maps and two ID-keyed maps index the same groups and projects. Every
         * mutation updates both maps of a pair, so a lookup by name and a lookup by ID give the
         * same answer.
         */
        private Map<String, SvaceProjectGroup> projectGroupsByName;
        private Map<String, SvaceProject> projectsByName;
        private Map<Long, SvaceProjectGroup> groups;
        private Map<Long, SvaceProject> projects;

        /**
         * Starts empty; the constructor fills it from the database rows.
         */
        Data() {
            projectGroupsByName = new HashMap<>();
            projectsByName = new HashMap<>();
            groups = new HashMap<>();
            projects = new HashMap<>();
        }

        /**
         * Shallow copy: the maps are new but hold the same group and project objects. Puts and
         * removes on the copy therefore leave the published snapshot untouched.
         */
        Data(Data other) {
            projectGroupsByName = new HashMap<>(other.projectGroupsByName);
            projectsByName = new HashMap<>(other.projectsByName);
            groups = new HashMap<>(other.groups);
            projects = new HashMap<>(other.projects);
        }

        /**
         * Called by setData just before publication. After this call any put or remove on this
         * instance throws UnsupportedOperationException, so mutations must always go to a fresh
         * copy.
         */
        void setImmutable() {
            projectGroupsByName = Collections.unmodifiableMap(projectGroupsByName);
            projectsByName = Collections.unmodifiableMap(projectsByName);
            groups = Collections.unmodifiableMap(groups);
            projects = Collections.unmodifiableMap(projects);
        }

        SvaceProjectGroup getGroup(long ID) {
            return groups.get(ID);
        }

        SvaceProjectGroup getGroup(String name) {
            return projectGroupsByName.get(name);
        }

        SvaceProject getProject(long ID) {
            return projects.get(ID);
        }

        SvaceProject getProject(String name) {
            return projectsByName.get(name);
        }

        /**
         * The old name key is removed before the new one is put, so keeping a group's name works,
         * but renaming it to a name held by another group throws AssertionError. The deleted
         * project leaves both project maps before the new one is registered, which lets
         * modifyProject pass the old and new versions of one project even when they share a name.
         */
        void modifyGroup(SvaceProjectGroup newGroup, String oldGroupName, SvaceProject newProject, SvaceProject deletedProject) {
            projectGroupsByName.remove(oldGroupName);
            SvaceProjectGroup existing = projectGroupsByName.put(newGroup.groupName, newGroup);
            if (existing != null) {
                throw new AssertionError("Group with such name already exists");
            }
            groups.put(newGroup.ID, newGroup);

            if (deletedProject != null) {
                projectsByName.remove(deletedProject.name);
                projects.remove(deletedProject.ID);
            }

            if (newProject != null) {
                tryRegisterProject(newProject);
            }
        }

        /**
         * putIfAbsent makes project names unique across all groups: on a clash the existing entry
         * stays and AssertionError is thrown. The ID map is filled only after the name check
         * passes.
         */
        void tryRegisterProject(SvaceProject newProject) {
            SvaceProject existingProject = projectsByName.putIfAbsent(newProject.name, newProject);
            if (existingProject != null) {
                throw new AssertionError("This should not have happened!");
            }
            projects.put(newProject.ID, newProject);
        }

        /**
         * Removes the group by ID, then its name key and every project listed in it. An unknown ID
         * throws AssertionError, which the caller deleteGroup wraps as SvaceAPIException.
         */
        SvaceProjectGroup deleteGroup(long groupID) {
            SvaceProjectGroup result = groups.remove(groupID);
            if (result == null) {
                throw new AssertionError("This should not have happened!");
            }
            projectGroupsByName.remove(result.groupName);
            for (SvaceProject project: result.projects) {
                projectsByName.remove(project.name);
                projects.remove(project.ID);
            }
            return result;
        }

        /**
         * Same name-uniqueness check as modifyGroup; the ID entry is added only once the name is
         * accepted.
         */
        public void addGroup(SvaceProjectGroup group) {
            SvaceProjectGroup existing = projectGroupsByName.put(group.groupName, group);
            if (existing != null) {
                throw new AssertionError("This should not have happened!");
            }
            groups.put(group.ID, group);
        }
    }

    /**
     * Database serialization component
     */
    private final ProjectManagerDB DB;

    /**
     * Absolute form of the default directory. It is the base for generated project paths and for
     * the path repair in getProjectDirectory.
     */
    private final File defaultProjectLocation;
    private final ILogger logger;
    /**
     * Volatile so that lock-free readers see the newest published snapshot. The field is only ever
     * replaced whole, never changed in place after publication.
     */
    private volatile Data data;

    private final UserManagement users;
    /**
     * getAndIncrement gives each call a distinct ID. An ID is used up even if the operation that
     * took it fails later.
     */
    private final AtomicLong groupIDGen;
    private final AtomicLong projectIDGen;

    ProjectManager(final Connection conn, File defaultDirectoryPath, File distrib, ILogger logger,
                   UserManagement users) throws SvaceAPIException {
        this.users = users;
        // Registers with users before the data is loaded from the database.
        this.users.register(this);
        this.logger = logger;
        this.defaultProjectLocation = defaultDirectoryPath.getAbsoluteFile();

        ProjectManagerReal real = new ProjectManagerReal(distrib, defaultProjectLocation, logger);
        this.DB = new ProjectManagerDB(conn, real);

        // Starting at -1 makes an empty database hand out 0 as the first group ID and the first
        // project ID.
        long maxGroupID = -1, maxProjectID = -1;

        Data newData = new Data();
        // Example: groups with IDs 0 and 3 holding projects 2 and 7 leave maxGroupID=3 and
        // maxProjectID=7, so the counters start at 4 and 8.
        for (SvaceProjectGroup g: DB.listGroups()) {
            try {
                newData.groups.put(g.ID, g);
                newData.projectGroupsByName.put(g.groupName, g);
                for (SvaceProject p: g.projects) {
                    newData.tryRegisterProject(p);
                    maxProjectID = Math.max(maxProjectID, p.ID);
                }
            } catch (Exception e) {
                // An Exception raised while indexing one group aborts construction with this
                // message.
                throw new SvaceAPIException("Inconsistent data in DB: " + e.getMessage());
            }
            maxGroupID = Math.max(maxGroupID, g.ID);
        }

        groupIDGen = new AtomicLong(maxGroupID + 1);
        projectIDGen = new AtomicLong(maxProjectID + 1);

        // Freezes the loaded maps and publishes them as the first snapshot.
        setData(newData);
    }

    @Override
    public SvaceProjectGroup getGroup(long ID) {
        // Returns null for an unknown ID, while getProject throws.
        return data.getGroup(ID);
    }

    @Override
    public SvaceProject getProject(long ID) throws SvaceAPIException {
        SvaceProject project = data.getProject(ID);
        if (project == null) {
            throw new SvaceAPIException("Project with given ID was not found.");
        }
        return project;
    }

    @Override
    public ProjectDirectorySession getProjectSession(long ID) throws SvaceAPIException {
        SvaceProjectDir dir;
        try {
            // The stored path is tried first without the lock. Only if it no longer holds a
            // project does the call fall through to the synchronized repair. getProject throws for
            // an unknown ID.
            dir = SvaceProjectDir.fromApproxPathAndCheck(getProject(ID).projectFile);
            if (dir == null) {
                dir = getProjectDirectory(ID);
            }
            return ProjectDirectorySession.createShared(dir, logger);
        } catch (SvaceProjectException e) {
            throw new SvaceAPIException(e);
        }
    }

    /**
     * Also, fixes project path if possible
     */
    private synchronized SvaceProjectDir getProjectDirectory(long ID) throws SvaceAPIException {
        // The project is read and its path checked again under the lock. If another thread has
        // already repaired the shared project object, this check passes and no second repair
        // happens.
        SvaceProject project = getProject(ID);
        File projectFile = project.projectFile;
        SvaceProjectDir dir = SvaceProjectDir.fromApproxPathAndCheck(projectFile);
        if (dir == null) {
            // Doing fix for project path
            File tryToFix = new File(defaultProjectLocation, projectFile.getName());
            // Example: a stored path /old/root/foo is retried as defaultProjectLocation/foo; only
            // the last name component is kept.
            dir = SvaceProjectDir.fromApproxPathAndCheck(tryToFix);
            if (dir == null) {
                throw new SvaceAPIException("No project at path " + projectFile);
            }
            logger.logError("Automaric fix for project path: was " + projectFile.getPath() + " become " + tryToFix.getPath());
            // Changes the SvaceProject object held by the current snapshot in place rather than
            // through a copy, then persists the new path to the database.
            project.projectFile = tryToFix;
            DB.fixProjectPath(project);
        }
        return dir;
    }

    @Override
    public Collection<SvaceProjectGroup> listGroups() {
        // Returns the current snapshot's unmodifiable value view. It does not reflect changes
        // published after this call.
        return data.groups.values();
    }

    /**
     * Generate path if needed, validate & canonize it
     * @param name  used to generate file path
     */
    private File generateSvaceProjectLoc(File path, String name) throws SvaceAPIException {
        if (path == null) {
            boolean needGenerate = true;
            int num = 1;
            // Dots, slashes and backslashes become underscores, for example "a.b/c" becomes
            // "a_b_c". This keeps the generated name a single directory under the default
            // location.
            String dirName = name.replaceAll("[\\.\\\\/]", "_");
            if (!dirName.equals(name)) {
                logger.logInfo("Someone tried to create project with some bad symbols.");
            }
            // Tries "name", then "name_2", "name_3" and so on, and stops at the first path that
            // does not exist. No directory is created here.
            while (needGenerate) {
                path = new File(defaultProjectLocation, dirName + (num == 1 ? "" : ("_" + num)));
                if (!path.exists()) {
                    needGenerate = false;
                } else {
                    num++;
                }
            }
        } else {
            // A path supplied by the caller must already hold a project directory recognised by
            // fromApproxPath; otherwise the call fails. The given path itself, not the located
            // target, is canonicalised below.
            SvaceProjectDir target = SvaceProjectDir.fromApproxPath(path);
            if (target == null) {
                throw new SvaceAPIException("Looks like give path does not contain a valid project directory.");
            }
        }

        try {
            // Canonicalisation resolves relative parts and symlinks, so equal locations produce
            // equal stored paths.
            path = path.getCanonicalFile();
        } catch (IOException e) {
            throw new SvaceAPIException("Failed to use/create project directory since svace had problems with path: " + e.getMessage());
        }

        return path;
    }

    @Override
    public synchronized SvaceProjectGroup addGroup(String name, String description) throws SvaceAPIException {
        try {
            // All of the work sits inside the Throwable catch, so a failed validation and a
            // duplicate-name AssertionError both surface as "Failed to add group".
            validateGroupName(name);

            SvaceProjectGroup group = new SvaceProjectGroup(name, description, Collections.<SvaceProject>emptyList(),
                    groupIDGen.getAndIncrement());
            // Called for the freshly taken ID before the group is stored.
            users.removeProjectGroup(group.ID);

            Data newData = new Data(data);
            newData.addGroup(group);

            // The database is written before publication. If it throws, the copy is dropped and
            // readers keep the old snapshot.
            DB.addGroup(group);

            setData(newData);

            return group;
        } catch (Throwable e) {
            throw new SvaceAPIException("Failed to add group: " + e.getMessage());
        }
    }

    @Override
    public synchronized void modifyGroup(long ID, String name, String description) throws SvaceAPIException {
        // A null argument means the current value is kept; rejecting the case where both are null
        // guarantees the call changes something.
        if (name == null && description == null) {
            throw new SvaceAPIException("Invalid input parameters: both name and description can not be empty.");
        }

        SvaceProjectGroup oldInstance = data.getGroup(ID);
        if (oldInstance == null) {
            throw new SvaceAPIException("group with such ID does not exist");
        }

        if (name == null) {
            name = oldInstance.groupName;
        }
        if (description == null) {
            description = oldInstance.groupDescription;
        }

        // Validation runs after the defaults are filled in, so a null name keeps the old one while
        // an empty name is rejected.
        validateGroupName(name);

        // The new instance reuses the old instance's project collection.
        SvaceProjectGroup newInstance = new SvaceProjectGroup(name, description, oldInstance.projects, ID);
        modifyGroup(newInstance, oldInstance.groupName, null, null);
    }

    /**
     * Shared path for group edits, project additions and project deletions. Because
     * Data.modifyGroup works on a copy, an AssertionError or a database failure leaves the
     * published snapshot unchanged.
     */
    private synchronized void modifyGroup(SvaceProjectGroup newGroup, String oldGroupName, SvaceProject newProject, SvaceProject deletedProject) throws SvaceAPIException {
        try {
            Data newData = new Data(data);

            newData.modifyGroup(newGroup, oldGroupName, newProject, deletedProject);

            DB.modifyGroup(newGroup, newProject, deletedProject);

            setData(newData);
        } catch (Throwable e) {
            throw new SvaceAPIException("Failed to modify group: " + e.getMessage());
        }
    }

    @Override
    public synchronized void deleteGroup(long ID) throws SvaceAPIException {
        try {
            Data newData = new Data(data);

            // Working on a copy means an unknown ID raises AssertionError here without touching
            // published data.
            SvaceProjectGroup deletedGroup = newData.deleteGroup(ID);
            for (SvaceProject p : deletedGroup.projects) {
                // The users calls run before the database write.
                users.removeProject(p.ID);
            }
            users.removeProjectGroup(ID);

            DB.deleteGroup(deletedGroup);

            setData(newData);
        } catch (Throwable e) {
            throw new SvaceAPIException("Failed to delete group: " + e.getMessage());
        }
    }

    @Override
    public synchronized SvaceProject addProject(String name, String description, long groupID, File path) throws SvaceAPIException {
        // The name is validated and the path generated or checked before the group is looked up.
        validateProjectName(name);
        path = generateSvaceProjectLoc(path, name);

        SvaceProjectGroup oldGroup = getGroup(groupID);
        if (oldGroup == null) {
            throw new SvaceAPIException("Such group does not exist!");
        }
        Collection<SvaceProject> newProjects = new LinkedList<>(oldGroup.projects);

        // check name
        for (SvaceProject oldProject : newProjects) {
            // Only names within this group are checked here. A name used in another group passes
            // this loop but is then rejected by Data.tryRegisterProject and reported as "Failed to
            // modify group".
            if (oldProject.name.equals(name)) {
                throw new SvaceAPIException("Project with such name already exists in given group; "
                        + "duplicate project names are not allowed!");
            }
        }

        SvaceProject newProject = new SvaceProject(name, description, projectIDGen.getAndIncrement(),
                groupID, path);
        // Called for the freshly taken project ID before the project is stored.
        users.removeProject(newProject.ID);
        newProjects.add(newProject);
        SvaceProjectGroup newGroup =
                new SvaceProjectGroup(oldGroup.groupName, oldGroup.groupDescription,
                        newProjects, groupID);

        // Passing the unchanged group name makes Data.modifyGroup simply replace the group's name
        // key.
        modifyGroup(newGroup, newGroup.groupName, newProject, null);

        return newProject;
    }

    @Override
    public synchronized void modifyProject(long ID, String newName, String newDescription) throws SvaceAPIException {
        if (newName == null && newDescription == null) {
            throw new SvaceAPIException("Invalid input parameters: both name and description can not be empty.");
        }

        SvaceProject project = getProject(ID);
        // The group is looked up by the project's groupID in the same snapshot the project came
        // from.
        SvaceProjectGroup group = data.getGroup(project.groupID);
        try {
            if (newName != null) {
                validateProjectName(newName);
            } else {
                newName = project.name;
            }
            if (newDescription == null) {
                newDescription = project.description;
            }

            // The ID, groupID and path carry over; only the name and description can change.
            SvaceProject newProject = new SvaceProject(newName, newDescription, project.ID, project.groupID, project.projectFile);
            Collection<SvaceProject> newProjects = new LinkedList<>(group.projects);
            // LinkedList.remove matches by equals against the group's list from the same snapshot,
            // and the new version is appended at the end.
            newProjects.remove(project);
            newProjects.add(newProject);
            SvaceProjectGroup newGroup = new SvaceProjectGroup(group.groupName, group.groupDescription, newProjects, group.ID);

            Data newData = new Data(data);

            // The old version is passed as deleted and the new one as added, so the name maps move
            // from the old name to the new one. Renaming to a name used by any other project
            // throws AssertionError, which is wrapped below.
            newData.modifyGroup(newGroup, newGroup.groupName, newProject, project);

            // Unlike the other edits, this writes through DB.modifyProject, which updates only
            // that project's row.
            DB.modifyProject(newProject, project.name, newGroup);

            setData(newData);
        } catch (Throwable e) {
            throw new SvaceAPIException("Failed to modify project: " + e.getMessage());
        }
    }

    @Override
    public synchronized void deleteProject(long ID) throws SvaceAPIException {
        // Called before the existence check, so even an unknown ID reaches users.removeProject.
        users.removeProject(ID);
        // Will also throw exception if no such project exists
        SvaceProject project = getProject(ID);
        SvaceProjectGroup group = data.getGroup(project.groupID);

        Collection<SvaceProject> newProjects = new LinkedList<>(group.projects);
        // The group is rebuilt without this project and passed to modifyGroup together with the
        // deleted project, so both the index and the database row are removed.
        newProjects.remove(project);

        SvaceProjectGroup newGroup =
                new SvaceProjectGroup(group.groupName, group.groupDescription, newProjects, group.ID);

        modifyGroup(newGroup, newGroup.groupName, null, project);
    }

    private void validateProjectName(String name) throws SvaceAPIException {
        if (name == null || name.isEmpty()) {
            throw new SvaceAPIException("Invalid project name");
        }
    }

    private void validateGroupName(String name) throws SvaceAPIException {
        if (name == null || name.isEmpty()) {
            throw new SvaceAPIException("Invalid group name");
        }
    }

    private void setData(Data newData) {
        // The maps are frozen before the assignment, so no reader can ever see a published
        // snapshot whose maps are still mutable.
        newData.setImmutable();
        this.data = newData;
    }

    @Override
    public long getProjectID(String projectName) throws SvaceAPIException {
        // Project names are unique across all groups in the index, so a name resolves to at most
        // one ID.
        SvaceProject result = data.getProject(projectName);
        if (result == null) {
            throw new SvaceAPIException("Project with given name does not exist!");
        }
        return result.ID;
    }

    @Override
    public long getGroupID(String groupName) throws SvaceAPIException {
        SvaceProjectGroup result = data.getGroup(groupName);
        if (result == null) {
            throw new SvaceAPIException("Project group with given name does not exist!");
        }
        return result.ID;
    }
}

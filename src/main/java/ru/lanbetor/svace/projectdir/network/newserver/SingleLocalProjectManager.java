/*
 * Presents one local ProjectDirectorySession as a server holding a single group with a single
 * project, both with ID 0. Lookups ignore the IDs and names they are given. getProject and
 * getGroup build fresh objects on each call, getProjectSession always returns the same session,
 * and getProjectID and getGroupID return 0. Every method that would add, delete or modify a group
 * or project throws SvaceAPIException instead.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;

/**
 * Sample project manager which allow to work with a single local project session at given location
 */
public class SingleLocalProjectManager implements IServerProjectManager {

    private final ProjectDirectorySession localSession;
	private final String projectName;

	/**
	 * The project name is the last part of the absolute session location, unless that part starts
	 * with a dot, in which case the parent's name is used. So /work/app/.dir gives app, and
	 * /work/app also gives app. If there is no parent, the location as the session gives it is
	 * used.
	 */
	public SingleLocalProjectManager(ProjectDirectorySession sess) {
		this.localSession = sess;
		File projectLocation = sess.getLocation().getAbsoluteFile();
		if (projectLocation.getName().startsWith(".")) {
			projectLocation = projectLocation.getParentFile();
			if (projectLocation == null) {
				projectLocation = sess.getLocation();
			}
		}
		projectName = projectLocation.getName();
	}

	@Override
	public SvaceProjectGroup getGroup(long iD) throws SvaceAPIException {
		// The group's only project comes from getProject, so it carries the same name as any
		// project returned elsewhere.
		return new SvaceProjectGroup("Default group", "", Collections.singleton(getProject(0)), 0);
	}

	@Override
	public SvaceProjectGroup addGroup(String name, String description) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public void deleteGroup(long iD) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public void deleteProject(long iD) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public Collection<SvaceProjectGroup> listGroups() throws SvaceAPIException {
		// This is the same single group that getGroup builds for any ID.
		return Collections.singleton(getGroup(0));
	}

	@Override
	public void modifyGroup(long iD, String newName, String newDescription) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public void modifyProject(long iD, String newName, String newDescription) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public ProjectDirectorySession getProjectSession(long projectID) throws SvaceAPIException {
		// Every project ID maps to the one session passed to the constructor, including IDs that
		// getProjectID never returned.
		return localSession;
	}

	@Override
	public SvaceProject addProject(String name, String description, long groupID, File file) throws SvaceAPIException {
		throw new SvaceAPIException("Internal error: this method is not supported while accessing locally");
	}

	@Override
	public long getProjectID(String projectName) {
		return 0;
	}

	@Override
	public SvaceProject getProject(long projectID) throws SvaceAPIException {
		return new SvaceProject(projectName, "The only project on this server", 0, 0, new File(""));
	}

	@Override
	public long getGroupID(String groupName) throws SvaceAPIException {
		return 0;
	}

}

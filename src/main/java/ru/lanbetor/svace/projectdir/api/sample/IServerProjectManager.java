package ru.lanbetor.svace.projectdir.api.sample;

import java.io.File;
import java.util.Collection;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;

/**
 * Management operations on groups and projects. Every method may report failure through
 * SvaceAPIException.
 */
public interface IServerProjectManager {
	SvaceProjectGroup getGroup(long groupId) throws SvaceAPIException;

	/**
	 * Creates new project group
	 * 
	 * @return the new group
	 */
	SvaceProjectGroup addGroup(String groupName, String groupDescription) throws SvaceAPIException;

	/**
	 * Deletes project group
	 */
	void deleteGroup(long ID) throws SvaceAPIException;

	/**
	 * Deletes project
	 */
	void deleteProject(long ID) throws SvaceAPIException;

	/**
	 * Returns complete list of groups in system
	 */
	Collection<SvaceProjectGroup> listGroups() throws SvaceAPIException;

	/**
	 * Modifies existing group
	 */
	void modifyGroup(long groupID, String groupName, String groupDescription) throws SvaceAPIException;

	/**
	 * Re-sets project description/name
	 */
	void modifyProject(long projectID, String newName, String newDescription) throws SvaceAPIException;

	/**
	 * @param projectID
	 *            project ID to look up
	 * @return project with given id
	 */
	SvaceProject getProject(long projectID) throws SvaceAPIException;

	/**
	 * Returns a ProjectDirectorySession for the project with the given id.
	 */
	ProjectDirectorySession getProjectSession(long projectId) throws SvaceAPIException;

	/**
	 * Creates a project inside the group with the given id and returns it.
	 */
	SvaceProject addProject(String projectName, String projectDescription, long projectGroupID, File projectPath) throws SvaceAPIException;

	/**
	 * Looks up a project id by its name.
	 */
	long getProjectID(String projectName) throws SvaceAPIException;

	/**
	 * Looks up a group id by its name.
	 */
	long getGroupID(String groupName) throws SvaceAPIException;
}

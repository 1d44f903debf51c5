package ru.lanbetor.svace.projectdir.api.management;

import java.io.File;

/**
 * This is the internal class that represents a project.
 */
public class SvaceProject {
	/**
	 * This is the project id.
	 */
	public final long ID;
	public final String name;
	public final String description;
	public final long groupID;
	/**
	 * The only non-final field; the constructor's null check does not cover later assignments.
	 */
	public File projectFile;
	
	/**
	 * The default constructor.
	 * 
	 * @param name is a project name;
	 * @param description is the project short description, {@code null} is stored as an empty string;
	 * @param ID is a project id;
	 * @param gID is id of a group this project belongs to;
	 * @param path is a pathname to the project, must not be {@code null}.
	 */
	public SvaceProject(String name, String description, long ID, long gID, File path) {
		// A null path is rejected before any field is set, so a half-built project never escapes.
		if (path == null) {
			throw new NullPointerException();
		}
		this.ID = ID;
		this.groupID=gID;
		this.name = name;
		this.description = description == null ? "" : description;
		this.projectFile = path;
	}

	/**
	 * Formats project information and returns it as a string.
	 */
	@Override
	public String toString() {
		// String.valueOf lets a null name print as "null"; passing null straight to the
		// StringBuilder constructor would throw.
		return new StringBuilder(String.valueOf(this.name)).append(" [").append(this.description).append("] @").append(this.projectFile).toString();
	}
}

package ru.lanbetor.svace.projectdir.api.management;

import java.util.Collection;
import java.util.Collections;

/**
 * The projects collection is kept by reference, not copied, so later changes made by the caller
 * show through this group.
 */
public class SvaceProjectGroup {
	public final long ID;
	public final String groupName;
	public final String groupDescription;
	public final Collection<SvaceProject> projects;

	/**
	 * The constructor to generate an instance of group.
	 * 
	 * @param name is a group name;
	 * @param description is a group description in plain text, {@code null} is stored as an empty string;
	 * @param projects is an optional {@link Collection} of {@link SvaceProject} instances, that represents projects inside of the group;
	 * @param gId is a group ID;
	 */
	public SvaceProjectGroup(String name, String description, Collection<SvaceProject> projects, long gId) {
		this.ID = gId;
		this.groupName = name;
		this.groupDescription = description == null ? "" : description;
		if (projects == null) {
			// A null argument becomes an immutable empty set, so iteration needs no null check,
			// but adding to it throws UnsupportedOperationException.
			this.projects = Collections.emptySet();
		} else {
			this.projects = projects;
		}
	}

	/**
	 * Formats group information, including its projects, and returns it as a string.
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		// For example, "7 - name <desc>", followed by one "\n--" line per project.
		result.append(ID).append(" - ").append(groupName).append(" <").append(groupDescription).append(">");
		for (SvaceProject p : projects) {
			result.append("\n--").append(p.toString());
		}
		return result.toString();
	}
}

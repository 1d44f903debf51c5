/*
 * Describes a directory node in the project's file tree, registered as DIRECTORY: a constant type
 * of 'dir', an ID usable for filtering warnings, a name and a warning total. children is an array
 * whose elements are either FileNode or DirNode, so the documented tree can nest to any depth.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeOr;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class DirNode extends FieldType {
	public DirNode () {
		super("DIRECTORY", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("type", "Has constant value 'dir'.", STRING));
		result.add(new NamedResponseField("dir_id", "Unique ID for this directory. May be used for filtering warning lists.", STRING));
		result.add(new NamedResponseField("dir_name", "Name of this directory, as on file system.", STRING));
		result.add(new NamedResponseField("warnings", "Total number of warnings in this directory.", NUMBER));
		// Creating the nested DirNode only runs its constructor, not getDependencies, so building
		// this set does not recurse.
		result.add(new NamedResponseField("children", "List of files and directories in this directory.", new FieldTypeArray(new FieldTypeOr(new FileNode(), new DirNode()))));
		return result;
	}

}

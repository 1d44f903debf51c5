/*
 * Describes a file leaf of the tree held in DirNode's children array, registered as FILE: a
 * constant type of 'file', an ID, the file name and the file's warning total. It lists no
 * children, and file_id is documented as possibly null when the build did not capture the file.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class FileNode extends FieldType {
	public FileNode () {
		super("FILE", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("type", "Has constant value 'file'.", STRING));
		result.add(new NamedResponseField("file_id", "Unique ID for this file. May be used for retrieving source code and filtering warning lists. May have null value if svace failed to retrieve this file during build", STRING));
		result.add(new NamedResponseField("file_name", "Name of this file, as on file system.", STRING));
		result.add(new NamedResponseField("warnings", "Total number of warnings in this file.", NUMBER));
		return result;
	}

}

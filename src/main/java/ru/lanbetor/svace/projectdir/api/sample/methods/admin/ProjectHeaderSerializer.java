/*
 * Writes a project as a JSON object with its ID, name and description. getDependencies lists those
 * three keys with their types for the response documentation. PGItemSerializer holds one shared
 * instance and uses it for the projects array inside a group.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class ProjectHeaderSerializer extends FieldType implements ItemSerializer<SvaceProject>{

	public ProjectHeaderSerializer() {
		super("PROJECT_HEADER", false);
	}

	@Override
	public void serialize(SvaceProject item, StringBuilder builder) {
		// append returns the builder, so the key and the ID are chained on one line. The ID is
		// written unquoted to match its NUMBER type.
		builder.append("{\"project_id\":").append(item.ID);
		builder.append(",\"project_name\":");
		WebAPI.jsonise(item.name, builder);
		builder.append(",\"project_description\":");
		WebAPI.jsonise(item.description, builder);
		builder.append("}");
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// Iteration follows NamedResponseField's natural ordering, so the order of the add calls
		// below does not matter for the result.
		TreeSet<NamedResponseField> result = new TreeSet<>();
		result.add(new NamedResponseField("project_id", "Unique numerical ID of this project.", FieldType.NUMBER));
		result.add(new NamedResponseField("project_name", "Unique name of this project.", FieldType.STRING));
		result.add(new NamedResponseField("project_description", "Description of this project.", FieldType.STRING));
		return result;
	}
}

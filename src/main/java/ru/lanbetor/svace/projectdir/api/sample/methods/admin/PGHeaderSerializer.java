/*
 * Writes a project group as a small JSON object with its ID, name and description. getDependencies
 * describes the same three keys and their types, so the documented response shape matches what
 * serialize emits. The constructor registers the type name "PROJECT_GROUP_HEADER" and passes false
 * unchanged to FieldType.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class PGHeaderSerializer extends FieldType implements ItemSerializer<SvaceProjectGroup>{

	public PGHeaderSerializer() {
		super("PROJECT_GROUP_HEADER", false);
	}

	@Override
	public void serialize(SvaceProjectGroup item, StringBuilder builder) {
		builder.append("{\"project_group_id\":");
		// The ID is appended as a bare, unquoted number, which is why getDependencies types it as
		// NUMBER.
		builder.append(item.ID);
		builder.append(",\"project_group_name\":");
		// The text fields are written through WebAPI.jsonise, while the numeric ID above is
		// appended directly.
		WebAPI.jsonise(item.groupName, builder);
		builder.append(",\"project_group_description\":");
		WebAPI.jsonise(item.groupDescription, builder);
		builder.append("}");
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// A TreeSet iterates in NamedResponseField's natural ordering, so the order of the add
		// calls below does not set the listed order.
		TreeSet<NamedResponseField> result = new TreeSet<>();
		result.add(new NamedResponseField("project_group_id", "Unique numerical ID of this project group.", FieldType.NUMBER));
		result.add(new NamedResponseField("project_group_name", "Unique name of this project group.", FieldType.STRING));
		result.add(new NamedResponseField("project_group_description", "Description of this project group.", FieldType.STRING));
		return result;
	}
}
